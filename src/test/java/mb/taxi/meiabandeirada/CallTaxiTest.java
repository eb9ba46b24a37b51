/*
 * Calls a taxi from the request screen and follows the ride, in the order the app checks things.
 * First come the app's own rules: a cause, then a project, then the observation's length. Next
 * come the server's refusals and the notices for shared and scheduled rides. Last is the follow
 * view, with the driver, map, forecast and contact dialog. Clock strings are taken both before and
 * after an action, and either is accepted, so a minute turning over between the two does not fail
 * a test.
 */
package mb.taxi.meiabandeirada;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import mb.taxi.meiabandeirada.activity.ProjectsActivity;
import mb.taxi.meiabandeirada.model.RideRequest;

/** Calling a taxi, the rules and the server's codes on the way, and following the ride. */
public class CallTaxiTest extends RideScreenTest {

    /**
     * Pattern for the request detail's timestamp. The Portuguese "às" is quoted so
     * SimpleDateFormat reads it as literal text, not as pattern letters.
     */
    private static final String WHEN = "dd/MM/yyyy 'às' HH:mm";

    @Test
    public void callTaxiShowsTheRide() {
        // Taken before the call so that the detail can match either this minute or the next one.
        String before = at(WHEN, 0);
        called(R.id.btn_toggle_length_one);
        assertTrue(shown(screen, R.id.rla_follow_container));
        assertFalse(shown(screen, R.id.rla_search_container));
        // 9101 is the ride id the test server answers with for the created ride.
        assertEquals("9101", text(screen, R.id.ride_id));
        assertEquals(str(R.string.status_ride_created), text(screen, R.id.txt_request_status));
        assertOneOf(text(screen, R.id.txt_request_detail), "Solicitada em " + before, "Solicitada em " + at(WHEN, 0));
        assertEquals("1", text(screen, R.id.passengers));
        assertEquals("AGÊNCIA LUMEN", text(screen, R.id.company));
    }

