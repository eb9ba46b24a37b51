/*
 * Runs the email/password login screen. onCreate sends an already logged-in user straight to
 * RequestActivity. Otherwise it binds the form, fills it from the credentials SessionStore has
 * saved and, if the automaticLogin extra is true, submits at once. attemptLogin validates the
 * fields, disables the form and calls AuthManager.login. On success it saves the credentials,
 * checks location permission, records any pending ride from TripApi and opens RequestActivity. A
 * failed login re-enables the form through setFieldsEnabled. onRequestPermissionsResult restarts
 * at Splash when request 1 is granted; when it is refused, it logs the user out.
 */
package mb.taxi.meiabandeirada.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.Splash;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.data.SavedCredential;
import mb.taxi.meiabandeirada.model.SessionInfo;
import mb.taxi.meiabandeirada.model.StatusCodes;
import mb.taxi.meiabandeirada.service.AuthManager;
import mb.taxi.meiabandeirada.service.SessionStore;
import mb.taxi.meiabandeirada.service.TripApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends BaseActivity {
    EditText emailField;
    EditText passwordField;
    Button signInButton;
    TextView hiddenText;
    TextView forgotPasswordLink;
    /**
     * Filled from the fields by attemptLogin and persisted by saveSession. On the paths shown it
     * is made non-null before attemptLogin can run.
     */
    private SavedCredential credentials;
    /**
     * Performs the login. A separate AuthManager instance is created for the logout after a
     * refused permission.
     */
    private AuthManager permissionChecker = new AuthManager();
    private SessionStore sessionStore = new SessionStore();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        boolean isLogged = getApp().isUserLogged(context);

        if (isLogged) {
            Intent intent = new Intent(context, RequestActivity.class);
            // CLEAR_TOP removes any activities above an existing RequestActivity. This screen also
            // finishes, so Back does not return to the login form.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
        } else {
            isNetworkAvailable();
            hideNotification();

            credentials = sessionStore.readSession(context);
            // When nothing is stored, an empty SavedCredential takes its place, so attemptLogin
            // can always write into it.
            if (credentials == null) {
                credentials = new SavedCredential();
            } else {
                emailField.setText(credentials.getUsername());
                passwordField.setText(credentials.getPassword());

                Intent intent = getIntent();
                // Automatic login is attempted only when stored credentials exist and the caller
                // set this extra to true.
                if (intent.getBooleanExtra("mb.taxi.meiabandeirada.extra.automaticLogin", false)) {
                    attemptLogin();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            // Only request code 1 is handled. Results for any other code are ignored.
            case 1: {

                // Only the first result is checked, and an empty result array counts as refused.
                // When granted, this screen finishes and the app restarts at Splash.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();

                    Intent intent = new Intent(this, Splash.class);
                    startActivity(intent);
                } else {

                    AuthManager permissionChecker = new AuthManager();
                    // Login has already succeeded at this point, so the new session is logged out
                    // before the user returns to the form or leaves.
                    permissionChecker.logout(context);

                    // If a rationale may still be shown for both location permissions, the form is
                    // re-enabled so the user can try again. Otherwise the dialog's OK button
                    // closes the screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                            && ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        hiddenText.requestFocus();

                        dismissProgress();

                        setFieldsEnabled();
                    } else {
                        showOkDialog(getString(R.string.error_permissions_required),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the notification and progress dialog so they do not outlive this window.
        super.onDestroy();
        hideNotification();
        dismissProgress();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // When an existing instance is reused, this rebinds the views, re-enables fields a
        // previous attempt may have left disabled, and reloads the stored credentials. Unlike
        // onCreate, it never checks the automaticLogin extra.
        super.onNewIntent(intent);
        isNetworkAvailable();
        setFieldsEnabled();
        credentials = sessionStore.readSession(context);
        if (credentials != null) {
            emailField.setText(credentials.getUsername());
            passwordField.setText(credentials.getPassword());
        } else {
            credentials = new SavedCredential();
        }
    }

    /**
     * Binds the form and wires its listeners. It must run before onCreate or onNewIntent write
     * credentials into the fields.
     */
    void isNetworkAvailable() {
        // Set up the login form.
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        hiddenText = (TextView) findViewById(R.id.hidden_text);
        forgotPasswordLink = (TextView) findViewById(R.id.forgot_password);

        emailField.requestFocus();

        // Focusing either field hides any notification left by a failed attempt.
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    hideNotification();
            }
        });

        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    hideNotification();
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the IME action with id R.id.login, or on IME_NULL (Enter from a
                // hardware keyboard). Other actions return false and get the default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        signInButton = (Button) findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://adm.taxi-service.example/EsqueciaSenha.aspx"));

                startActivity(intent);
            }
        });
    }

    /**
     * Attempts to log in with the server.
     * If there are form errors (missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    void attemptLogin() {

        // Reset errors.
        SpannableStringBuilder builder;
        // One red span is shared by both field errors.
        ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);

        emailField.setError(null);
        passwordField.setError(null);

        // The field values are copied before validation, so even a rejected attempt overwrites the
        // in-memory credentials.
        credentials.setUsername(emailField.getText().toString());
        credentials.setPassword(passwordField.getText().toString());

        // The form is disabled up front. Every path that keeps the user on this screen has to call
        // setFieldsEnabled to undo it.
        emailField.setEnabled(false);
        passwordField.setEnabled(false);
        signInButton.setEnabled(false);

        View focusView = null;
        boolean cancel = false;

        // Check that a password was entered.
        if (TextUtils.isEmpty(credentials.getPassword())) {
            String error = getString(R.string.error_field_required);

            builder = new SpannableStringBuilder(error);
            builder.setSpan(fgcspan, 0, error.length(), 0);
            passwordField.setError(builder);

            focusView = passwordField;
            cancel = true;
        }

        // Email is checked after password, so when both are empty the focus ends on the email
        // field.
        if (TextUtils.isEmpty(credentials.getUsername())) {
            String error = getString(R.string.error_field_required);

            builder = new SpannableStringBuilder(error);
            builder.setSpan(fgcspan, 0, error.length(), 0);
            emailField.setError(builder);

            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            setFieldsEnabled();
            focusView.requestFocus();
        } else {
            // Show a progress spinner and start the login request.
            showProgress(getString(R.string.progress_logging_in),
                    emailField.getApplicationWindowToken(),
                    passwordField.getApplicationWindowToken());

            permissionChecker.login(context, credentials, new ResultCallback<SessionInfo>() {
                @Override
                public void onResult(SessionInfo sessionInfo) {
                    // Reads getLoggedIn without a null check, so the callback expects a
                    // SessionInfo every time.
                    if (sessionInfo.getLoggedIn()) {
                        // Credentials are saved before the permission check, so they are written
                        // even if the permission is later refused.
                        sessionStore.saveSession(context, credentials);
                        // When this returns false the callback stops here with the progress still
                        // shown. The form stays disabled until onRequestPermissionsResult or
                        // onNewIntent re-enables it.
                        if (ensureLocationPermission(LoginActivity.this)) {
                            checkPendingRide(new ResultCallback<Void>() {
                                @Override
                                public void onResult(Void result) {
                                    finish();
                                    Intent intent = new Intent(context, RequestActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                        }
                    } else {
                        // Moving focus to the hidden view keeps the keyboard from reopening on a
                        // field. The server's message is shown, the form re-enabled and the
                        // keyboard hidden.
                        hiddenText.requestFocus();
                        dismissProgress();

                        showDismissibleNotification(sessionInfo.getMessage());

                        setFieldsEnabled();

                        hideKeyboard(emailField.getApplicationWindowToken());
                        hideKeyboard(passwordField.getApplicationWindowToken());
                    }
                }
            });
        }
    }

    /**
     * Stores the pending ride id on the application when the server reports one. The callback runs
     * with null whether or not a ride exists, so navigation goes on either way. statusCodes is
     * used without a null check.
     */
    private void checkPendingRide(final ResultCallback<Void> callback) {
        TripApi tripApi = new TripApi();
        tripApi.loadPendingRide(context, new ResultCallback<StatusCodes>() {
            @Override
            public void onResult(StatusCodes statusCodes) {
                if (statusCodes.getRide() != null) {
                    MBApplication app = getApp();

                    app.setCurrentRequestId(context, statusCodes.getRide());
                } else {
                    MBApplication.logInfo("[LoginActivity.checkPendingRideOnServer]"
                            + " There is no pending ride for this user.");
                }

                callback.onResult(null);
            }
        });
    }

    /**
     * Undoes the disabling done at the start of attemptLogin on all three controls.
     */
    private void setFieldsEnabled() {
        emailField.setEnabled(true);
        passwordField.setEnabled(true);
        signInButton.setEnabled(true);
    }
}
