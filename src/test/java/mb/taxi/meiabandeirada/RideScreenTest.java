package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.data.TaxiApiService;
import mb.taxi.meiabandeirada.model.StatusCodes;
import mb.taxi.meiabandeirada.util.ResultCallback;

/** The request screen brought to its next step as a user does, and what the ride tests read from it. */
public abstract class RideScreenTest extends AppTest {

    static final int RIDE = 5101; // the id the server gives the first ride it creates
    protected RequestActivity screen;

    /** Logs in, takes a fix, searches the destination, picks the first result and goes to the next step. */
    protected RequestActivity nextStep(String email, double lat, double lng, String destination) {
        login(email, email.equals(PASSENGER) ? PASSWORD : BRUNO_PASSWORD);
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
        tapRow(results, 0);
        waitFor(() -> shown(screen, R.id.btn_next_step));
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

    protected void click(int id) {
        screen.findViewById(id).performClick();
        idle(0);
    }

    protected String str(int id) {
        return screen.getString(id);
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
        call((ResultCallback<StatusCodes> callback) -> TaxiApiService.getInstance().requestRide(app, "0", callback));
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
