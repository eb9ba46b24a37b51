/*
 * Cancels rides from the follow view and checks both the screen and the ride stored on the test
 * server. A plain cancel asks for confirmation, stores cause code 0 with an empty text, and resets
 * the screen to search with the origin kept. When a cancel cause is required, CauseCancelActivity
 * comes first, and its result is handed back to the request screen before the confirmation. The
 * departure button, shown when the driver is near, moves the ride to started.
 */
package mb.taxi.meiabandeirada;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import mb.taxi.meiabandeirada.activity.CauseCancelActivity;

/** Cancelling a ride, with or without a cause, and the passenger's departure. */
public class CancelTest extends RideScreenTest {

    @Test
    public void cancelAsksThenResetsTheScreen() {
        called(R.id.btn_toggle_length_one);
        click(R.id.btn_cancel_request);
        assertEquals(str(R.string.dialog_cancel_confirmation), dialog());
        press(BUTTON_NEGATIVE);
        // Declining leaves the ride in the created state on the server.
        assertEquals("REQUEST_CREATED", status(RIDE));

        click(R.id.btn_cancel_request);
        press(BUTTON_POSITIVE);
        assertEquals(str(R.string.dialog_cancel_success), dialog());
        JSONObject ride = ride(RIDE);
        assertEquals("REQUEST_CANCELLED", ride.optString("Status"));
        assertEquals(0, ride.optInt("CoMotivoCancelamento"));
        assertEquals("", ride.optString("MotivoCancelamento"));
        press(BUTTON_POSITIVE);
        // Once the success dialog is confirmed, the follow and cancel panels go away and the
        // search view returns.
        assertFalse(shown(screen, R.id.rla_follow_container) || shown(screen, R.id.cancel_container));
        assertTrue(shown(screen, R.id.rla_search_container));
        // The origin stays the MASP address from setup, while the destination is cleared.
        assertEquals(MASP, text(screen, R.id.txt_origin_address));
        assertEquals("", text(screen, R.id.txt_destination_address));
        assertFalse(app.hasCurrentRequest(app));
    }

    @Test
    public void requiredCancelCauseComesFirst() {
        // Cause and project are added to the draft so that the call passes the app's rules.
        nextStep(PASSENGER, -23.5614, -46.6559, "Paulista 900");
        app.getAppState().getCauses().add(meetingCause());
        app.getAppState().getProjects().add(auroraProject());
        click(R.id.btn_call_taxi);
        waitFor(() -> text(screen, R.id.ride_id).equals("9101"));

        click(R.id.btn_cancel_request);
        // Cancel opens the cause picker instead of the confirmation, because a cancel cause is
        // required here.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CauseCancelActivity.class.getName(), started.getComponent().getClassName());
        CauseCancelActivity causes = Robolectric.buildActivity(CauseCancelActivity.class, started).setup().get();
        ListView list = causes.findViewById(R.id.projects_list);
        waitFor(() -> list.getCount() == 3);
        // Row 0 moves to the chosen list, and a double tap there removes it. The second tap on row
        // 0 chooses it again, so unchoosing is checked before the final choice.
        tapView(list, 0); // sorted by name: "Demora no atendimento"
        doubleTapView(causes.findViewById(R.id.projects_list_choosed), 0); // unchosen, once
        tapView(list, 0);
        causes.findViewById(R.id.btn_confirm_projects).performClick();
        // The picker ran as a separate activity, so its result code and intent are passed to the
        // request screen by hand. The screen then asks for confirmation.
        shadowOf(screen).receiveResult(started, shadowOf(causes).getResultCode(), shadowOf(causes).getResultIntent());

        assertEquals("Confirma o cancelamento?", dialog());
        press(BUTTON_POSITIVE);
        assertEquals(str(R.string.dialog_cancel_success), dialog());
        JSONObject ride = ride(RIDE);
        assertEquals("REQUEST_CANCELLED", ride.optString("Status"));
        // The server records the chosen cause's code and its own description text on the ride.
        assertEquals(2, ride.optInt("CoMotivoCancelamento"));
        assertEquals("Táxi demorou a ser designado", ride.optString("MotivoCancelamento"));
    }

    /** The driver is 0.5 km from the pickup. */
    @Test
    public void departureNearTheTaxi() throws Exception {
        called(R.id.btn_toggle_length_one);
        server.assignDriver(RIDE, 7);
        screen.synchronizeData();
        // The departure button shows only after synchronizeData brings in the assignment.
        waitFor(() -> shown(screen, R.id.btn_departure));
        click(R.id.btn_departure);
        assertEquals(str(R.string.dialog_departure), dialog());
        press(BUTTON_NEGATIVE);
        // Declining keeps the cancel panel, so the ride can still be cancelled.
        assertTrue(shown(screen, R.id.cancel_container));

        click(R.id.btn_departure);
        press(BUTTON_POSITIVE);
        // Confirming hides the cancel panel at once. The server's status changes asynchronously,
        // hence the wait.
        assertFalse(shown(screen, R.id.cancel_container));
        waitFor(() -> status(RIDE).equals("REQUEST_STARTED"));
    }
}
