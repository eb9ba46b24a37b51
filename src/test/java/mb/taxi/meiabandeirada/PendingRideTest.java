package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.model.Location2;
import mb.taxi.meiabandeirada.model.Passenger;
import mb.taxi.meiabandeirada.model.Preference;
import mb.taxi.meiabandeirada.model.RideSummary;
import mb.taxi.meiabandeirada.model.StatusCodes;
import mb.taxi.meiabandeirada.service.LocationApi;
import mb.taxi.meiabandeirada.service.TripApi;

/** Job 10: a ride the server holds for the user is loaded at start, on focus and on synchronize. */
public class PendingRideTest extends AppTest {

    /** Creates a ride from MASP to the Sé on the server as the request screen does, from the draft. */
    static int rideOnServer(MBApplication app) {
        app.getAppState().setOrigin(place("MASP", "1578", -23.5614, -46.6559));
        app.getAppState().setDestination(place("Catedral da Sé", "S/N", -23.5510, -46.6342));
        app.getAppState().setDate(new GregorianCalendar());
        app.getAppState().setPassengers(1);
        Passenger project = new Passenger();
        project.setId(1);
        project.setName("Edifício Aurora");
        app.getAppState().getProjects().add(project);
        StatusCodes[] status = new StatusCodes[1];
        new LocationApi().loadLocation(app, "600000", s -> status[0] = s);
        waitFor(() -> status[0] != null);
        assertEquals(StatusCodes.STATUS_NEW, status[0].getCode());
        return status[0].getRide();
    }

    private static Location2 place(String name, String number, double lat, double lng) {
        Location2 place = new Location2();
        place.setName(name);
        place.setStreet(name);
        place.setNumber(number);
        place.setLatitude(lat);
        place.setLongitude(lng);
        return place;
    }

    /** The texts of a view tree, one a line. */
    static String texts(View view) {
        String out = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out += texts(((ViewGroup) view).getChildAt(i));
        }
        return out;
    }

    static String dialogText() {
        return texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    /** Waits for a dialog showing the text and returns it. */
    static AlertDialog dialog(String text) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogText().replace('\u00a0', ' ').contains(text));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private ActivityController<RequestActivity> start() {
        fix(-23.5614, -46.6559);
        return Robolectric.buildActivity(RequestActivity.class).setup();
    }

    private static void sync(RequestActivity activity) {
        activity.findViewById(R.id.btn_menu).performClick();
        ArrayList<View> rows = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(rows, activity.getString(R.string.menu_synchronize), View.FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
    }

    private static String status(RequestActivity activity) {
        return ((TextView) activity.findViewById(R.id.txt_request_status)).getText().toString();
    }

    private static boolean following(RequestActivity activity) {
        return activity.findViewById(R.id.rla_follow_container).getVisibility() == View.VISIBLE;
    }

    @Test
    public void rideStoredOnDeviceIsLoadedAtStart() {
        login(PASSENGER, PASSWORD);
        app.setCurrentRequestId(app, rideOnServer(app));
        RequestActivity activity = start().get();
        waitFor(() -> following(activity) && status(activity).equals(activity.getString(R.string.status_ride_created)));
        String screen = screenText(activity);
        assertTrue(screen, screen.contains("MASP, 1578") && screen.contains("Catedral da Sé, S/N"));
    }

    @Test
    public void rideOnServerIsFoundOnFocusAndOnSynchronize() throws Exception {
        login(PASSENGER, PASSWORD);
        int id = rideOnServer(app);
        ActivityController<RequestActivity> controller = start();
        RequestActivity activity = controller.get();
        controller.windowFocusChanged(true);
        waitFor(() -> following(activity));
        assertEquals(id, (int) app.getCurrentRequestId(app));
        settle();

        // synchronize with a stored ride reloads it: the dispatcher's cooperative and driver show
        server.assignDriver(id, 7);
        sync(activity);
        waitFor(() -> screenText(activity).contains("COOPERTAXI PAULISTA") && screenText(activity).contains("FTX-4E21"));
        assertEquals(activity.getString(R.string.status_ride_has_taxi_but_not_started), status(activity));
    }

    @Test
    public void synchronizeWithoutStoredRideAsksTheServer() {
        login(PASSENGER, PASSWORD);
        int id = rideOnServer(app);
        RequestActivity activity = start().get();
        sync(activity);
        waitFor(() -> following(activity));
        assertEquals(id, (int) app.getCurrentRequestId(app));
    }

    @Test
    public void closedRideShowsSummaryAndSendsRating() throws Exception {
        login(PASSENGER, PASSWORD);
        int id = rideOnServer(app);
        app.setCurrentRequestId(app, id);
        server.closeRide(id, 37.9);
        RequestActivity activity = start().get();
        AlertDialog dialog = dialog("Corrida 9101\nR$ 37,90");
        ((RatingBar) find(dialog.getWindow().getDecorView(), RatingBar.class)).setRating(4);
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText("Muito bom");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !following(activity));
        List<RideSummary> history = new ArrayList<>();
        new TripApi().loadMessages(app, 0, history::addAll);
        waitFor(() -> !history.isEmpty());
        RideSummary rated = history.stream().filter(r -> r.getNumber() == 9101).findFirst().get();
        assertEquals(4, (int) rated.getStatusCode());
        assertEquals("Muito bom", rated.getPickupTime());
    }

    @Test
    public void rideTheUserCancelledShowsCancelledDialog() {
        login(PASSENGER, PASSWORD);
        int id = rideOnServer(app);
        app.setCurrentRequestId(app, id);
        app.setPendingRequestId(id); // as the cancel confirmation does before asking the server
        Preference[] answer = new Preference[1];
        new TripApi().loadQuote(app, "", 0, p -> answer[0] = p);
        waitFor(() -> answer[0] != null);
        RequestActivity activity = start().get();
        dialog(activity.getString(R.string.dialog_ride_cancelled)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !following(activity));
        assertEquals(0, (int) app.getCurrentRequestId(app));
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
