/*
 * Supplies every screen of the app with shared behaviour: lifecycle logging, a single progress
 * dialog, message, confirmation, trip-option and rating dialogs, the side navigation drawer, and
 * logout. Dialog bodies are built in code through buildMessageView and createDialogBuilder rather
 * than inflated from layouts. Session, ride and logged-user data are read from and written to the
 * MBApplication object, so every activity sees the same state. A connectivity receiver is
 * registered in onResume and removed in onPause. Its callback drives an in-layout notification
 * banner that the rating, synchronize and network paths also use. That banner only appears when
 * the subclass layout has the notification views.
 */
package mb.taxi.meiabandeirada.activity.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.context.IconicsContextWrapper;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.activity.AtestarActivity;
import mb.taxi.meiabandeirada.activity.CoopsActivity;
import mb.taxi.meiabandeirada.activity.HistoryActivity;
import mb.taxi.meiabandeirada.activity.LoginActivity;
import mb.taxi.meiabandeirada.activity.RequestActivity;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.model.Booking;
import mb.taxi.meiabandeirada.model.Credentials;
import mb.taxi.meiabandeirada.model.RideRequest;
import mb.taxi.meiabandeirada.model.RideSummary;
import mb.taxi.meiabandeirada.service.AuthManager;
import mb.taxi.meiabandeirada.service.TripApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Class base, gerencia o estado do sistema (Log, Usuário logado), checa acesso
 */
public abstract class BaseActivity extends Activity {

    /**
     * Points to this activity itself, so the system-service lookups, receiver registration, dialog
     * builders and views created here all use the activity context.
     */
    protected Context context = BaseActivity.this;
    /**
     * Static, so one progress dialog is shared by all activities. Its owner activity is recorded
     * so that only the screen that showed it dismisses it when destroyed.
     */
    protected static ProgressDialog progressDialog;
    /**
     * Holds the last rating dialog so showRideFinishedDialog can refuse to open a second one while
     * it is still showing.
     */
    private Dialog ratingDialog;
    /**
     * Built by setupDrawer. Set back to null on logout, and used by onActivityResult to rebuild
     * the header photo.
     */
    protected Drawer drawer;
    protected AccountHeader drawerHeader;

    /**
     * Wrapping the base context here, before any view is inflated, lets the Iconics library
     * resolve icon-font glyphs in layouts and drawer items.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // Envolve o contexto base com o wrapper do Iconics
        super.attachBaseContext(IconicsContextWrapper.wrap(newBase));
    }


    // Métodos de Ciclo de Vida do Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("mb.app.lifecycle", "[" + this.getClass().getSimpleName() + ".onCreate] onCreate called");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("mb.app.lifecycle", "[" + this.getClass().getSimpleName() + ".onResume] onResume called");
        // Paired with the unregister in onPause, so the receiver only runs while the screen is in
        // the foreground. Leaving either call out would leak the receiver, or make unregister
        // throw for a receiver that was never registered.
        context.registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("mb.app.lifecycle", "[" + this.getClass().getSimpleName() + ".onPause] onPause called");
        // Must stay balanced with the registration in onResume. Android throws
        // IllegalArgumentException when unregistering a receiver that is not registered.
        context.unregisterReceiver(connectivityReceiver);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("mb.app.lifecycle", "[" + this.getClass().getSimpleName() + ".onRestart] onRestart called");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("mb.app.lifecycle", "[" + this.getClass().getSimpleName() + ".onStart] onStart called");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("mb.app.lifecycle", "[" + this.getClass().getSimpleName() + ".onStop] onStop called");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("mb.app.lifecycle", "[" + this.getClass().getSimpleName() + ".onDestroy] onDestroy called");

        // The static progress dialog goes with the screen that showed it
        if (progressDialog != null && progressDialog.getOwnerActivity() == this) {
            // Checking the owner keeps a screen that is being destroyed from closing a dialog that
            // a newer activity has since put into the shared static field.
            dismissProgress();
        }
    }

    /**
     * Recuperando o objecto app do sistema
     *
     * @return Objecto aplicação
     */
    public MBApplication getApp() {
        return (MBApplication) getApplication();
    }

