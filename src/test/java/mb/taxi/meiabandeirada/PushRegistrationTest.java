/*
 * Checks that opening the request screen starts RegistrationIntentService with the user's email.
 * Running that service stores the device's Firebase token and a registration in the notification
 * hub's preferences, and the service registers again only when the token changes. register runs
 * the started intent by hand, as the system would, and waits until the service stops itself.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import mb.taxi.meiabandeirada.push.service.MBInstanceIdService;
import mb.taxi.meiabandeirada.push.service.RegistrationIntentService;

/** The request screen's push registration, run as Android would run the started service. */
public class PushRegistrationTest extends AppTest {

    /** Runs a started RegistrationIntentService intent to its end. */
    static void register(Intent started) {
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // The IntentService handles the intent on its worker thread and stops itself when done, so
        // the test waits for that stop rather than returning at once.
        IntentService service = Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void requestScreenRegistersTokenOnHubOnce() {
        openRequest();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PASSENGER, started.getStringExtra("email"));
        register(started);
        String id = app.getPushRegistrationId(app);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getFcmToken(app));
        SharedPreferences hub = app.getSharedPreferences("notification_hub_" + app.getMsHub(app), 0);
        // The hub's preferences map the registration id to the token and the email, separated by a
        // space.
        assertEquals(token + " " + PASSENGER, hub.getString(id, null));

        register(started); // same token: no new registration
        assertEquals(id, app.getPushRegistrationId(app));
        assertEquals(1, hub.getAll().size());

        app.getSharedPreferences("firebase_iid", 0).edit().putString("token", "novo").commit(); // the device's token changed
        // MBInstanceIdService reacts to the changed token by starting the registration service
        // again, and that intent is then run.
        Robolectric.buildService(MBInstanceIdService.class).create().startCommand(0, 1);
        register(shadowOf(app).getNextStartedService());
        assertNotEquals(id, app.getPushRegistrationId(app));
        assertEquals("novo", app.getFcmToken(app));
    }
}
