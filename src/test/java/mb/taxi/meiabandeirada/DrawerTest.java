/*
 * Opens the request screen's drawer and checks its header, its items and the screen each item
 * starts. Before the checks, every intent the request screen started while opening is read off and
 * discarded, so getNextStartedActivity afterwards returns only what a drawer choice started. Exit
 * asks to confirm, then removes the push registration, starts the login screen, and clears the
 * login, the preferences file and the loaded cooperatives.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;

import mb.taxi.meiabandeirada.activity.AtestarActivity;
import mb.taxi.meiabandeirada.activity.CoopsActivity;
import mb.taxi.meiabandeirada.activity.HistoryActivity;
import mb.taxi.meiabandeirada.activity.LoginActivity;
import mb.taxi.meiabandeirada.activity.RequestActivity;

/** The drawer of the request screen. */
public class DrawerTest extends AppTest {

    /**
     * Reads off every intent started while the request screen opened, so each later
     * getNextStartedActivity sees only the drawer's choices.
     */
    private RequestActivity open() {
        RequestActivity screen = openRequest();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        return screen;
    }

    @Test
    public void menuShowsUserAndEachItemOpensItsScreen() {
        RequestActivity screen = open();
        screen.findViewById(R.id.btn_menu).performClick();
        String shown = screenText(screen);
        // Each label must end a line of the screen text, so a label inside a longer text does not
        // count.
        for (String text : new String[]{"ANA SOUZA", PASSENGER, "Chamar táxi", "Histórico", "Sincronizar", "Cooperativas", "Atestar corridas", "Sair"}) {
            assertTrue(text, shown.contains(text + "\n"));
        }
        // Pairs each menu string with the activity it must start. Synchronize is checked
        // separately because it starts none.
        Object[][] items = {{R.string.menu_call_taxi, RequestActivity.class}, {R.string.menu_history, HistoryActivity.class},
                {R.string.menu_coops, CoopsActivity.class}, {R.string.menu_title_about_us, AtestarActivity.class}};
        for (Object[] item : items) {
            chooseFromDrawer(screen, (Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // Choosing an item closes the drawer, so the header name leaves the screen text.
            assertFalse(screenText(screen).contains("ANA SOUZA")); // the drawer closed
        }
        chooseFromDrawer(screen, R.string.menu_synchronize);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Synchronize keeps the screen and shows the synchronizing notification instead.
        assertEquals(screen.getString(R.string.progress_synchronizing_data), notification(screen));
    }

    @Test
    public void exitConfirmsDropsRegistrationAndClearsState() {
        RequestActivity screen = open();
        // Registers with the push service the screen started, giving a registration id for exit to
        // remove.
        PushRegistrationTest.register(shadowOf(app).getNextStartedService());
        String registration = app.getPushRegistrationId(app);
        // Waits for the cooperatives to load so that exit can be shown clearing them.
        waitFor(() -> app.getCooperatives() != null);

        chooseFromDrawer(screen, R.string.menu_exit);
        assertEquals(screen.getString(R.string.dialog_exit_confirmation), dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        // The registration is removed asynchronously, so the test waits for its key to leave the
        // push preferences.
        waitFor(() -> !app.getSharedPreferences("notification_hub_mbpushnotifications", 0).contains(registration));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(app.isUserLogged(app));
        // Exit clears the whole preferences file, not just the login.
        assertTrue(app.getSharedPreferences("MyPrefsFile", 0).getAll().isEmpty());
        assertNull(app.getCooperatives());
    }
}
