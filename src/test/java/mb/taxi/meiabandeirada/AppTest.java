package mb.taxi.meiabandeirada;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.data.SavedCredential;
import mb.taxi.meiabandeirada.model.SessionInfo;
import mb.taxi.meiabandeirada.server.TaxiServer;
import mb.taxi.meiabandeirada.service.AuthManager;

/** Starts the web-service replacement for each test and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String PASSENGER = "ana.souza@exemplo.com.br";
    public static final String PASSWORD = "senha123";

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

    /** Logs in through AuthManager as the login screen does, and grants location. */
    protected SessionInfo login(String email, String password) {
        SavedCredential credential = new SavedCredential();
        credential.setUsername(email);
        credential.setPassword(password);
        final SessionInfo[] result = new SessionInfo[1];
        new AuthManager().login(app, credential, r -> result[0] = r);
        waitFor(() -> result[0] != null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        return result[0];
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
}
