/*
 * Lists the test server's cooperatives on CoopsActivity and checks which rows can dial. A row
 * shows its call button only when the cooperative has a phone. Clicking such a row starts one
 * ACTION_DIAL intent, while a row without a phone takes no click. With the server stopped, the
 * list stays empty and the progress indicator closes. On a short screen the app still holds all
 * three cooperatives, though fewer rows are laid out.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import mb.taxi.meiabandeirada.activity.CoopsActivity;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;

/** The cooperatives screen. */
public class CoopsTest extends AppTest {

    @Test
    public void coopsFromDrawerDialOnlyWithPhone() throws Exception {
        CoopsActivity coops = (CoopsActivity) openFromDrawer(openRequest(), R.string.menu_coops);
        ListView list = coops.findViewById(R.id.coops_list);
        // All three rows must be laid out, so the default screen height fits them.
        waitFor(() -> list.getChildCount() == 3);
        View first = list.getChildAt(0), last = list.getChildAt(2);
        assertEquals("COOPERTAXI PAULISTA", text(first, R.id.coop_title_row));
        assertEquals("Bela Vista - São Paulo/SP", text(first, R.id.coop_place_row));
        assertEquals(View.VISIBLE, first.findViewById(R.id.btn_call_coop_row).getVisibility());
        assertEquals("COOPERATIVA IBIRAPUERA", text(last, R.id.coop_title_row));
        assertEquals(View.GONE, last.findViewById(R.id.btn_call_coop_row).getVisibility());

        // performClick returns false when no click listener ran, so nothing is dialled.
        assertFalse(last.performClick()); // no phone: nothing to dial
        first.performClick();
        // Lets posted work run before the started intent is read.
        idle(200);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01132851000", dial.getDataString());
        // A second null read shows the click dialled only once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlineLeavesTheListEmpty() {
        login(PASSENGER, PASSWORD);
        server.stop();
        CoopsActivity coops = Robolectric.buildActivity(CoopsActivity.class).setup().get();
        // Runs pending work so the failed request has finished before the progress indicator is
        // checked.
        settle();
        assertFalse(BaseActivity.isProgressShowing());
        assertEquals(0, ((ListView) coops.findViewById(R.id.coops_list)).getCount());
    }

    @Test
    @Config(qualifiers = "h160dp") // a screen too short for the last row
    public void fetchedWhenNotLoadedYetAndProgressCloses() {
        login(PASSENGER, PASSWORD);
        CoopsActivity coops = Robolectric.buildActivity(CoopsActivity.class).setup().get();
        ListView list = coops.findViewById(R.id.coops_list);
        waitFor(() -> list.getChildCount() > 0);
        settle();
        // Fewer than three laid-out rows while the app holds three cooperatives: the list shows
        // only what fits the short screen.
        assertTrue(list.getChildCount() < 3);
        assertEquals("RÁDIO TÁXI CENTRO", text(row(list, 1), R.id.coop_title_row));
        assertFalse(BaseActivity.isProgressShowing());
        assertEquals(3, app.getCooperatives().size());
    }
}
