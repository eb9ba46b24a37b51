/*
 * Drives the ride-attesting screen against the test server and checks which rides get sent. Rows
 * are listed newest first, and tapping a row switches its background between a selected colour and
 * a plain colour. The attest button sends only the selected rows. The answer helper presses that
 * button, waits for the progress indicator to close and returns the latest alert dialog, so
 * comparing it with the dialog seen before shows whether anything was sent. After each confirmed
 * answer the list reloads without the attested rides. Confirming the last ride's answer finishes
 * the screen. With the server stopped, the selection stays and the screen stays open.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import mb.taxi.meiabandeirada.activity.AtestarActivity;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;

/** Attesting rides. */
public class AtestarTest extends AppTest {

    /**
     * Reads a row's selection state from the solid colour behind ll_atesta_ride. The cast needs
     * that background to be a ColorDrawable; any other drawable throws ClassCastException.
     */
    private static int colour(View row) {
        return ((ColorDrawable) row.findViewById(R.id.ll_atesta_ride).getBackground()).getColor();
    }

    /**
     * When nothing is sent, the returned dialog is the same object as before the click, which the
     * assertSame checks rely on. With the server stopped, it is the progress dialog, since no
     * answer dialog follows it.
     */
    private static AlertDialog answer(AtestarActivity screen) {
        screen.findViewById(R.id.btn_atesta_corridas).performClick();
        waitFor(() -> !BaseActivity.isProgressShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void selectAndAttestFromDrawer() throws Exception {
        // The attest screen is reached from the request screen's drawer through the
        // menu_title_about_us item.
        AtestarActivity screen = (AtestarActivity) openFromDrawer(openRequest(), R.string.menu_title_about_us);
        ListView list = screen.findViewById(R.id.atesta_list);
        // Rows appear only after the server answers, so the test waits for the first child before
        // reading the three rides.
        waitFor(() -> list.getChildCount() > 0);
        assertEquals(3, list.getAdapter().getCount());
        View top = list.getChildAt(0); // newest start first
        assertEquals("Código: 9004", text(top, R.id.id_cod));
        assertEquals("Origem: Praça da Luz, 1", text(top, R.id.id_origin));
        assertEquals("05/06/24 09:12", text(top, R.id.ride_date_init));
        assertEquals("Código: 9003", text(row(list, 1), R.id.id_cod));
        assertEquals("Pagamento: Voucher - Total: R$ 41,00", text(row(list, 1), R.id.id_dados_pagamento).replace('\u00a0', ' '));
        assertEquals("Código: 9001", text(row(list, 2), R.id.id_cod));

        // Captured before any click so that the next check can prove the attest button opened no
        // new dialog.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(shown, answer(screen)); // nothing selected: nothing sent (sending shows a progress dialog)
        // Selected rows take mb_text_secondary as background and unselected rows
        // mb_container_background. After three taps, the top row is left selected.
        int selected = screen.getColor(R.color.mb_text_secondary), plain = screen.getColor(R.color.mb_container_background);
        assertEquals(plain, colour(top));
        top.findViewById(R.id.ll_atesta_ride).performClick();
        assertEquals(selected, colour(top));
        top.findViewById(R.id.ll_atesta_ride).performClick();
        assertEquals(plain, colour(top));
        top.findViewById(R.id.ll_atesta_ride).performClick();

        // Sending one of three rides: the message adds that more rides remain, and the screen
        // stays open.
        AlertDialog dialog = answer(screen);
        assertEquals("1 corrida(s) atestada(s). - Exite mais corridas.", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming reloads the list. Ride 9004 is gone, so 9003 moves to the top and the count
        // drops from 3 to 2.
        waitFor(() -> list.getChildCount() > 0 && "Código: 9003".equals(text(list.getChildAt(0), R.id.id_cod)));
        assertEquals(2, list.getAdapter().getCount());
        assertFalse(screen.isFinishing());
        assertSame(dialog, answer(screen)); // the attested ride is not sent again

        // a ride tapped, all selected, the ride tapped off: it shows and goes unselected
        list.getChildAt(0).findViewById(R.id.ll_atesta_ride).performClick();
        screen.findViewById(R.id.chk_select_all).performClick();
        // Select all repaints the rows asynchronously, so the test waits for the second row to
        // take the selected colour.
        waitFor(() -> colour(list.getChildAt(1)) == selected);
        // Tapping the first row after select all deselects it, so only one ride is sent, as the
        // message below counts.
        list.getChildAt(0).findViewById(R.id.ll_atesta_ride).performClick();
        assertEquals(plain, colour(row(list, 0)));
        dialog = answer(screen);
        assertEquals("1 corrida(s) atestada(s). - Exite mais corridas.", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ride 9001 was attested, leaving 9003 as the only row.
        waitFor(() -> list.getChildCount() == 1 && "Código: 9003".equals(text(list.getChildAt(0), R.id.id_cod)));

        list.getChildAt(0).findViewById(R.id.ll_atesta_ride).performClick();
        dialog = answer(screen);
        assertEquals("1 corrida(s) atestada(s).", message(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The last ride's message has no more-rides note, and confirming it finishes the screen.
        waitFor(screen::isFinishing);
    }

    /** Attesting with the server down keeps the screen and its selection. */
    @Test
    public void attestOfflineKeepsTheSelection() {
        // Logs in and builds the activity directly instead of going through the drawer.
        login(PASSENGER, PASSWORD);
        AtestarActivity screen = Robolectric.buildActivity(AtestarActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.atesta_list);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.ll_atesta_ride).performClick();
        // Stopped after the list has loaded, so only the attest request fails.
        server.stop();
        assertTrue(answer(screen) instanceof ProgressDialog); // no answer to show
        assertEquals(screen.getColor(R.color.mb_text_secondary), colour(row(list, 0)));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void noRidesToAttestShowsDialog() {
        login(BRUNO, BRUNO_PASSWORD);
        AtestarActivity screen = Robolectric.buildActivity(AtestarActivity.class).setup().get();
        // BRUNO has no rides to attest. Once the loading progress closes, the screen shows the
        // no-rides dialog instead of a list.
        waitFor(() -> !BaseActivity.isProgressShowing());
        assertEquals(screen.getString(R.string.dialog_you_havent_rode_yet_atesta), dialog());
    }
}
