package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.data.SavedCredential;
import mb.taxi.meiabandeirada.model.Passenger;
import mb.taxi.meiabandeirada.model.Place;
import mb.taxi.meiabandeirada.model.SessionInfo;
import mb.taxi.meiabandeirada.server.TaxiServer;
import mb.taxi.meiabandeirada.service.AuthManager;
import mb.taxi.meiabandeirada.util.ResultCallback;

/** Starts the web-service replacement for each test and points the app at it; the helpers all tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String PASSENGER = "ana.souza@exemplo.com.br";
    public static final String PASSWORD = "senha123";
    static final String BRUNO = "bruno.lima@exemplo.com.br";
    static final String BRUNO_PASSWORD = "taxi2024";
    static final String MASP = "MASP - Museu de Arte de São Paulo";

    protected TaxiServer server;
    protected MBApplication app;
    private static final AtomicInteger requestsInFlight = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = TaxiServer.start(0);
        System.setProperty("mb.wsUrl", "http://127.0.0.1:" + server.getPort());
        app = (MBApplication) RuntimeEnvironment.getApplication();
        new AuthManager().logout(app); // AuthManager caches the user in a static field
        requestsInFlight.set(0);
        app.getVolleyQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) requestsInFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) requestsInFlight.decrementAndGet();
        });
    }

    @After
    public void stopServer() {
        BaseActivity.dismissProgress(); // static: a later test would see it
        app.getVolleyQueue().stop();
        server.stop();
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every web-service answer on its way has been handled, and those it led to. */
    public static void settle() {
        do {
            waitFor(() -> requestsInFlight.get() == 0);
        } while (requestsInFlight.get() > 0);
    }

    /** Runs the main looper for the given time. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs a web-service call and waits for its answer (null is an answer too). */
    @SuppressWarnings("unchecked")
    static <T> T call(Consumer<ResultCallback<T>> request) {
        Object[] result = {null, false};
        request.accept(r -> {
            result[0] = r;
            result[1] = true;
        });
        waitFor(() -> (Boolean) result[1]);
        return (T) result[0];
    }

    /** Logs in through AuthManager as the login screen does, and grants location. */
    protected SessionInfo login(String email, String password) {
        SavedCredential credential = new SavedCredential();
        credential.setUsername(email);
        credential.setPassword(password);
        SessionInfo session = call(callback -> new AuthManager().login(app, credential, callback));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return session;
    }

    /** Gives the device a GPS fix. */
    protected static void fix(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
        shadowOf(manager).simulateLocation(location);
    }

    /** The request screen of a logged-in passenger at MASP, once the origin shows the server's address. */
    protected RequestActivity openRequest() {
        login(PASSENGER, PASSWORD);
        fix(-23.5614, -46.6559);
        RequestActivity activity = Robolectric.buildActivity(RequestActivity.class).setup().get();
        EditText origin = activity.findViewById(R.id.txt_origin_address);
        waitFor(() -> origin.getText().length() > 0);
        settle();
        return activity;
    }

    /** The texts of the visible views of a screen, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(view instanceof EditText ? "[" + shown + "]" : shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The texts inside a view, one a line. */
    static String texts(View view) {
        String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    /** The text of the view with the id under a parent, or on a screen. */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of the notification bar, which must show. */
    static String notification(Activity screen) {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notification_container).getVisibility());
        return text(screen, R.id.notification);
    }

    /** The first view of a type in a view tree. */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** An alert dialog's message: the TextView first in its custom view. */
    static String message(AlertDialog dialog) {
        return ((TextView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
    }

    /** Waits for a showing alert dialog, not the progress one, whose message holds the text; gives it. */
    static AlertDialog waitForDialog(String text) {
        waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                    && message(dialog).replace('\u00a0', ' ').contains(text);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest alert dialog, once one shows. */
    static String dialog() {
        return message(waitForDialog(""));
    }

    /** Presses a button of the latest dialog (AlertDialog.BUTTON_POSITIVE / NEGATIVE). */
    static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(0);
    }

    /** Types into the field of the latest dialog and presses its OK. */
    static void type(String text) {
        find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), EditText.class).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The view of a list's row. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row of a list as the user does; the screens act on it 200 ms later. */
    static void tapRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        idle(250);
    }

    /** Taps a row whose view carries its own click listener. */
    static void tapView(ListView list, int position) {
        row(list, position).performClick();
        idle(250);
    }

    /** Taps a row's view twice, both before the screen acts on the first tap. */
    static void doubleTapView(ListView list, int position) {
        View row = row(list, position);
        row.performClick();
        row.performClick();
        idle(250);
    }

    /** The map of a screen, once it is ready. */
    static MapboxMap map(Activity screen) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) screen.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The drawer a screen's menu button opens. */
    static ViewGroup drawer(Activity screen) {
        return (ViewGroup) screen.findViewById(android.R.id.content).findViewWithTag("drawer");
    }

    /** Opens a screen's drawer with its menu button and taps the entry. */
    static void chooseFromDrawer(Activity screen, int entry) {
        screen.findViewById(R.id.btn_menu).performClick();
        ArrayList<View> found = new ArrayList<>();
        drawer(screen).findViewsWithText(found, screen.getString(entry), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Taps a drawer entry and builds the screen it starts. */
    static Activity openFromDrawer(Activity screen, int entry) throws Exception {
        while (shadowOf(screen.getApplication()).getNextStartedActivity() != null) ;
        chooseFromDrawer(screen, entry);
        return build(shadowOf(screen.getApplication()).getNextStartedActivity());
    }

    /** Builds the activity an intent starts, as Android would. */
    static Activity build(Intent next) throws Exception {
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** The request screen opened by a setPick link with the given query. */
    static RequestActivity openLink(String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("meiabandeirada://x?action=setPick" + query));
        return Robolectric.buildActivity(RequestActivity.class, intent).setup().get();
    }

    /** The project the ride tests choose. */
    static Passenger auroraProject() {
        Passenger project = new Passenger();
        project.setId(1);
        project.setName("Edifício Aurora");
        return project;
    }

    /** The cause the ride tests choose. */
    static Place meetingCause() {
        Place cause = new Place();
        cause.setId(1);
        cause.setName("Reunião com cliente");
        return cause;
    }
}
