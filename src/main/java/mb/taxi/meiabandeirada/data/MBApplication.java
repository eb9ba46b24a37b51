/*
 * Holds the app-wide state of a taxi booking client: the ride request being composed, the current
 * booking, cached lists, and settings kept in the private "MyPrefsFile" preferences. onCreate
 * initializes Mapbox and publishes the instance through getInstance(), which setTripState relies
 * on. At login, saveCredentials derives the web service URL and push hub settings from the user
 * name; the getters read them back, and clearAll wipes them along with every other preference.
 * Push payloads arrive as JSON in an intent extra and are matched against the stored request id,
 * the booking's service order, or a ride the user cancelled. Last known device location and one
 * lazily built Volley queue and image loader are provided too.
 */
package mb.taxi.meiabandeirada.data;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mapbox.mapboxsdk.Mapbox;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.model.Booking;
import mb.taxi.meiabandeirada.model.Location2;
import mb.taxi.meiabandeirada.model.Ride;
import mb.taxi.meiabandeirada.model.RideRequest;
import mb.taxi.meiabandeirada.model.RideSummary;
import mb.taxi.meiabandeirada.model.UserProfile;
import mb.taxi.meiabandeirada.model.Vehicle;
import mb.taxi.meiabandeirada.service.AuthManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MBApplication extends Application {
    /**
     * The ride request being composed. resetState restores its defaults in place, while clearAll
     * replaces the object.
     */
    private RideRequest appState;
    /**
     * The current booking. setTripState carries its vehicle and driver over into each replacement.
     */
    private Booking tripState;
    private AuthManager loginStore;

    /**
     * These caches stay null until a setter runs, and clearAll sets them back to null, so callers
     * must treat null as not yet loaded.
     */
    private List<Location2> recentPlaces;
    private List<Vehicle> cooperatives;
    private List<RideSummary> rideHistory;
    private List<Ride> offers;

    /**
     * Set only in onCreate, so getInstance() returns null before the application object has been
     * created.
     */
    private static MBApplication instance = null;
    public static String senderId = "YOUR_SENDER_ID";

    /**
     * Created lazily by getVolleyQueue and shared with the image loader built in getImageLoader.
     */
    private RequestQueue volleyQueue;
    private ImageLoader imageLoader;

    public MBApplication()
    {
        super();

        this.appState = new RideRequest();
        this.tripState = new Booking();
        this.loginStore = new AuthManager();
        this.recentPlaces = null;
        this.cooperatives = null;
        this.rideHistory = null;
        // Starts at 0 so isCancelledByUser can call equals on it before any cancellation is
        // recorded.
        this.cancelledRequestId = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.logInfo("[MBApplication.onCreate] Initializing Mapbox.");
        // Mapbox is set up with the token from resources before the instance is published.
        Mapbox.getInstance(this, this.getString(R.string.accessToken));

        instance = this;
    }

    public static MBApplication getInstance() {

        return instance;
    }

    /**
     * Returns the MD5 digest of the input's default-charset bytes as 32 lowercase hex characters,
     * two per digest byte, or null if the algorithm is unavailable. For example, the byte 0x0A
     * becomes 0x10A, whose hex "10a" is cut to "0a".
     */
    public static String md5(String input) {
        String output = null;
        StringBuffer hexString = new StringBuffer();
        MessageDigest mdEnc;

        try {
            mdEnc = MessageDigest.getInstance("MD5");
            byte[] array = mdEnc.digest(input.getBytes());
            for (int i = 0; i < array.length; ++i) {
                // "| 0x100" keeps the leading zero of each two-digit hex byte
                hexString.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            output = hexString.toString();
        } catch (NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }

        return output;
    }

    public List<Location2> getRecentPlaces()
    {
        return this.recentPlaces;
    }

    public void setRecentPlaces(List<Location2> value)
    {

        // A null argument is stored as an empty list, so after any call the getter returns
        // non-null; before the first call, or after clearAll, it returns null.
        this.recentPlaces = (value != null ? value : new ArrayList<Location2>());
    }

    //region Login state

    public void saveCredentials(Context context, SavedCredential value) {
        // The user name only selects the environment, and the username and password themselves are
        // not written here. value and its user name must be non-null, because the resolvers call
        // contains on the name.
        String username = value.getUsername();
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("wsUrl", resolveWsUrl(username));
        editor.putString("msHub", "mbpushnotifications");
        editor.putString("msHubTaxiPosition", "mbpushposicaotaxi");
        editor.putString("hubConnectionString", resolveHubConnectionString(username));
        editor.putString("hubTaxiPositionConnectionString", resolveHubTaxiPositionConnectionString(username));
        // apply makes the values visible at once to later reads of these preferences and writes
        // them to disk in the background.
        editor.apply();
    }

    /**
     * number is unboxed by putInt and must not be null. A null date leaves any earlier login date
     * in place.
     */
    public void saveLoginState(Context context, Integer number, GregorianCalendar date) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("qtdRequests");
        editor.putInt("qtdRequests", number);

        if (date != null) {
            editor.remove("loginDate");
            editor.putLong("loginDate", date.getTimeInMillis());
        }

        editor.apply();
    }

    public RideRequest getAppState() {
        return appState;
    }

    /**
     * Returns 0 when no count was saved, and the same default applies to getLoginDate, for example
     * after clearAll.
     */
    public Integer getRequestCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getInt("qtdRequests", 0);
    }

    public Long getLoginDate(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getLong("loginDate", 0);
    }

    /**
     * 0 means no request is in progress: hasCurrentRequest tests for it and resetState writes it.
     */
    public Integer getCurrentRequestId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getInt("currentRequestId", 0);
    }

    public void setCurrentRequestId(Context context, Integer value) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("currentRequestId");
        editor.putInt("currentRequestId", value);
        editor.apply();
    }

    /**
     * True only when both push registration ids are non-empty; each defaults to an empty string
     * when never saved or after clearAll.
     */
    public Boolean isRegistered(Context context) {
        String pushId = getPushRegistrationId(context);
        String taxiPushId = getPushTaxiPositionRegistrationId(context);
        return !pushId.equals("") && !taxiPushId.equals("");
    }

    public String getPushRegistrationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getString("pushRegistrationId", "");
    }

    public void setPushRegistrationId(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("pushRegistrationId");
        editor.putString("pushRegistrationId", value);
        editor.apply();
    }

    public String getFcmToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getString("FCMToken", "");
    }

    public void setFcmToken(Context context, String value) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        preferences.edit().putString("FCMToken", value).apply();
    }

    public String getPushTaxiPositionRegistrationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getString("pushTaxiPositionRegistrationId", "");
    }
    //endregion

    public void saveUserLocation(Context context, JSONObject value) throws JSONException {
        // A null object writes nothing. Otherwise the stored text is UF, a hyphen, then Nome, so
        // UF "SP" and Nome "Campinas" give "SP-Campinas". A missing key throws before apply, which
        // keeps the old value.
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (value != null) {
            editor.remove("userLocation");
            editor.putString("userLocation", value.getString("UF") + "-" + value.getString("Nome"));
            editor.apply();
        }
    }

    public String getUserLocation(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // Returns null rather than an empty string when no location was saved.
        return preferences.getString("userLocation", null);
    }

    public boolean isUserLogged(Context context) {
        return this.loginStore.isLoggedIn(context);
    }

    public List<Vehicle> getCooperatives() {
        return this.cooperatives;
    }

    public void setCooperatives(List<Vehicle> value) {
        this.logInfo("[MBApplication.setCoops] Cooperative list loaded.");
        this.cooperatives = value;
    }

    public List<RideSummary> getRideHistory()
    {
        return this.rideHistory;
    }

    public void setRideHistory(List<RideSummary> value)
    {
        this.rideHistory = value;
    }

    /**
     * Restores the defaults in place: no origin or destination, not scheduled, one passenger,
     * shared, the current time in the pt-BR locale, empty project and cause lists, an empty
     * observation and zero route duration. Unlike clearAll, it keeps the cached lists and every
     * preference except the current request id. Callers that hold the RideRequest keep the same
     * object.
     */
    public void resetState(Context context)
    {
        this.setCurrentRequestId(context, 0);
        // The booking is replaced outright, while the request object is reset field by field.
        this.tripState = new Booking();
        this.appState.setOrigin(null);
        this.appState.setDestination(null);
        this.appState.setScheduled(false);
        this.appState.setPassengers(1);
        this.appState.setShared(true);
        this.appState.setDate(new GregorianCalendar(new Locale("pt", "BR")));
        this.appState.setProjects(new ArrayList());
        this.appState.setCauses(new ArrayList());
        this.appState.setObservation("");
        this.appState.setRouteDuration(0);
    }

    //region User authentication state

    public UserProfile getLoggedUser(Context context)
    {
        return this.loginStore.getUser(context);
    }
    //endregion

    //region Web service and hub settings

    // The environment is chosen by a marker contained in the user name
    public static String resolveWsUrl(String value) {
        String ret = "https://ws.backend.example";

        // The checks run in order, so a name containing both markers gets the dv-mb URL. For
        // example, "user.qa-mb" gives the QA URL, and a name with neither marker gets the default.
        if (value.contains("dv-mb")) {
            ret = "https://ws-staging.backend.example";
        } else if (value.contains("qa-mb")) {
            ret = "https://qa-ws.backend.example";
        }

        // A replacement web service on this machine, for runs and tests
        return System.getProperty("mb.wsUrl", ret);
    }

    /**
     * Uses the same marker order as resolveWsUrl but has no system property override. A null value
     * throws on contains.
     */
    public static String resolveHubConnectionString(String value) {
        String ret = "Endpoint=sb://push-ns.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<HUB_SHARED_ACCESS_KEY>";

        if (value.contains("dv-mb")) {
            ret = "Endpoint=sb://push-ns-dev.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<HUB_SHARED_ACCESS_KEY_DEV>";
        }
        else if (value.contains("qa-mb"))
        {
            ret = "Endpoint=sb://push-ns-qa.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<HUB_SHARED_ACCESS_KEY_QA>";
        }

        return ret;
    }

    /**
     * Follows the same marker rules for the taxi position hub.
     */
    public static String resolveHubTaxiPositionConnectionString(String value) {
        String ret = "Endpoint=sb://push-ns.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<TAXI_POSITION_HUB_SHARED_ACCESS_KEY>";

        if (value.contains("dv-mb")) {
            ret = "Endpoint=sb://push-ns-dev.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<TAXI_POSITION_HUB_SHARED_ACCESS_KEY_DEV>";
        }
        else if (value.contains("qa-mb"))
        {
            ret = "Endpoint=sb://push-ns-qa.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<TAXI_POSITION_HUB_SHARED_ACCESS_KEY_QA>";
        }

        return ret;
    }

    /**
     * Each of these getters returns an empty string until saveCredentials has run, and again after
     * clearAll.
     */
    public String getWsUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getString("wsUrl", "");
    }

    public String getMsHub(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getString("msHub", "");
    }

    public String getHubConnectionString(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getString("hubConnectionString", "");
    }

    public String getMsHubTaxiPosition(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getString("msHubTaxiPosition", "");
    }

    public String getHubTaxiPositionConnectionString(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        return preferences.getString("hubTaxiPositionConnectionString", "");
    }
    //endregion

    public void clearAll(Context context)
    {
        // Clearing removes every key in the file: service settings, push ids, FCM token, request
        // count, login date and current request id.
        context.getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit().clear().apply();
        // In-memory state gets fresh objects and the caches are nulled, while the login store,
        // Volley queue and image loader are kept.
        this.appState = new RideRequest();
        this.tripState = new Booking();
        this.recentPlaces = null;
        this.cooperatives = null;
        this.rideHistory = null;
        this.cancelledRequestId = 0;

        NotificationManager manager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        // Id 1 is the id showNotification posts under, so this call dismisses that notification.
        manager.cancel(1);
    }

    public String getAppVersion(Context context)
    {
        // Falls back to "0.0" when the package lookup fails.
        String ret = "0.0";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            ret = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }

        return ret;
    }

    //region Trip state

    public Boolean hasCurrentRequest(Context context) {
        Boolean ret = false;

        if (this.getCurrentRequestId(context) != 0)
        {
            ret = true;
        }

        return ret;
    }

    public Booking getTripState() {
        return this.tripState;
    }

    /**
     * A non-null value receives the vehicle and driver of the trip state held by the singleton
     * before it replaces that state, which relies on onCreate having run. A null value skips the
     * copy and is stored as is.
     */
    public void setTripState(Booking value) {
        // The new state keeps the vehicle and driver of the current one
        if (value != null) {
            MBApplication state = MBApplication.getInstance();
            value.setVehicle(state.getTripState().getVehicle());
            value.setDriver(state.getTripState().getDriver());
        }

        this.tripState = value;
    }

    /**
     * True only when a request is in progress and the payload's CoCorrida equals the current
     * booking's service order id. A missing extra, bad JSON, a missing key or a missing service
     * order is caught and yields false.
     */
    public Boolean isCurrentRide(Context context, Intent intent)
    {
        Boolean ret = false;

        if (this.hasCurrentRequest(context))
        {
            try {
                JSONObject payload = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload"));
                Integer coCorrida = payload.getInt("CoCorrida");
                ret = this.getTripState().getServiceOrder().getId().equals(coCorrida);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Works like isCurrentRide, but compares CoSolicitacao with the stored current request id
     * instead of the booking.
     */
    public Boolean isCurrentSolicitation(Context context, Intent intent)
    {
        Boolean ret = false;

        if (this.hasCurrentRequest(context))
        {
            try {
                JSONObject payload = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload"));
                Integer coSolicitation = payload.getInt("CoSolicitacao");
                ret = this.getCurrentRequestId(context).equals(coSolicitation);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return ret;
    }

    public void showNotification(Context context, Intent intent, String title, String text)
    {
        // Request code 0 with FLAG_UPDATE_CURRENT means that intents differing only in extras
        // share one pending intent, whose extras are overwritten with this intent's.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notif = new NotificationCompat.Builder(context)
            .setColor(context.getResources().getColor(R.color.mb_primary))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setDefaults(Notification.DEFAULT_ALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(contentIntent)
            .build();

        // Auto-cancel removes the notification when the user taps it.
        notif.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager manager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        // Because the id is fixed at 1, each call replaces the previous notification instead of
        // adding another.
        manager.notify(1, notif);
    }
    //endregion

    //region Check solicitations

    private Integer cancelledRequestId;

    /**
     * Holds the id of a request the user cancelled, or 0 when there is none; isCancelledByUser
     * reads it and resets it.
     */
    public Integer getCancelledRequestId() {
        return this.cancelledRequestId;
    }

    public void setCancelledRequestId(Integer value) {
        this.cancelledRequestId = value;
    }

    /**
     * Compares the payload's CoSolicitacao with the cancelled id and then resets that id to 0, so
     * one recorded cancellation answers one check. After setCancelledRequestId(42), a payload with
     * 42 gives true and a second one gives false. Only JSONException is caught, and it reads as
     * false.
     */
    public Boolean isCancelledByUser(Intent intent) {
        Boolean ret = false;

        try {
            JSONObject payload = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload"));

            Integer coSolicitation = payload.getInt("CoSolicitacao");
            ret = this.getCancelledRequestId().equals(coSolicitation);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        this.setCancelledRequestId(0);
        return ret;
    }
    //endregion

    public boolean isPlayServicesAvailable() {
        // True only when the Play services check returns SUCCESS; any other status gives false.
        return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS);
    }

    public static void logInfo(String message) {
        Log.i("mb.app.general", message);
    }

    //region Obtain device location

    public Location getLastKnownLocation(Context context) {
        // Returns null without fine or coarse location permission, or when no enabled provider has
        // a cached fix.
        Location ret = null;
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        Boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if  (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
             ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location gpsLocation = null;
            Location networkLocation = null;

            if (gpsEnabled) {
                gpsLocation = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if (networkEnabled) {
                networkLocation = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // With both fixes, the one with the smaller accuracy radius wins, and a tie goes to
            // GPS. For example, GPS at 20 m and network at 15 m returns the network fix. With only
            // one fix, that fix is returned.
            if (gpsLocation != null && networkLocation != null) {
                if (gpsLocation.getAccuracy() > networkLocation.getAccuracy()) {
                    ret = networkLocation;
                }
                else {
                    ret = gpsLocation;
                }
            }
            else
            {
                if (gpsLocation != null) {
                    ret = gpsLocation;
                }
                else
                {
                    if (networkLocation != null) {
                        ret = networkLocation;
                    }
                }
            }
        }

        return ret;
    }

    //endregion

    //region Network helpers
    public RequestQueue getVolleyQueue() {

        // Built once, on first use, with the application context, so the queue is not bound to any
        // activity.
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return volleyQueue;
    }

    public ImageLoader getImageLoader() {
        // Called first so volleyQueue is set before the loader is built on it. The loader's cache
        // defaults to one eighth of the maximum heap.
        getVolleyQueue();

        if (null == imageLoader) {
            imageLoader = new ImageLoader(volleyQueue, new BitmapLruCache());
        }

        return imageLoader;
    }
    //endregion
}
