package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.data.TaxiApiService;

/** The request screen brought to its next step as a user does, and what the ride tests read from it. */
public abstract class RideScreenTest extends AppTest {

    static final String BRUNO = "bruno.lima@exemplo.com.br";
    static final int RIDE = 5101; // the id the server gives the first ride it creates
    protected RequestActivity screen;

    /** Logs in, takes a fix, searches the destination, picks the first result and goes to the next step. */
    protected RequestActivity nextStep(String email, double lat, double lng, String destination) {
        login(email, email.equals(PASSENGER) ? PASSWORD : "taxi2024");
        fix(lat, lng);
        screen = Robolectric.buildActivity(RequestActivity.class).setup().get();
        waitFor(() -> app.getAppState().getOrigin() != null);
        idle(2000);
        fix(lat, lng); // a fused update: the current place that a reset puts back
        settle();
        EditText field = screen.findViewById(R.id.txt_destination_address);
        field.requestFocus();
        field.setText(destination);
        click(R.id.imb_search_destination);
        ListView results = screen.findViewById(R.id.lst_search_places);
        waitFor(() -> results.getCount() > 0);
        results.performItemClick(null, 0, 0);
        idle(300);
        waitFor(() -> shown(R.id.btn_next_step));
        click(R.id.btn_next_step);
        return screen;
    }

    /** Bruno at MASP calls a taxi to Avenida Paulista, 900 after pressing the option given. */
    protected void called(int option) {
        nextStep(BRUNO, -23.5614, -46.6559, "Paulista 900");
        click(option);
        click(R.id.btn_call_taxi);
        waitFor(() -> !BaseActivity.isProgressShowing());
        settle();
    }

    @After
    public void closeDialogs() {
        BaseActivity.dismissProgress();
    }

    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected void click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected String str(int id) {
        return screen.getString(id);
    }

    /** Waits for a dialog other than the progress one and gives the texts of its own view. */
    protected static String dialog() {
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        StringBuilder out = new StringBuilder();
        collect(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Presses a button of the latest dialog (AlertDialog.BUTTON_POSITIVE / NEGATIVE). */
    protected static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected MapboxMap map() {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) screen.findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The ride as the server holds it now. */
    protected JSONObject ride(int id) {
        try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/corrida?coSolicitacao=" + id).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("Solicitacoes").getJSONObject(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected String status(int id) {
        return ride(id).optString("Status");
    }

    /** Another device of the user sends the current draft to the server. */
    protected void createElsewhere() {
        boolean[] done = {false};
        TaxiApiService.getInstance().requestRide(app, "0", s -> done[0] = true);
        waitFor(() -> done[0]);
    }

    /** Now plus minutes in the pattern (pt-BR). */
    protected static String at(String pattern, int minutes) {
        return new SimpleDateFormat(pattern, new Locale("pt", "BR")).format(System.currentTimeMillis() + minutes * 60000L);
    }

    /** The text is one of the given (a clock read before and after an action may differ by a minute). */
    protected static void assertOneOf(String actual, String... expected) {
        assertTrue(actual, Arrays.asList(expected).contains(actual));
    }
}
