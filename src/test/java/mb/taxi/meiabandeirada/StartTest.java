/*
 * Robolectric tests of app start-up: the splash activity is built and the activities it starts are
 * followed in turn, ending on the login screen when logged out and on the request screen when
 * logged in. The screen reached is printed with its text. A further test shows that the login
 * screen passes straight on to the request screen, with CLEAR_TOP, when a session exists.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import mb.taxi.meiabandeirada.activity.LoginActivity;
import mb.taxi.meiabandeirada.activity.RequestActivity;

/**
 * The README's start command: the app from its launcher, printing the screen it reaches.
 */
public class StartTest extends AppTest {

    /** Follows the activities the launcher starts, as Android would, and returns the last one. */
    private Activity launch() throws Exception {
        Activity activity = Robolectric.buildActivity(Splash.class).setup().get();
        Intent next;
        // Each activity is built from the intent its predecessor started, and the looper is idled
        // so that its own start-up can start the next one. The loop ends with the first activity
        // that starts nothing.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            activity = build(next);
            idle(0);
        }
        // Prints the final screen's class name and text to standard output.
        System.out.println("== " + activity.getClass().getSimpleName() + "\n" + screenText(activity));
        return activity;
    }

    @Test
    public void launcherEndsOnLoginWhenLoggedOut() throws Exception {
        Activity screen = launch();
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(screenText(screen).contains(screen.getString(R.string.btn_sign_in)));
    }

    @Test
    public void launcherEndsOnRequestWhenLoggedIn() throws Exception {
        login(PASSENGER, PASSWORD);
        assertEquals(RequestActivity.class, launch().getClass());
    }

    @Test
    public void loginScreenGoesOnToRequestWhenLoggedIn() {
        login(PASSENGER, PASSWORD);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), next.getComponent().getClassName());
        // The flags must equal CLEAR_TOP exactly, so any added flag would fail the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
    }
}
