package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import mb.taxi.meiabandeirada.activity.AtestarActivity;
import mb.taxi.meiabandeirada.activity.CoopsActivity;
import mb.taxi.meiabandeirada.activity.HistoryActivity;
import mb.taxi.meiabandeirada.activity.LoginActivity;
import mb.taxi.meiabandeirada.activity.RequestActivity;

/** Job 14: the drawer of the request screen. */
public class DrawerTest extends AppTest {

    /** Opens the drawer with the menu button and clicks its item (the drawer sits over the screen: the last match). */
    private static void choose(Activity screen, int item) {
        screen.findViewById(R.id.btn_menu).performClick();
        View[] found = new View[1];
        find(screen.getWindow().getDecorView(), screen.getString(item), found);
        found[0].performClick();
    }

    private static void find(View view, String text, View[] found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found[0] = view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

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
        for (String text : new String[]{"ANA SOUZA", PASSENGER, "Chamar táxi", "Histórico", "Sincronizar", "Cooperativas", "Atestar corridas", "Sair"}) {
            assertTrue(text, shown.contains(text + "\n"));
        }
        Object[][] items = {{R.string.menu_call_taxi, RequestActivity.class}, {R.string.menu_history, HistoryActivity.class},
                {R.string.menu_coops, CoopsActivity.class}, {R.string.menu_title_about_us, AtestarActivity.class}};
        for (Object[] item : items) {
            choose(screen, (Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertFalse(screenText(screen).contains("ANA SOUZA")); // the drawer closed
        }
        choose(screen, R.string.menu_synchronize);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notification_container).getVisibility());
        assertEquals(screen.getString(R.string.progress_synchronizing_data), ((TextView) screen.findViewById(R.id.notification)).getText().toString());
    }

    @Test
    public void exitConfirmsDropsRegistrationAndClearsState() {
        RequestActivity screen = open();
        PushRegistrationTest.register(shadowOf(app).getNextStartedService());
        String registration = app.getPushRegistrationId(app);
        waitFor(() -> app.getCooperatives() != null);

        choose(screen, R.string.menu_exit);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.dialog_exit_confirmation), LoginTest.dialogText(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !app.getSharedPreferences("notification_hub_mbpushnotifications", 0).contains(registration));

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(app.isUserLogged(app));
        assertTrue(app.getSharedPreferences("MyPrefsFile", 0).getAll().isEmpty());
        assertNull(app.getCooperatives());
    }
}
