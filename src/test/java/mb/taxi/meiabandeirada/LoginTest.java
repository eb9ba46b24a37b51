/*
 * Drives LoginActivity under Robolectric against the base class's test server. It covers a
 * passenger's sign-in, form validation, refused credentials, the location-permission flow, and
 * stored credentials with automatic login. Each test builds a fresh screen, fills both fields with
 * signIn, and then waits on nextActivity or on the app's stored state, because the login call
 * answers asynchronously. The assertions then read what login left behind in the app object, its
 * preferences and the session store.
 */
package mb.taxi.meiabandeirada;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;

import mb.taxi.meiabandeirada.activity.LoginActivity;
import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.service.AuthManager;
import mb.taxi.meiabandeirada.service.SessionStore;

/** The login screen against the web-service replacement. */
public class LoginTest extends AppTest {

    /**
     * Both location permissions the login flow checks. Granting them before signIn lets login go
     * straight through, and the permission test passes this same array to
     * onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Runs the full create/start/resume setup with the automatic-login extra set. Passing true
     * makes the screen sign in with stored credentials without a click, which the last test relies
     * on.
     */
    private LoginActivity open(boolean automatic) {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("mb.taxi.meiabandeirada.extra.automaticLogin", automatic);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static EditText field(LoginActivity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Sets both fields before the click, so validation sees exactly these values; an empty string
     * exercises the required-field checks.
     */
    private static void signIn(LoginActivity a, String email, String password) {
        field(a, R.id.email).setText(email);
        field(a, R.id.password).setText(password);
        a.findViewById(R.id.sign_in_button).performClick();
    }

    /**
     * Polls the shadow application until an activity has been started, because login answers off
     * the main thread. The one-element array lets the lambda hand the intent out, and reading it
     * removes it from the shadow's queue.
     */
    private Intent nextActivity() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void passengerLogsInAndReachesRequestScreen() {
        // Without these grants the screen shows the rationale dialog instead of logging in, as
        // locationPermissionRefusedThenGranted checks.
        shadowOf(app).grantPermissions(LOCATION);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // The new intent has no automatic-login extra, so the screen waits for the button instead
        // of signing in by itself.
        controller.newIntent(new Intent(app, LoginActivity.class)); // a new intent, no session saved
        LoginActivity screen = controller.get();
        signIn(screen, PASSENGER, PASSWORD);
        Intent next = nextActivity();
        assertEquals(RequestActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals("Ana Souza", app.getLoggedUser(app).getName());
        // The session keeps the password as typed, which is what later lets the screen refill the
        // field and log in automatically.
        assertEquals(PASSWORD, new SessionStore().readSession(app).getPassword());
        assertEquals(System.getProperty("mb.wsUrl"), app.getWsUrl(app));
        assertEquals("mbpushnotifications", app.getMsHub(app));
        // Zero means no pending ride was found for this user.
        assertEquals(0, (int) app.getCurrentRequestId(app));
    }

    @Test
    public void emptyFieldsShowRequiredWithoutRequestAndLinkOpensPage() {
        LoginActivity screen = open(false);
        String required = screen.getString(R.string.error_field_required);
        // With both fields empty, each field gets the required error.
        signIn(screen, "", "");
        assertEquals(required, field(screen, R.id.email).getError().toString());
        assertEquals(required, field(screen, R.id.password).getError().toString());
        // With only the password missing, the email error is cleared, so errors are reset on every
        // attempt.
        signIn(screen, PASSENGER, "");
        assertNull(field(screen, R.id.email).getError());
        assertEquals(required, field(screen, R.id.password).getError().toString());
        assertTrue(field(screen, R.id.password).isEnabled()); // the user can correct the form
        assertFalse(BaseActivity.isProgressShowing());
        assertEquals(0L, (long) app.getLoginDate(app)); // AuthManager.login never ran

        // The forgot-password link leaves the app through an ACTION_VIEW intent rather than
        // opening a screen of its own.
        screen.findViewById(R.id.forgot_password).performClick();
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://adm.taxi-service.example/EsqueciaSenha.aspx", link.getDataString());
    }

    @Test
    public void wrongPasswordAndDriverAreRefused() {
        shadowOf(app).grantPermissions(LOCATION);
        LoginActivity screen = open(false);
        EditText email = field(screen, R.id.email);
        // The fields are disabled while the request runs and re-enabled when it answers, so
        // waiting for the email field to be enabled marks the end of the login call.
        signIn(screen, PASSENGER, "errada");
        assertFalse(email.isEnabled());
        waitFor(email::isEnabled);
        assertEquals("E-mail ou senha incorretos.", notification(screen)); // the server's message
        assertTrue(field(screen, R.id.password).isEnabled() && screen.findViewById(R.id.sign_in_button).isEnabled());
        assertFalse(BaseActivity.isProgressShowing());

        signIn(screen, "carlos.pereira@exemplo.com.br", "motorista1"); // right password, driver account
        waitFor(email::isEnabled);
        // A valid login for a driver account is still refused; the screen shows its own
        // incorrect-password text rather than a server message, and keeps nothing.
        assertEquals(screen.getString(R.string.error_incorrect_password), notification(screen));
        assertFalse(app.isUserLogged(app));
        assertFalse(app.getSharedPreferences("MyPrefsFile", 0).contains("wsUrl")); // nothing of it kept
        // No started activity means the screen stayed on login after both attempts.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void locationPermissionRefusedThenGranted() {
        // Permissions are not granted here, so signIn leads to the rationale dialog first.
        LoginActivity screen = open(false);
        signIn(screen, PASSENGER, PASSWORD);
        assertEquals(screen.getString(R.string.error_permission_rationale), dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(screen).getLastRequestedPermission() != null);
        // The screen asks for the permissions with request code 1, which the result calls below
        // reuse.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);

        int denied = PackageManager.PERMISSION_DENIED;
        // Denying both keeps the user logged out and shows a dialog whose positive button finishes
        // the screen.
        screen.onRequestPermissionsResult(1, LOCATION, new int[]{denied, denied});
        assertFalse(app.isUserLogged(app));
        assertEquals(screen.getString(R.string.error_permissions_required), dialog());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(screen::isFinishing);

        LoginActivity again = open(false);
        int granted = PackageManager.PERMISSION_GRANTED;
        // Granting both on a fresh screen sends the app back through Splash and finishes the login
        // screen.
        again.onRequestPermissionsResult(1, LOCATION, new int[]{granted, granted});
        assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void pendingRideStoredCredentialsAndAutomaticLogin() throws Exception {
        // Creates a pending ride directly on the test server by POSTing to its rides endpoint, and
        // keeps the id it answers with; after BRUNO signs in, the assertion below expects the app
        // to have picked up this id.
        HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/corridas").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(("{\"CoUsuario\":2,\"Origem\":{\"Latitude\":-23.5614,\"Longitude\":-46.6559},"
                + "\"Projetos\":[],\"Passageiros\":1,\"Compartilhada\":false}").getBytes("UTF-8"));
        int ride = new JSONObject(new String(post.getInputStream().readAllBytes(), "UTF-8")).getInt("CoSolicitacao");
        shadowOf(app).grantPermissions(LOCATION);
        signIn(open(false), BRUNO, BRUNO_PASSWORD);
        nextActivity();
        // Closes any progress dialog still showing, so the check after logout starts with none.
        BaseActivity.dismissProgress();
        assertEquals(ride, (int) app.getCurrentRequestId(app));

        // Logout keeps the stored credentials, so a new login screen comes up with both fields
        // filled but does not sign in by itself.
        new AuthManager().logout(app);
        LoginActivity screen = open(false);
        assertEquals(BRUNO, field(screen, R.id.email).getText().toString());
        assertEquals(BRUNO_PASSWORD, field(screen, R.id.password).getText().toString());
        assertFalse(BaseActivity.isProgressShowing());

        // With the automatic-login extra, the screen signs in with the stored credentials on its
        // own and moves on to RequestActivity.
        open(true);
        assertEquals(RequestActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(app.isUserLogged(app));
        assertTrue(open(false).isFinishing()); // logged in, the login screen goes as it sends on
    }
}
