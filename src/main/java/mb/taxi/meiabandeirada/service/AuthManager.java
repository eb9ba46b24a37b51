/*
 * Signs a passenger in through TaxiApiService, keeps the signed-in profile in a local AppDatabase
 * and answers session queries from a static in-memory copy. login records the login state, calls
 * the server and, for a passenger account, stores the credential and the profile before handing
 * the result back. getUser and isLoggedIn read that profile through cachedUser, filling it from
 * the database on first use, and logout clears both. registerDevice sets up push handling and then
 * asks RegistrationIntentService to register the given email.
 */
package mb.taxi.meiabandeirada.service;

import android.content.Context;
import android.content.Intent;

import java.util.GregorianCalendar;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.data.AppDatabase;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.data.SavedCredential;
import mb.taxi.meiabandeirada.data.TaxiApiService;
import mb.taxi.meiabandeirada.model.SessionInfo;
import mb.taxi.meiabandeirada.model.UserProfile;
import mb.taxi.meiabandeirada.push.PushHandler;
import mb.taxi.meiabandeirada.push.service.RegistrationIntentService;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Login, push registration and the logged-in user session.
 */
public class AuthManager {

    /**
     * Shared by every AuthManager instance; null until the database has been read, and null again
     * after logout.
     */
    private static UserProfile cachedUser;

    // Only passenger accounts are accepted; any other account type is reported as a failed login.
    public void login(final Context ctx, final SavedCredential cred, final ResultCallback<SessionInfo> cb) {
        // Login state is recorded with the current time before the request is sent, so it is
        // written whether or not the server accepts the credential.
        MBApplication.getInstance().saveLoginState(ctx, 0, new GregorianCalendar());
        TaxiApiService.getInstance().login(ctx, cred, new ResultCallback<SessionInfo>() {
            @Override
            public void onResult(SessionInfo result) {
                UserProfile person = result.getPerson();
                boolean loggedIn = result.getLoggedIn();
                if (loggedIn) {
                    if (person.getUserType().equals(UserProfile.UserType.PASSENGER)) {
                        MBApplication.getInstance().saveCredentials(ctx, cred);
                        saveUser(person, ctx);
                    } else {
                        // Turning the result into a failure here makes a non-passenger account
                        // look to the caller exactly like a wrong password, and nothing is saved
                        // for it.
                        result.setLoggedIn(false);
                        result.setMessage(ctx.getString(R.string.error_incorrect_password));
                    }
                }
                // Reached on every path, so the caller always gets the result, including when the
                // server already reported loggedIn as false.
                cb.onResult(result);
            }
        });
    }

    public void registerPush(Context ctx, String email) {
        // Without Play Services the registration service is not started and the call does nothing.
        if (MBApplication.getInstance().isPlayServicesAvailable()) {
            Intent service = new Intent(ctx, RegistrationIntentService.class);
            service.putExtra("email", email);
            ctx.startService(service);
        }
    }

    public void registerDevice(Context ctx, String email) {
        // Push handling is wired to PushHandler before the registration request starts.
        com.microsoft.windowsazure.notifications.NotificationsManager.handleNotifications(ctx, MBApplication.senderId, PushHandler.class);
        registerPush(ctx, email);
    }

    private void saveUser(UserProfile user, Context ctx) {
        AppDatabase db = new AppDatabase(ctx);
        db.open();
        db.saveLoggedUser(user);
        db.close();
    }

    // ── session bookkeeping ──────────────────────────────────────────────────────────────────────

    public UserProfile getUser(Context ctx) {
        // The database is read only while cachedUser is null; after that the static copy is
        // returned until logout clears it.
        if (cachedUser == null) cachedUser = loadUser(ctx);
        return cachedUser;
    }

    public boolean isLoggedIn(Context ctx) {
        return getUser(ctx) != null;
    }

    public void logout(Context ctx) {
        cachedUser = null;
        AppDatabase db = new AppDatabase(ctx);
        db.open();
        db.deleteLoggedUser();
        db.close();
    }

    private UserProfile loadUser(Context ctx) {
        AppDatabase db = new AppDatabase(ctx);
        db.open();
        UserProfile user = db.getLoggedUser();
        db.close();
        return user;
    }
}