    /** The driver is 2.6 km from the pickup: no departure button; 6 min to the pickup + 2 min of ride. */
    @Test
    public void assignedDriverIsFollowed() throws Exception {
        called(R.id.btn_toggle_length_one);
        server.assignDriver(RIDE, 8);
        // The forecast clock is now plus the 6 minutes to the pickup and 2 minutes of ride named
        // above.
        String before = at("HH:mm", 8);
        // Asks the screen to fetch the ride now, so the driver assignment shows up without
        // waiting.
        screen.synchronizeData();
        ImageView photo = screen.findViewById(R.id.imgDriverPhoto);
        // Waits on three separate loads at once: the cooperative name, the forecast panel and the
        // driver photo.
        waitFor(() -> text(screen, R.id.lbl_coop_name).equals("RÁDIO TÁXI CENTRO") && shown(screen, R.id.taxi_forecast_container)
                && photo.getDrawable() instanceof BitmapDrawable); // the server's photo; the placeholder is a shape
        assertEquals("Marcos", text(screen, R.id.lbl_driver_name));
        assertEquals("Prefixo 457", text(screen, R.id.lbl_prefix));
        assertEquals("EQB-7H90", text(screen, R.id.lbl_driver_car_plate));
        assertEquals("Chevrolet Spin Branca", text(screen, R.id.lbl_driver_car));
        assertEquals(str(R.string.status_ride_has_taxi_but_not_started), text(screen, R.id.txt_request_status));
        assertEquals("6 min", text(screen, R.id.txt_taxi_forecast));
        assertOneOf(text(screen, R.id.forecast), before, at("HH:mm", 8));
        // At 2.6 km the driver is too far for the departure button, which CancelTest sees at 0.5
        // km.
        assertFalse(shown(screen, R.id.btn_departure));

        idle(1000); // the taxi marker's move
        MapboxMap map = map(screen);
        // One marker must sit at the taxi's position, and one polyline must run from there to the
        // pickup.
        assertTrue(map.getMarkers().stream().anyMatch(m -> at(m.getPosition(), -23.5452, -46.6381)));
        assertTrue(map.getPolylines().stream().anyMatch(p -> at(p.getPoints().get(0), -23.5452, -46.6381)
                && at(last(p), -23.5614, -46.6559)));

        // Showing the map hides the summary panels and brings in the show-summary button. Showing
        // the summary restores them.
        click(R.id.btn_show_map);
        assertFalse(shown(screen, R.id.top_container) || shown(screen, R.id.status_container) || shown(screen, R.id.btn_show_map));
        assertTrue(shown(screen, R.id.btn_show_summary));
        click(R.id.btn_show_summary);
        assertTrue(shown(screen, R.id.top_container) && shown(screen, R.id.status_container) && shown(screen, R.id.btn_show_map));
        assertFalse(shown(screen, R.id.btn_show_summary));

        // In the contact dialog, the negative button dials the cooperative's landline and the
        // positive button dials the driver's mobile.
        click(R.id.btn_contact);
        press(BUTTON_NEGATIVE);
        assertEquals("tel:01133131313", shadowOf(app).getNextStartedActivity().getDataString());
        click(R.id.btn_contact);
        press(BUTTON_POSITIVE);
        assertEquals("tel:011991234567", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /**
     * Compares within 1e-6 degrees, about a tenth of a metre, because positions that pass through
     * the map may not come back as the exact doubles.
     */
    private static boolean at(LatLng point, double lat, double lng) {
        return Math.abs(point.getLatitude() - lat) < 1e-6 && Math.abs(point.getLongitude() - lng) < 1e-6;
    }

    /**
     * Needs the polyline to have at least one point, or get throws IndexOutOfBoundsException.
     */
    private static LatLng last(Polyline line) {
        List<LatLng> points = line.getPoints();
        return points.get(points.size() - 1);
    }

    /** Ana's settings require a cause and projects; the server checks projects, observation and open rides. */
    @Test
    public void rulesAndServerCodesComeBeforeTheRide() {
        nextStep(PASSENGER, -23.5614, -46.6559, "Paulista 900");
        // The draft is the app's live state, so adding to its lists below changes what the next
        // call checks.
        RideRequest draft = app.getAppState();
        click(R.id.btn_call_taxi);
        // With no cause, the required-cause dialog comes before any check on projects.
        assertEquals(str(R.string.btn_cause__required), dialog());
        press(BUTTON_POSITIVE);

        draft.getCauses().add(meetingCause());
        click(R.id.btn_call_taxi);
        // With a cause but no project, confirming this dialog opens the projects screen.
        assertEquals("Escolha ao menos um projeto.", dialog());
        press(BUTTON_POSITIVE);
        assertEquals(ProjectsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        draft.getProjects().add(auroraProject());
        // 101 characters, one over the 100 limit. The NUL characters of new char[101] are turned
        // into x's.
        String tooLong = new String(new char[101]).replace('\0', 'x');
        click(R.id.imb_edit_obs);
        type(tooLong);
        click(R.id.btn_call_taxi);
        assertEquals("A observação deve ter no máximo 100 caracteres.", dialog());
        press(BUTTON_POSITIVE);
        // Confirming the length error reopens the observation editor holding the rejected text.
        // Typing then replaces it with a short observation.
        assertEquals(tooLong, dialog()); // the observation editor
        type("Portaria");

        // After createElsewhere, the call is refused with the default error. Confirming it loads
        // ride 9101 into the follow view.
        createElsewhere();
        click(R.id.btn_call_taxi);
        assertEquals(str(R.string.error_default), dialog());
        press(BUTTON_POSITIVE);
        waitFor(() -> text(screen, R.id.ride_id).equals("9101"));
        assertTrue(shown(screen, R.id.rla_follow_container));
    }

    @Test
    public void noticesComeFirstAndAnOpenScheduledRideIsFollowed() {
        nextStep(BRUNO, -23.5614, -46.6559, "Paulista 900");
        // A shared ride shows a notice first. Declining it stops the call, so nothing is followed.
        click(R.id.btn_toggle_share_yes);
        click(R.id.btn_call_taxi);
        assertEquals(str(R.string.dialog_shared_ride), dialog());
        press(BUTTON_NEGATIVE);
        assertFalse(shown(screen, R.id.rla_follow_container));

        RideRequest draft = app.getAppState(); // scheduled for tomorrow, from another device first
        draft.setScheduled(true);
        draft.getDate().add(Calendar.DATE, 1);
        // Formatted in pt-BR from the same Calendar the draft sends, so it matches the scheduled
        // detail text.
        String when = new SimpleDateFormat(WHEN, new Locale("pt", "BR")).format(draft.getDate().getTime());
        createElsewhere();
        click(R.id.btn_call_taxi);
        // The scheduled-ride notice comes first, then the server's answer that a scheduled ride
        // already exists.
        assertEquals(str(R.string.dialog_scheduled_ride), dialog());
        press(BUTTON_POSITIVE);
        assertEquals("Você já tem uma corrida agendada.", dialog());
        press(BUTTON_POSITIVE);
        waitFor(() -> text(screen, R.id.ride_id).equals("9101"));
        assertEquals("Agendada em " + when, text(screen, R.id.txt_request_detail));
        assertEquals(str(R.string.status_ride_scheduled), text(screen, R.id.txt_request_status));
    }

    @Test
    public void noCooperativeInTheCity() {
        // These coordinates are in Campinas, where no cooperative works. The refusal leaves the
        // search view and no current request.
        nextStep(BRUNO, -22.9056, -47.0608, "Jaguara");
        click(R.id.btn_call_taxi);
        assertEquals("Nenhuma cooperativa atende Campinas.", dialog());
        press(BUTTON_POSITIVE);
        assertFalse(shown(screen, R.id.rla_follow_container));
        assertTrue(shown(screen, R.id.btn_call_taxi));
        assertFalse(app.hasCurrentRequest(app));
    }
}
