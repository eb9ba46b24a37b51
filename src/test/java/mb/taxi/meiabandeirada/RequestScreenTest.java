/*
 * Robolectric tests of RequestActivity, the screen where a passenger sets origin and destination,
 * run against the base class's test server and the location fixes it feeds in. Each test opens the
 * screen, drives it through focus, clicks, touches and back presses, and checks both the visible
 * fields and the origin and destination held in the app's state, which the screen keeps in step.
 * placeName reads the name from a list row, and myPlace sends a newer fix, then presses the
 * my-place button until the origin shows the expected name. Other tests cover a start with no
 * stored location, a start offline, GPS off, and the screen coming back from the background.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.model.Vehicle;
import mb.taxi.meiabandeirada.push.service.RegistrationIntentService;

/** The request screen's start, its two ends, and the small things. */
public class RequestScreenTest extends AppTest {

    /** The place's name in a row of a list of places. */
    static String placeName(ListView list, int position) {
        // A row's texts are joined by newlines and the name is the second line, so a row reading
        // "x\nMercado Municipal" gives "Mercado Municipal". A row with a single text line throws
        // ArrayIndexOutOfBoundsException.
        return texts(row(list, position)).split("\n")[1];
    }

    /** A later fix becomes the current place; "my place" then makes it the origin. */
    void myPlace(RequestActivity activity, double lat, double lng, String name) {
        EditText origin = activity.findViewById(R.id.txt_origin_address);
        // Time is advanced first so that the fix below arrives as a later fix than the one the
        // screen already holds.
        idle(3000);
        fix(lat, lng);
        View button = activity.findViewById(R.id.btn_my_place);
        // The click runs inside the condition, so it is repeated on each check until the field
        // shows the name. A single click could come before the new fix has become the current
        // place and would leave the old origin.
        waitFor(() -> button.performClick() && origin.getText().toString().equals(name));
        // Checks the app state as well as the text, since the two are set separately.
        assertEquals(name, app.getAppState().getOrigin().getName());
    }

    @Test
    public void startFillsOriginCityRecentPlacesCooperativesAndPush() {
        RequestActivity activity = openRequest();
        EditText origin = activity.findViewById(R.id.txt_origin_address);
        ListView recent = activity.findViewById(R.id.lst_recent_places);
        // The origin is already named right after the screen opens. The three loads awaited next
        // arrive later.
        assertEquals(MASP, origin.getText().toString());
        waitFor(() -> app.getUserLocation(app) != null && app.getCooperatives() != null && recent.getCount() > 0);
        assertEquals("SP-São Paulo", app.getUserLocation(app));
        assertEquals(3, app.getCooperatives().size());

        View bookmarks = activity.findViewById(R.id.rla_bookmarks_container);
        // The bookmarks and recent-places panel stays hidden until the origin field takes focus.
        assertEquals(View.GONE, bookmarks.getVisibility());
        origin.requestFocus();
        assertEquals(View.VISIBLE, bookmarks.getVisibility());
        assertEquals(5, recent.getCount());
        assertEquals("Mercado Municipal", placeName(recent, 0));

        // Starting the screen also starts the push registration service for the logged-in
        // passenger's email.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), push.getComponent().getClassName());
        assertEquals(PASSENGER, push.getStringExtra("email"));

        List<Vehicle> coops = app.getCooperatives();
        // A second screen is built in the same app. assertSame then shows that it reuses the
        // cooperatives list already loaded rather than fetching a new one.
        EditText again = Robolectric.buildActivity(RequestActivity.class).setup().get().findViewById(R.id.txt_origin_address);
        waitFor(() -> again.getText().toString().equals(MASP));
        assertSame(coops, app.getCooperatives());
    }