    /**
     * Usado para non static functions acessarem o static dialog
     *
     * @return Boolean
     */
    public static boolean isProgressShowing() {
        // Reads the shared static field, so it reports a dialog shown by any activity, not only
        // this one.
        if (progressDialog != null && progressDialog.isShowing()) {
            return true;
        }
        return false;
    }

    /**
     * Destorí progresso de ser desplegado
     */
    public static void dismissProgress() {
        // With no dialog this does nothing. The field is cleared only after dismiss returns
        // normally. If dismiss throws, the error is logged and the reference is kept.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                MBApplication.logInfo("[MBActivity.toggleProgressOff] Dialog Error: " + e.getMessage());
            }
        }
    }

    /**
     * Mostrando o dialog de progresso
     *
     * @param message Mensaje desplegado
     * @param views   Tokens das views cujo teclado é ocultado antes de mostrar
     */
    protected void showProgress(String message, IBinder... views) {
        // Esconde o teclado
        for (IBinder view : views) {
            // Each token is a window token, for example from getApplicationWindowToken. Passing no
            // tokens skips this step.
            hideKeyboard(view);
        }

        // Fecha o progresso anterior
        dismissProgress();

        // Se encarga de que no sea cancelable
        progressDialog = new ProgressDialog(context);
        // Recording the owner is what lets onDestroy decide whether this screen may dismiss the
        // shared dialog.
        progressDialog.setOwnerActivity(this);
        progressDialog.setMessage(message);
        // Not cancelable, so the back key cannot close it. The caller must end it with
        // dismissProgress or by showing another progress dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Ocultando o teclado activo
     *
     * @param view Token da janela que tiene foco
     */
    protected void hideKeyboard(IBinder view) {
        // Flag 0 asks the input method to hide without extra conditions. A token from a window
        // without keyboard focus simply has no effect.
        InputMethodManager imm = (InputMethodManager)   getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view, 0);
    }

    /**
     * Maps the listed lowercase and uppercase accented Latin vowels, and lowercase ç, to plain
     * letters, and deletes every period. For example "R. São João" becomes "R Sao Joao".
     * Characters not listed, such as uppercase Ç, pass through unchanged. A null text throws
     * NullPointerException.
     */
    protected String removeAccents(String text) {

        return new String(text)
                .replaceAll("[èéêë]", "e")
                .replaceAll("[ûùú]", "u")
                .replaceAll("[ïîí]", "i")
                .replaceAll("[àâáã]", "a")
                .replaceAll("[ôóõ]", "o")
                .replaceAll("ç", "c")
                .replaceAll("[ÈÉÊË]", "E")
                .replaceAll("[ÛÙÚ]", "U")
                .replaceAll("[ÏÎÍ]", "I")
                .replaceAll("[ÀÂÁÃ]", "A")
                .replaceAll("[ÔÓÕ]", "O")
                .replaceAll("\\.", "");
    }

    /**
     * Recuperando o objecto sessão do sistema
     *
     * @return Objecto sessão
     */
    protected RideRequest getSession() {
        // Returns the request-state object held by the application, so changes made by one
        // activity are visible to the others.
        return getApp().getAppState();
    }

    // Recuperando o objecto viaje do sistem
    protected Booking getRide() {

        // The current trip is kept in the application object, not in the activity, so it outlives
        // screen changes.
        return getApp().getTripState();
    }

    protected void setRide(Booking trip) {
        getApp().setTripState(trip);
    }

    /**
     * Recupera el equivalente a 1 dp expresado en pixeles del dispositivo
     *
     * @param dp Valor en dp
     * @return Valor equivalente en pixeles expresado en int
     */
    protected Integer dpToPx(Integer dp) {
        // Converts using the display density and truncates toward zero. For example, 15 dp at
        // density 1.5 gives 22.5, returned as 22. At density 2.0 it gives 30.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Recupera el equivalente a 1 px expresado en pixeles del dispositivo
     *
     * @param px Valor en px
     * @return Valor equivalente en pixeles expresado en int
     */
    protected Integer toPx(Integer px) {
        // With COMPLEX_UNIT_PX the conversion is the identity, so the same value comes back
        // unchanged.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, px, getResources().getDisplayMetrics());
    }

    /**
     * Desplegar un dialogo de llamada a Cooperativa o Taxista
     */
    protected void showContactDialog() {
        // Read once when the dialog is built, so both button handlers dial numbers from this trip
        // snapshot.
        final Booking trip = getRide();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(buildMessageView(getString(R.string.dialog_contact)))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.dialog_call_coop), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call. A "0" is put before the stored vehicle phone.
                        Uri uri = Uri.parse("tel:0" + trip.getVehicle().getPhone());
                        Intent i = new Intent(Intent.ACTION_DIAL, uri);
                        startActivity(i);
                        dialog.cancel();
                    }
                });

        // The driver button is added only when the trip has a driver. Otherwise the dialog offers
        // only the cooperative call, and it can be closed with back because it is cancelable.
        if (trip.getDriver() != null) {
            builder.setPositiveButton(getString(R.string.dialog_call_driver), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Uri uri = Uri.parse("tel:0" + trip.getDriver().getPhone());
                    Intent i = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(i);
                    dialog.cancel();
                }
            });
        }
        builder.create().show();
    }

    /**
     * Single-button information dialog. It is not cancelable, so OK is the only way out.
     */
    protected void showMessage(String message) {
        AlertDialog.Builder builder = createDialogBuilder(message);
        builder.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );

        builder.create().show();
    }

    /**
     * Like showMessage, but the caller's listener runs on OK. AlertDialog dismisses itself after a
     * button click, so the listener need not close it.
     */
    protected void showOkDialog(String message, DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = createDialogBuilder(message);
        builder.setPositiveButton(getString(R.string.dialog_ok), onOk);

        builder.create().show();
    }

    /**
     * Cancel only closes the dialog. Only OK runs the caller's listener.
     */
    protected void showOkCancelDialog(String message, DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = createDialogBuilder(message);
        builder.setPositiveButton(getString(R.string.dialog_ok), onOk)
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * Same shape as showOkCancelDialog, with yes/no labels. No only closes the dialog.
     */
    protected void showYesNoDialog(String message, DialogInterface.OnClickListener onYes) {
        AlertDialog.Builder builder = createDialogBuilder(message);
        builder.setPositiveButton(getString(R.string.dialog_yes), onYes)
                .setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        builder.create().show();
    }

    /**
     * The taxi button is the negative button and runs onOk. The van button is the positive button
     * and runs onCancel. Because the dialog is not cancelable, one of the two listeners always
     * runs.
     */
    protected void showTripOptionsDialog(List<Credentials> vans, DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(buildTripListView(vans));

        builder.setCancelable(false)
                .setNegativeButton(getString(R.string.dialog_taxi_option), onOk)
                .setPositiveButton(getString(R.string.dialog_van_option), onCancel);

        builder.create().show();
    }

    /**
     * Shared by the message-style dialogs. It builds the centered text body and makes the dialog
     * non-cancelable, so back key and outside taps do nothing.
     */
    private AlertDialog.Builder createDialogBuilder(String message) {
        AlertDialog.Builder result = new AlertDialog.Builder(context);
        result.setView(buildMessageView(message))
                .setCancelable(false);
        return result;
    }

    /**
     * For each entry in the list it adds an origin label, a line built from getEmail and
     * getUsername, a destination label, a line built from getToken and getPassword, and a 1 dp
     * divider. It then appends the explanatory footer text. An empty list yields only the footer.
     */
    private View buildTripListView(List<Credentials> vans) {

        int textColor = getResources().getColor(R.color.mb_text_primary);

        LinearLayout.LayoutParams paramsForExpand = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        int defaultMargin = dpToPx(15);
        LinearLayout vg = new LinearLayout(context);
        vg.setOrientation(LinearLayout.VERTICAL);
        vg.setLayoutParams(paramsForExpand);
        vg.setPadding(defaultMargin, 0, defaultMargin, defaultMargin);

        for (Credentials van : vans) {

            TextView label;
            label = new TextView(context);
            label.setTextColor(textColor);
            label.setText(getString(R.string.title_origin));
            label.setLayoutParams(paramsForExpand);
            vg.addView(label);

            TextView value;
            value = new TextView(context);
            value.setTextColor(textColor);
            value.setText(String.format("%s - %s", van.getEmail(), van.getUsername()));
            value.setLayoutParams(paramsForExpand);
            vg.addView(value);

            TextView label2;
            label2 = new TextView(context);
            label2.setTextColor(textColor);
            label2.setText(getString(R.string.title_destination));
            label2.setLayoutParams(paramsForExpand);
            vg.addView(label2);

            TextView value2;
            value2 = new TextView(context);
            value2.setTextColor(textColor);
            value2.setText(String.format("%s - %s", van.getToken(), van.getPassword()));
            value2.setLayoutParams(paramsForExpand);
            vg.addView(value2);

            // Cria un split para separar cada van
            LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dpToPx(1));
            // Gives each divider a 5 dp margin on every side, so consecutive entries are visibly
            // separated.
            splitParams.setMargins(dpToPx(5), dpToPx(5), dpToPx(5), dpToPx(5));
            View split = new LinearLayout(context);
            split.setBackgroundColor(getResources().getColor(R.color.mb_text_primary));
            split.setLayoutParams(splitParams);
            vg.addView(split);
        }

        int smallText = dpToPx(12);
        int verticalMargin = dpToPx(15);

        TextView text = new TextView(context);
        // The size is passed as pixels already converted from 12 dp, so this text does not follow
        // the user's font-scale setting.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallText);
        text.setTextColor(getResources().getColor(R.color.mb_text_primary));
        text.setText(getString(R.string.dialog_vans));

        LinearLayout.LayoutParams xactParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // paramsForExpand has zero margins, so only the 15 dp top margin actually applies here.
        xactParams.setMargins(paramsForExpand.leftMargin, verticalMargin, paramsForExpand.rightMargin, paramsForExpand.bottomMargin);
        text.setLayoutParams(xactParams);
        vg.addView(text);

        return vg;
    }

    /**
     * Returns true only when both location permissions are already granted. Otherwise it returns
     * false at once, and the request happens later, after the user taps OK on the rationale
     * dialog, so the caller must retry after the permission result.
     */
    protected Boolean ensureLocationPermission(final Activity owner) {
        Boolean result = false;
        int permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
        // granted. For example, granted coarse plus denied fine gives 0 + -1 = -1.
        permissionCheck += ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck == 0)
            result = true;
        else {
            showOkDialog(getString(R.string.error_permission_rationale), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestLocationPermission(owner);
                }
            });
        }

        return result;
    }

    protected void requestLocationPermission(Activity activity) {
        // Asks for both location permissions in one system prompt. The result arrives in owner's
        // onRequestPermissionsResult with request code 1.
        ActivityCompat.requestPermissions(activity,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    /**
     * Cria a vista com a mensagem centralizada do dialog
     */
    private View buildMessageView(String message) {

        // Builds the single centered text used as the body of the message-style dialogs. The text
        // set from the session is replaced by message a few lines below, so the dialog shows
        // message.
        TextView messageText = new TextView(context);
        messageText.setText(getSession().getObservation());

        LinearLayout.LayoutParams paramsForExpand = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        int defaultMargin = dpToPx(25);

        messageText.setText(message);
        messageText.setLayoutParams(paramsForExpand);
        // Text size in sp, so unlike the footer in buildTripListView this scales with the user's
        // font setting.
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout vg = new LinearLayout(context);
        vg.setPadding(defaultMargin, defaultMargin, defaultMargin, 0);
        vg.setLayoutParams(paramsForExpand);
        vg.addView(messageText);
        return vg;

    }

    /**
     * Shows the finished-ride summary with a star rating and a comment field. The OK button sends
     * the rating and the Cancel button runs onCancel.
     */
    protected void showRideFinishedDialog(final RideSummary ride, final DialogInterface.OnClickListener onRated, final DialogInterface.OnClickListener onCancel) {
        // Skip if the dialog is already displaying
        if (ratingDialog != null && ratingDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Formats the value as Brazilian currency. For example, 12.5 is shown as R$ 12,50.
        NumberFormat f = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

        LinearLayout.LayoutParams paramsForExpand = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        int defaultMargin = dpToPx(10);

        TextView text = new TextView(context);
        // The dialog_finished_ride string must hold two %s placeholders, filled with the ride
        // number and the formatted total, in that order.
        text.setText(String.format(getString(R.string.dialog_finished_ride), ride.getNumber().toString(), f.format(ride.getTotalValue())));
        text.setPadding(defaultMargin, defaultMargin, defaultMargin, 0);
        text.setLayoutParams(paramsForExpand);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38);

        TextView textRate = new TextView(context);
        textRate.setText(getString(R.string.dialog_rate_ride));
        textRate.setPadding(defaultMargin, 0, defaultMargin, defaultMargin);
        textRate.setLayoutParams(paramsForExpand);
        textRate.setGravity(Gravity.CENTER_HORIZONTAL);

        final EditText editRate = new EditText(context);
        editRate.setSingleLine();
        editRate.setLayoutParams(paramsForExpand);
        editRate.setText(ride.getRatingComment());
        editRate.setHint(getString(R.string.hint_rate_ride));
        editRate.setSelectAllOnFocus(true);


        LinearLayout vg = new LinearLayout(context);
        vg.setOrientation(LinearLayout.VERTICAL);
        vg.setGravity(Gravity.CENTER);
        vg.setPadding(defaultMargin, defaultMargin, defaultMargin, defaultMargin);
        vg.setLayoutParams(paramsForExpand);

        final RatingBar ratingBar = new RatingBar(context);
        // Five stars with step size 1 keeps the value whole, so the cast to int in the OK handler
        // loses nothing.
        ratingBar.setMax(5);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        ratingBar.setRating(ride.getRating());
        ratingBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        vg.addView(text);
        vg.addView(textRate);
        vg.addView(ratingBar);
        vg.addView(editRate);

        builder.setView(vg);


        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Hides the keyboard opened by the comment field before the banner
                                // appears.
                                hideKeyboard(editRate.getApplicationWindowToken());

                                showDismissibleNotification(getString(R.string.progress_rating));
                                // Writes the rating and comment into the ride object before
                                // sending it, so the RideSummary passed in is changed even if the
                                // request fails.
                                ride.setRating((int) ratingBar.getRating());
                                ride.setRatingComment(editRate.getText().toString());
                                new TripApi().rateTrip(context, ride, new ResultCallback<Boolean>() {
                                    @Override
                                    public void onResult(Boolean result) {
                                        // Runs after the rating request completes, whatever the
                                        // result. onRated is called in both cases, and result only
                                        // chooses the success or error banner text.
                                        onRated.onClick(dialog, id);
                                        showDismissibleNotification(getString(result ? R.string.status_ride_rated : R.string.error_rating_ride));
                                        dialog.cancel();
                                    }
                                });


                            }
                        }
                )
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs the caller's cancel handler first, then closes the dialog. No
                        // rating is sent.
                        onCancel.onClick(dialog, id);
                        dialog.cancel();
                    }
                });

        // Kept in the field so the guard at the top can see whether this dialog is still showing.
        ratingDialog = builder.create();
        ratingDialog.show();
    }

    /**
     * Builds the account header, showing the logged user's name in upper case, email and photo,
     * and then the drawer that uses it. Calling it again replaces both fields, which is how
     * onActivityResult refreshes the photo.
     */
    protected void setupDrawer(Bitmap photo) {
        Typeface typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

        drawerHeader = new AccountHeaderBuilder()
                .withActivity(this)
                .withHeaderBackground(R.drawable.md_background_top)
                .withTypeface(typeface)
                .addProfiles(new IProfile[]{
                        new ProfileDrawerItem()
                                .withName(getApp().getLoggedUser(context).getName().toUpperCase())
                                .withEmail(getApp().getLoggedUser(context).getEmail())
                                .withIcon(photo)
                })
                .withOnAccountHeaderProfileImageListener(new AccountHeader.OnAccountHeaderProfileImageListener() {
                    @Override
                    public boolean onProfileImageClick(View view, IProfile profile, boolean b) {
                        // Returning true marks the photo tap as handled, so tapping the picture
                        // does nothing else. A long click returns false and is left to the
                        // library's default handling.
                        return true;
                    }

                    @Override
                    public boolean onProfileImageLongClick(View view, IProfile profile, boolean b) {
                        return false;
                    }
                })
                .withTranslucentStatusBar(true)
                .build();

        // Setup the drawer
        drawer = new DrawerBuilder()
                .withActivity(this)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(getString(R.string.menu_call_taxi)).withIcon(GoogleMaterial.Icon.gmd_local_taxi).withTypeface(typeface),
                        new SecondaryDrawerItem().withName(getString(R.string.menu_history))
                                .withIcon(GoogleMaterial.Icon.gmd_history)
                                .withTypeface(typeface),
                        new SecondaryDrawerItem().withName(getString(R.string.menu_synchronize))
                                .withIcon(GoogleMaterial.Icon.gmd_swap_vert)
                                .withTypeface(typeface),
                        new SecondaryDrawerItem().withName(getString(R.string.menu_coops))
                                .withIcon(GoogleMaterial.Icon.gmd_format_list_bulleted)
                                .withTypeface(typeface),
                        new SecondaryDrawerItem().withName(getString(R.string.menu_title_about_us))
                                .withIcon(GoogleMaterial.Icon.gmd_check)
                                .withTypeface(typeface),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(getString(R.string.menu_exit))
                                .withIcon(GoogleMaterial.Icon.gmd_power_settings_new)
                                .withTypeface(typeface)
                )
                .withTranslucentStatusBar(false)
                .withAccountHeader(drawerHeader)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int i, IDrawerItem drawerItem) {
                        // Positions follow the order of the items added above: 1 call taxi, 2
                        // history, 3 synchronize, 4 coops, 5 about, 6 the divider, 7 exit. Each
                        // opens the matching screen or action.
                        if (i == 1) {
                            openRequest();
                        } else if (i == 2) {
                            openHistory();
                        } else if (i == 3) {
                            synchronizeData();
                        } else if (i == 4) {
                            openCoops();
                        } else if (i == 5) {
                            openAtestar();
                        } else if (i == 6) {
                            openAtestar();
                        } else if (i == 7) {
                            logout();
                        }
                        // Returning false leaves closing the drawer after a click to the library.
                        return false;
                    }
                })
                .build();
    }

    /**
     * Asks for confirmation, and only on yes logs out. It runs the callback, starts unregistering
     * both notification hubs, clears stored app data, signs out through AuthManager, and returns
     * to the login screen. On no, nothing changes.
     */
    protected void logoutWithCallback(final ResultCallback<Void> callback) {
        showYesNoDialog(getString(R.string.dialog_exit_confirmation),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        if (callback != null)
                            callback.onResult(null);

                        // Both hub objects are built from settings read now, before clearAll below
                        // wipes stored data.
                        final com.microsoft.windowsazure.messaging.NotificationHub hub = new com.microsoft.windowsazure.messaging.NotificationHub(
                                MBApplication.getInstance().getMsHub(context),
                                MBApplication.getInstance().getHubConnectionString(context),
                                context);
                        final com.microsoft.windowsazure.messaging.NotificationHub taxiHub = new com.microsoft.windowsazure.messaging.NotificationHub(
                                MBApplication.getInstance().getMsHubTaxiPosition(context),
                                MBApplication.getInstance().getHubTaxiPositionConnectionString(context),
                                context);

                        // Runs the two hub calls off the main thread. Any exception is only
                        // logged, so logout continues whether or not unregistering succeeds.
                        class RegisterClient extends AsyncTask<String, String, Void> {

                            @Override
                            protected Void doInBackground(String... params) {
                                try {
                                    String registrationID = params[0];
                                    hub.a(registrationID);
                                    // params[1] must be the taxi-position registration id,
                                    // matching the argument order in the execute call below.
                                    taxiHub.a(params[1]);
                                    MBApplication.logInfo("[LoginService.doLogout] Unregistered from Azure push notifications");
                                } catch (Exception ex) {
                                    MBApplication.logInfo("[LoginService.doLogout] Error at unregister from Azure push notifications");
                                }
                                return null;
                            }

                        }

                        RegisterClient registerClient = new RegisterClient();
                        // The registration ids are read here, on the main thread, before clearAll
                        // runs on the next line, so the background task receives the values that
                        // existed before logout.
                        registerClient.execute(MBApplication.getInstance().getPushRegistrationId(context), MBApplication.getInstance().getPushTaxiPositionRegistrationId(context));

                        MBApplication.getInstance().clearAll(context);

                        new AuthManager().logout(context);
                        drawer = null;
                        drawerHeader = null;
                        // Finishes this screen before starting login. FLAG_ACTIVITY_CLEAR_TOP
                        // removes activities above an existing login instance in the task.
                        finish();

                        Intent i = new Intent(context, LoginActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                });
    }

    /**
     * Opens the screen used by both the about item and position 6 of the drawer.
     */
    protected void openAtestar() {
        startActivity(new Intent(this, AtestarActivity.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Canceled results are dropped entirely. They do not even reach super.onActivityResult.
        if (resultCode != RESULT_CANCELED) {

            // Get image result from Photo app
            if (requestCode == 1) {

                // Update image in menu
                String path = getRealPathFromUri(data.getData());
                // Request code 1 is treated as a photo pick. The drawer is closed, rebuilt with
                // the scaled photo as the header icon, and reopened, so drawer must already have
                // been set up by setupDrawer.
                drawer.closeDrawer();

                setupDrawer(decodeScaledBitmap(path));
                drawer.openDrawer();
            } else {

                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Looks up the DATA column of the media row behind the Uri and returns its file path. It
     * returns null when the query gives no cursor.
     */
    public String getRealPathFromUri(Uri contentUri) {

        String result = null;
        // Can be null when coming from Photo app
        String[] proj = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        }

        return result;
    }


    protected void openRequest() {

        final Intent intent = new Intent(context, RequestActivity.class);
        startActivity(intent);
    }

    protected void openHistory() {

        final Intent intent = new Intent(context, HistoryActivity.class);
        startActivity(intent);
    }

    /**
     * Only shows the synchronizing banner and hides it again after 1.5 seconds. No data request is
     * made in this method.
     */
    protected void synchronizeData() {
        showDismissibleNotification(getString(R.string.progress_synchronizing_data));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideNotification();
            }
        }, 1500L);
    }

    protected void openCoops() {

        final Intent intent = new Intent(context, CoopsActivity.class);
        startActivity(intent);
    }

    /**
     * Same as logoutWithCallback, with no callback to run before the logout steps.
     */
    protected void logout() {

        logoutWithCallback(null);
    }


    // Decode an image file scaled down by a power of two
    public Bitmap decodeScaledBitmap(String photoPath) {
        // Stays null when decoding throws, or when BitmapFactory cannot decode the file.
        Bitmap bm = null;

        try {

            // Target edge in pixels. The loop keeps halving while both edges would stay at or
            // above 70.
            int REQUIRED_SIZE = 70;

            //decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only decode reads width and height without allocating pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, o);

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // For example, a 1000x800 photo passes at scale 1 (500x400), 2 (250x200) and 4
            // (125x100). At scale 8, 1000/8/2 = 62 is below 70, so the loop stops with scale 8 and
            // the image decodes to about 125x100. Dimensions under 140 stop it at once with scale
            // 1.
            while (true) {
                if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            bm = BitmapFactory.decodeFile(photoPath, o2);

        } catch (Throwable e) {
            // Catching Throwable also catches OutOfMemoryError from a large image, so the caller
            // gets null instead of a crash.
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * Puts a RippleDrawable background into the pressed and enabled state, then clears the state
     * after 200 ms, so the ripple plays without a real touch. Below Lollipop, or with any other
     * background, it does nothing.
     */
    protected void flashRipple(View view) {
        // Emulate a short press on the view's ripple background
        Drawable old = view.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && old instanceof RippleDrawable) {
            final RippleDrawable ripple = (RippleDrawable) old;
            ripple.setState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled});
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    ripple.setState(new int[]{});
                }
            }, 200L);
        }
    }

    /**
     * Registered only between onResume and onPause. Every connectivity broadcast, whatever its
     * extras, goes to onConnectivityChanged.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }
    };

    /**
     * Shows the banner with a close button that only hides it.
     */
    protected void showDismissibleNotification(String message) {
        showNotification(message, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideNotification();
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    protected void showNotification(String message, final View.OnClickListener listener) {
        // The banner views live in the subclass layout. Screens whose layout lacks
        // notification_container skip the whole banner silently.
        View notificationContainer = findViewById(R.id.notification_container);

        if (notificationContainer != null) {
            notificationContainer.setVisibility(View.VISIBLE);
            notificationContainer.bringToFront();
            ((TextView) findViewById(R.id.notification)).setText(message);
            ((TextView) findViewById(R.id.close_notification)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The caller's listener runs first, then the banner is hidden, so the close
                    // button always hides it whatever the listener does.
                    listener.onClick(v);
                    hideNotification();
                }
            });
        }
    }

    /**
     * Safe to call when no banner is showing or the layout has no banner container.
     */
    @SuppressWarnings("ConstantConditions")
    protected void hideNotification() {
        View notificationContainer = findViewById(R.id.notification_container);
        if (notificationContainer != null)
            notificationContainer.setVisibility(View.GONE);
    }

    protected void onConnectivityChanged() {
        // Shows the network error banner while offline, and hides any banner once a connection
        // returns. Any other banner message showing at that moment is hidden too.
        if (!isNetworkAvailable())
            showDismissibleNotification(getString(R.string.error_network));
        else
            hideNotification();
    }

    /**
     * Returns false when there is no active network, or when it is not connected. Otherwise it
     * returns whether that network reports itself available.
     */
    private boolean isNetworkAvailable() {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo == null)
            return false;

        if (!activeNetworkInfo.isConnected())
            return false;

        return activeNetworkInfo.isAvailable();
    }

    /**
     * Returns the location stored on the logged user object, not a fresh reading from a location
     * provider.
     */
    protected Location getLocation() {
        return getApp().getLoggedUser(context).getLocation();
    }
}
