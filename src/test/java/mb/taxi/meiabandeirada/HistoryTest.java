/*
 * Checks the ride history screen against the test server. Rides come newest first, with status
 * labels in coloured drawables, ratings, details shown on a tap, and a map image loaded through
 * Volley. The history screen has its own drawer. A rating chosen in a dialog goes to the server
 * and comes back when synchronizing reloads the list with a new adapter. A map that fails to load
 * keeps the download placeholder. A user with no rides gets a dialog, and confirming it finishes
 * the screen.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;


import mb.taxi.meiabandeirada.activity.CoopsActivity;
import mb.taxi.meiabandeirada.activity.HistoryActivity;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;

/** The ride history, reached from the drawer, and the history screen's own drawer. */
public class HistoryTest extends AppTest {

    /**
     * Returns the resource id that an ImageView's drawable, or any other view's background, was
     * created from. Labels and placeholders are then compared by resource, not by pixels.
     */
    static int res(View view) {
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void ridesNewestFirstWithDetailsMapAndDrawer() throws Exception {
        HistoryActivity history = (HistoryActivity) openFromDrawer(openRequest(), R.string.menu_history);
        ListView list = history.findViewById(R.id.history_list);
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(3, list.getAdapter().getCount());

        // Row 0 is the most recent ride. A finished ride shows its fare in a green label and can
        // be rated.
        View last = list.getChildAt(0); // 02/06/24, finished
        assertEquals("9003", text(last, R.id.history_id));
        assertEquals("02/06/24 14:00", text(last, R.id.ride_date));
        // The pt-BR currency format puts a non-breaking space after R$, so it is replaced before
        // comparing.
        assertEquals("R$ 41,00", text(last, R.id.ride_status).replace('\u00a0', ' '));
        assertEquals(R.drawable.label_green, res(last.findViewById(R.id.ride_status)));
        assertEquals(View.VISIBLE, last.findViewById(R.id.rating_container).getVisibility());
        assertEquals("Rua Oscar Freire 720", text(last, R.id.history_origin));
        assertEquals("4,8KM", text(last, R.id.history_km));

        View cancelled = row(list, 1); // 12/05/24
        assertEquals("Cancelada", text(cancelled, R.id.ride_status));
        assertEquals(R.drawable.label_red, res(cancelled.findViewById(R.id.ride_status)));
        // A cancelled ride has no code, shown as N/D, and its rating area is hidden.
        assertEquals("N/D", text(cancelled, R.id.history_id));
        assertEquals(View.GONE, cancelled.findViewById(R.id.rating_container).getVisibility());
        View first = row(list, 2); // 10/05/24, rated 4
        assertEquals("9001", text(first, R.id.history_id));
        assertEquals(4f, ((RatingBar) first.findViewById(R.id.rating)).getRating(), 0);

        // the map image comes from the server's URL
        ImageView map = last.findViewById(R.id.history_map);
        waitFor(() -> {
            idle(200); // Volley's delayed deliveries (images come in batches)
            return map.getDrawable() instanceof BitmapDrawable;
        });
        // Reads one pixel to confirm that the bitmap is the image the server sent.
        assertEquals(0xFFDCE6D2, ((BitmapDrawable) map.getDrawable()).getBitmap().getPixel(1, 1));

        // a tap opens the details
        View details = last.findViewById(R.id.info_container);
        assertEquals(View.GONE, details.getVisibility());
        // Tapping the row shows its hidden details, including driver and cooperative names as the
        // server gives them.
        last.performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(screenText(history).contains("Passageiros\nAna Souza\nPrefixo\n457\nPlaca\nEQB-7H90\n"
                + "Carro\nChevrolet Spin Branca\nCooperativa\nRÁDIO\nMotorista\nMARCOS\n"));

        // the history screen's menu opens the drawer with the user, six entries and the divider
        history.findViewById(R.id.btn_menu).performClick();
        assertTrue(screenText(history).endsWith("ANA SOUZA\n" + PASSENGER + "\nChamar táxi\nHistórico\nSincronizar\n"
                + "Cooperativas\nAtestar corridas\nSair\n"));
        ViewGroup panel = (ViewGroup) drawer(history).getChildAt(0);
        assertEquals(8, panel.getChildCount()); // header, five entries, divider, exit
        // Index 6 is the divider, which is not a TextView, unlike the entries.
        assertFalse(panel.getChildAt(6) instanceof TextView);
        // The history drawer routes like the request screen's drawer: the cooperatives item opens
        // CoopsActivity.
        assertEquals(CoopsActivity.class, openFromDrawer(history, R.string.menu_coops).getClass());
    }

    @Test
    public void ratingGoesToServerSynchronizeReloadsAndFailedMapKeepsPlaceholder() throws Exception {
        login(PASSENGER, PASSWORD);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.history_list);
        waitFor(() -> list.getChildCount() > 0);
        View top = list.getChildAt(0);
        // Tapping the rating area opens a dialog with the ride code and fare. Setting 5 stars and
        // confirming sends the rating.
        top.findViewById(R.id.rating_container).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Corrida 9003\nR$ 41,00", message(dialog).replace('\u00a0', ' '));
        find(shadowOf(dialog).getView(), RatingBar.class).setRating(5);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String rated = history.getString(R.string.status_ride_rated);
        // The rated notification appears in the window's notification view, and by then the dialog
        // has closed.
        waitFor(() -> rated.equals(text(list.getRootView(), R.id.notification)));
        assertFalse(dialog.isShowing());

        // Synchronizing sets a new adapter, so the reload is detected by the adapter changing.
        ListAdapter before = list.getAdapter();
        chooseFromDrawer(history, R.string.menu_synchronize);
        waitFor(() -> list.getAdapter() != before && list.getChildCount() > 0);
        assertEquals(5f, ((RatingBar) list.getChildAt(0).findViewById(R.id.rating)).getRating(), 0); // from the server

        server.stop(); // a map never loaded before now fails
        ImageView map = row(list, 2).findViewById(R.id.history_map);
        // A one-element array lets the lambda count finished Volley requests. The wait ends when
        // the failing map request finishes.
        int[] finished = {0};
        app.getVolleyQueue().addRequestFinishedListener(request -> finished[0]++);
        waitFor(() -> finished[0] > 0);
        // Lets the failure reach the view before the placeholder is checked.
        idle(200);
        assertEquals(R.drawable.ic_download_map, res(map));
    }

    @Test
    public void noRidesShowsDialogThenCloses() {
        login(BRUNO, BRUNO_PASSWORD);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        waitFor(() -> !BaseActivity.isProgressShowing());
        // The no-rides dialog appears once the loading progress closes, and confirming it finishes
        // the screen.
        assertEquals(history.getString(R.string.dialog_you_havent_rode_yet), dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(history::isFinishing);
    }
}