    @Test
    public void mapDragMovesOriginAndMyPlaceBringsItBack() {
        RequestActivity activity = openRequest();
        EditText origin = activity.findViewById(R.id.txt_origin_address);

        // A drag of (27, 23) px at zoom 13 moves the centre from MASP to Rua Augusta, 1500
        View mapView = activity.findViewById(R.id.map);
        // All three events share one timestamp, and the pointer moves from (100, 100) to (127,
        // 123), the drag described above.
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 127, 123, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 127, 123, 0));
        // The new name comes from a lookup of the moved map centre, so the test waits for it
        // rather than reading it at once.
        waitFor(() -> origin.getText().toString().equals("Rua Augusta, 1500"));
        assertEquals("Rua Augusta, 1500", app.getAppState().getOrigin().getName());
        // These coordinates are the same ones that give MASP when the first fix is taken in the
        // no-stored-location test below.
        myPlace(activity, -23.5614, -46.6559, MASP);
    }

    @Test
    public void searchResultAndRecentPlaceFillTheFocusedFieldsThenRouteShows() {
        RequestActivity activity = openRequest();
        EditText origin = activity.findViewById(R.id.txt_origin_address);
        EditText destination = activity.findViewById(R.id.txt_destination_address);
        ListView results = activity.findViewById(R.id.lst_search_places);
        ListView recent = activity.findViewById(R.id.lst_recent_places);
        // The user's city must be known before searching, because the search is limited to it.
        waitFor(() -> app.getUserLocation(app) != null && recent.getCount() > 0);
        MapboxMap map = map(activity);

        // The search keeps to the user's city: no avenue of Campinas
        origin.requestFocus();
        origin.setText("Avenida");
        activity.findViewById(R.id.imb_search_origin).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rla_search_results_container).getVisibility());
        waitFor(() -> results.getCount() > 0);
        assertEquals(5, results.getCount());
        assertEquals("Avenida Paulista, 900", placeName(results, 1));
        tapRow(results, 1);
        assertEquals("Avenida Paulista, 900", origin.getText().toString());
        assertEquals("900", app.getAppState().getOrigin().getNumber());
        // The next-step button stays hidden while only the origin is set.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_next_step).getVisibility());

        destination.requestFocus();
        assertEquals("Estação da Luz", placeName(recent, 3));
        // With the destination focused, a recent place fills the destination rather than the
        // origin.
        tapRow(recent, 3);
        assertEquals("Estação da Luz", destination.getText().toString());
        assertEquals("Estação da Luz", app.getAppState().getDestination().getName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_next_step).getVisibility());
        // Once both ends are set, the route is drawn as one polyline of 11 points, with two
        // markers.
        waitFor(() -> map.getPolylines().size() == 1);
        assertEquals(2, map.getMarkers().size());
        assertEquals(11, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void logoShowsVersionAndBackStepsOut() {
        RequestActivity activity = openRequest();
        EditText origin = activity.findViewById(R.id.txt_origin_address);
        EditText destination = activity.findViewById(R.id.txt_destination_address);
        ListView recent = activity.findViewById(R.id.lst_recent_places);
        View bookmarks = activity.findViewById(R.id.rla_bookmarks_container);
        View next = activity.findViewById(R.id.btn_next_step);
        waitFor(() -> recent.getCount() > 0);
        // The origin is moved off MASP, so the later check shows that a back press leaves it in
        // place.
        myPlace(activity, -23.5575, -46.6605, "Rua Augusta, 1500");

        activity.findViewById(R.id.img_logo_header).performLongClick();
        assertEquals("Meia Bandeirada Versão: 1.0", dialog());

        // The first back press only closes the open panel and clears focus from the origin.
        origin.requestFocus();
        activity.onBackPressed();
        assertEquals(View.GONE, bookmarks.getVisibility());
        assertFalse(origin.isFocused());

        destination.requestFocus();
        tapRow(recent, 0);
        assertEquals(View.VISIBLE, next.getVisibility());
        // The second back press clears the destination, both in the field and in the app state,
        // and hides the next step, but keeps the origin and the task.
        activity.onBackPressed();
        assertEquals(View.GONE, next.getVisibility());
        assertEquals("", destination.getText().toString());
        assertEquals("Rua Augusta, 1500", origin.getText().toString());
        assertNull(app.getAppState().getDestination());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // With no panel and no destination left, a back press moves the task to the background
        // instead of stepping back further.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /** No location stored at start; then the screen goes to the background and back. */
    @Test
    public void firstFixBecomesTheOriginAndFixesGoOnAfterTheScreenReturns() {
        // Logging in without a fix leaves no stored location, so the screen starts with nothing to
        // name.
        login(PASSENGER, PASSWORD);
        ActivityController<RequestActivity> controller = Robolectric.buildActivity(RequestActivity.class).setup();
        RequestActivity activity = controller.get();
        settle();
        activity.findViewById(R.id.btn_my_location).performClick(); // nothing stored yet: nothing to centre on
        EditText origin = activity.findViewById(R.id.txt_origin_address);
        // The first fix, with no stored origin, becomes the origin.
        fix(-23.5614, -46.6559);
        waitFor(() -> origin.getText().toString().equals(MASP));
        settle();

        // After the screen goes to the background and returns, myPlace needs fresh fixes to reach
        // it. If updates were not requested again on resume, the name would never change.
        controller.pause().stop().restart().resume();
        myPlace(activity, -23.5575, -46.6605, "Rua Augusta, 1500");
    }

    @Test
    public void startOfflineLeavesTheOriginEmpty() {
        login(PASSENGER, PASSWORD);
        // A fix is taken before the screen is built so that a location is stored, and its lookup
        // is what the stopped server makes fail.
        fix(-23.5614, -46.6559);
        server.stop(); // the stored location's lookup fails
        RequestActivity activity = Robolectric.buildActivity(RequestActivity.class).setup().get();
        settle();
        assertNull(app.getAppState().getOrigin());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void gpsOffShowsTheError() {
        login(PASSENGER, PASSWORD);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is disabled through the location manager's shadow before the screen is
        // built.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<RequestActivity> controller = Robolectric.buildActivity(RequestActivity.class).setup();
        // The error dialog is read only after the window has been given focus.
        controller.windowFocusChanged(true);
        assertEquals(app.getString(R.string.error_provider_disabled), dialog());
    }
}
