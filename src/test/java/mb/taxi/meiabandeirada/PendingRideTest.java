/*
 * Checks that RequestActivity picks up a ride already open on the server. It finds the ride from
 * the id stored on the device at start, or by asking the server on window focus or on synchronize.
 * It also covers the closed-ride and user-cancelled cases. rideOnServer fills the app's shared
 * draft and creates the ride through LocationApi, so each test begins with a real ride on the
 * server. start places a location fix at the ride's origin before building the screen.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.GregorianCalendar;
import java.util.List;

import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.model.Location2;
import mb.taxi.meiabandeirada.model.Preference;
import mb.taxi.meiabandeirada.model.RideSummary;
import mb.taxi.meiabandeirada.model.StatusCodes;
import mb.taxi.meiabandeirada.service.LocationApi;
import mb.taxi.meiabandeirada.service.TripApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

/** A ride the server holds for the user is loaded at start, on focus and on synchronize. */
public class PendingRideTest extends AppTest {

    /** Creates a ride from MASP to the Sé on the server as the request screen does, from the draft. */
    static int rideOnServer(MBApplication app) {
        // requestRide gets only the app, a code and a callback, so the ride is built from this
        // shared draft.
        app.getAppState().setOrigin(place("MASP", "1578", -23.5614, -46.6559));
        app.getAppState().setDestination(place("Catedral da Sé", "S/N", -23.5510, -46.6342));
        app.getAppState().setDate(new GregorianCalendar());
        app.getAppState().setPassengers(1);
        app.getAppState().getProjects().add(auroraProject());
        // call hands the callback's result back as a value, so the ride exists on the server
        // before the test goes on.
        StatusCodes status = call(callback -> new LocationApi().requestRide(app, "600000", callback));
        // A new ride answers STATUS_NEW with its id, which callers store or compare with the id
        // the screen finds.
        assertEquals(StatusCodes.STATUS_NEW, status.getCode());
        return status.getRide();
    }

    /**
     * The name doubles as the street, so the screen shows the place as name and number, e.g.
     * "MASP, 1578".
     */
    private static Location2 place(String name, String number, double lat, double lng) {
        Location2 place = new Location2();
        place.setName(name);
        place.setStreet(name);
        place.setNumber(number);
        place.setLatitude(lat);
        place.setLongitude(lng);
        return place;
    }

    private ActivityController<RequestActivity> start() {
        // The fix is set before setup, so the screen starts with a current location at the ride's
        // origin.
        fix(-23.5614, -46.6559);
        return Robolectric.buildActivity(RequestActivity.class).setup();
    }

    @Test
    public void rideStoredOnDeviceIsLoadedAtStart() {
        login(PASSENGER, PASSWORD);
        // Storing the id on the device is what lets the screen load the ride at start.
        app.setCurrentRequestId(app, rideOnServer(app));
        RequestActivity activity = start().get();
        String created = activity.getString(R.string.status_ride_created);
        waitFor(() -> shown(activity, R.id.rla_follow_container) && text(activity, R.id.txt_request_status).equals(created));
        String screen = screenText(activity);
        assertTrue(screen, screen.contains("MASP, 1578") && screen.contains("Catedral da Sé, S/N"));
    }

    @Test
    public void rideOnServerIsFoundOnFocusAndOnSynchronize() throws Exception {
        login(PASSENGER, PASSWORD);
        int id = rideOnServer(app);
        ActivityController<RequestActivity> controller = start();
        RequestActivity activity = controller.get();
        // No id is stored here, so the ride is found only when the window gains focus and the
        // screen asks the server; the id it finds is then stored.
        controller.windowFocusChanged(true);
        waitFor(() -> shown(activity, R.id.rla_follow_container));
        assertEquals(id, (int) app.getCurrentRequestId(app));
        settle();

        // synchronize with a stored ride reloads it: the dispatcher's cooperative and driver show
        server.assignDriver(id, 7);
        chooseFromDrawer(activity, R.string.menu_synchronize);
        waitFor(() -> screenText(activity).contains("COOPERTAXI PAULISTA") && screenText(activity).contains("FTX-4E21"));
        assertEquals(activity.getString(R.string.status_ride_has_taxi_but_not_started), text(activity, R.id.txt_request_status));
    }

    @Test
    public void synchronizeWithoutStoredRideAsksTheServer() {
        login(PASSENGER, PASSWORD);
        int id = rideOnServer(app);
        RequestActivity activity = start().get();
        // Synchronize right after start, with no stored id, finds the ride by asking the server.
        chooseFromDrawer(activity, R.string.menu_synchronize);
        waitFor(() -> shown(activity, R.id.rla_follow_container));
        assertEquals(id, (int) app.getCurrentRequestId(app));
    }

    @Test
    public void closedRideShowsSummaryAndSendsRating() throws Exception {
        login(PASSENGER, PASSWORD);
        int id = rideOnServer(app);
        app.setCurrentRequestId(app, id);
        // A closed fare of 37.9 makes the rating dialog show the ride number and "R$ 37,90".
        server.closeRide(id, 37.9);
        // the screen goes while its rating dialog shows; the next one shows its own
        ActivityController<RequestActivity> gone = start();
        AlertDialog first = waitForDialog("Corrida 9101\nR$ 37,90");
        gone.pause().stop().destroy();
        RequestActivity activity = start().get();
        // Waiting for a different latest dialog makes sure the dialog rated below belongs to the
        // second screen.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog dialog = waitForDialog("Corrida 9101\nR$ 37,90");
        find(dialog.getWindow().getDecorView(), RatingBar.class).setRating(4);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Muito bom");
        // Confirming sends the rating and closes the follow panel; the ride history then holds the
        // rating and comment.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shown(activity, R.id.rla_follow_container));
        List<RideSummary> history = call(callback -> new TripApi().loadRideHistory(app, 0, callback));
        RideSummary rated = history.stream().filter(r -> r.getNumber() == 9101).findFirst().get();
        assertEquals(4, (int) rated.getRating());
        assertEquals("Muito bom", rated.getRatingComment());
    }

    @Test
    public void rideTheUserCancelledShowsCancelledDialog() {
        login(PASSENGER, PASSWORD);
        int id = rideOnServer(app);
        app.setCurrentRequestId(app, id);
        app.setCancelledRequestId(id); // as the cancel confirmation does before asking the server
        // The ride is cancelled on the server before the screen starts, so the screen learns of
        // the cancellation while loading the stored ride.
        assertNotNull(call((ResultCallback<Preference> callback) -> new TripApi().cancelRide(app, "", 0, callback)));
        RequestActivity activity = start().get();
        waitForDialog(activity.getString(R.string.dialog_ride_cancelled)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shown(activity, R.id.rla_follow_container));
        // Confirming the dialog resets the stored ride id to zero.
        assertEquals(0, (int) app.getCurrentRequestId(app));
    }
}
