/*
 * Runs the passenger's ride-request screen, from choosing the trip to following the ride. An
 * origin comes from the fused location, a map drag, a search, recent places or an opening link,
 * and a destination from search or recent places. The screen then draws the route, shows a
 * distance-based fare estimate, and sends the request. Lookups and server calls go through
 * LocationApi, TripApi and ProfileApi callbacks, which write into the shared session and app state
 * reached through getSession() and getApp(); the views are then redrawn from that state. Once a
 * ride exists, push broadcasts received while the screen is resumed, plus reloads on focus and
 * sync, update the cooperative, driver, taxi marker and status, and open the closing or cancelling
 * dialogs. The onCreate steps that move the camera run from the setupViews callback, which fires
 * once the map is ready, and resetRequest returns everything to an empty request.
 */
package mb.taxi.meiabandeirada.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.content.res.AppCompatResources;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.data.MBApplication;
import mb.taxi.meiabandeirada.data.DirectionsResult;
import mb.taxi.meiabandeirada.model.Booking;
import mb.taxi.meiabandeirada.model.Credentials;
import mb.taxi.meiabandeirada.model.Driver;
import mb.taxi.meiabandeirada.model.Location2;
import mb.taxi.meiabandeirada.model.Passenger;
import mb.taxi.meiabandeirada.model.Place;
import mb.taxi.meiabandeirada.model.Preference;
import mb.taxi.meiabandeirada.model.RideRequest;
import mb.taxi.meiabandeirada.model.RideSummary;
import mb.taxi.meiabandeirada.model.ServiceOrder;
import mb.taxi.meiabandeirada.model.StatusCodes;
import mb.taxi.meiabandeirada.model.Vehicle;
import mb.taxi.meiabandeirada.model.Waypoint;
import mb.taxi.meiabandeirada.service.AuthManager;
import mb.taxi.meiabandeirada.service.LocationApi;
import mb.taxi.meiabandeirada.service.ProfileApi;
import mb.taxi.meiabandeirada.service.TripApi;
import mb.taxi.meiabandeirada.util.CurrencyUtils;
import mb.taxi.meiabandeirada.util.NotificationHelper;
import mb.taxi.meiabandeirada.util.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends BaseActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Marker icon size, set to 50 dp in pixels by setupViews before any marker is drawn; being
     * static, it is shared by every instance of the screen.
     */
    private static int markerSizePx;
    /**
     * Fused updates come about every 8 s, and no faster than every 2 s when fixes are available
     * sooner; both values are read once, when locationRequest below is built at class load.
     */
    private static long locationIntervalMs = 8 * 1000L;
    private static long locationFastestIntervalMs = 2 * 1000L;
    /**
     * One shared request with balanced power accuracy, reused on every connect by
     * requestLocationUpdates.
     */
    private static final LocationRequest locationRequest =
            LocationRequest
                    .create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(locationIntervalMs)
                    .setFastestInterval(locationFastestIntervalMs);

    /**
     * View fields filled by bindViews; they stay null until setupViews has run after
     * setContentView, so no handler may touch them earlier.
     */
    Button nextStepButton, callTaxiButton, showMapButton, showSummaryButton, cancelRequestButton,
            shareYesButton, shareNoButton, lengthOneButton, lengthTwoButton, lengthThreeButton, lengthFourButton,
            scheduleYesButton, scheduleNoButton, menuButton, departureButton, searchOriginButton,
            searchDestinationButton, editDateButton, editProjectsButton, editObservationButton, editCauseButton,
            expandTopButton, myLocationButton, helpShareButton, helpLengthButton, helpScheduleButton,
            helpProjectsButton, helpObservationButton;
    View myPlaceButton, searchContainer, bookmarksContainer, searchResultsContainer, summaryContainer, followContainer,
            taxiForecastContainer, projectsSeparator, observationSeparator, scheduleSeparator, causeSeparator,
            forecastContainer, topContainer, statusContainer, coopContainer, infoContainer,
            contactContainer, originContainer, destinationContainer, cancelContainer;
    TextView contactText, causeTitle, scheduleTitle, myPlaceTitle, myPlaceDescription,
            originInfo, destinationInfo, coopName, driverName, driverPrefix, driverPlate, driverCar,
            greetingsText, fromAddressText, toAddressText, requestStatusText, requestDetailText,
            projectsTitle, observationTitle, destinationSearchIcon, coopIcon,
            driverIcon, carIcon, inactiveText, rideIdText, companyText, passengersText, forecastText, taxiForecastText;
    TextView kmText;
    TextView taxValueText;
    EditText originEdit, destinationEdit;
    ListView recentPlacesList, searchPlacesList;
    ImageView destinationIcon, originPin, logoImage;
    ScrollView summaryScroll;
    NetworkImageView driverPhoto;

    /**
     * Null until onMapReady fires in setupMap; every camera, marker and polyline call depends on
     * it being set.
     */
    private MapboxMap map;
    private MapView mapView;
    /**
     * Last reverse-geocoded fused fix, replaced on each location update (also with null when the
     * lookup fails); it feeds the my-place row, selectMyPlace and the search bias in
     * getMyLocation.
     */
    private Location2 currentPlace;
    private GoogleApiClient locationClient;
    /**
     * Single line from the taxi to its next stop, replaced by drawDriverRoute; the passenger route
     * segments live in routeLines instead.
     */
    private Polyline routeLine;
    /**
     * Every passenger route segment drawn by requestRoute; removeRouteLines takes them off the map
     * and empties the list.
     */
    private List<Polyline> routeLines;

    /**
     * Markers are created lazily by the set...Marker methods and set back to null by the
     * remove...Marker methods, so a null field means the marker is not on the map. Alt and
     * secondary markers show the second and third active requests of a shared ride.
     */
    private MarkerView originMarker, destinationMarker, altOriginMarker, altDestinationMarker,
            secondaryOriginMarker, secondaryDestinationMarker, taxiMarker;

    private PlacesAdapter recentPlacesAdapter, searchResultsAdapter;
    /**
     * Pattern dd/MM/yyyy HH:mm in Brazilian Portuguese, built in setupViews; the picker fragments
     * use it for the date button label.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Kept across openings; showDatePicker and showTimePicker recreate them only if they are null.
     */
    private DialogFragment datePickerFragment = new DatePickerFragment();
    private DialogFragment timePickerFragment = new TimePickerFragment();

    /**
     * Set once an opening link carried data; from then on fused updates are ignored completely and
     * the first lookup in onCreate no longer sets the origin. It is not cleared afterwards in this
     * class.
     */
    private boolean intentDataPresent = false;
    /**
     * Makes the taxi-at-pickup notification show once; after it turns true, loadRide and
     * checkDriverArrived stop asking the server for the ride.
     */
    private boolean driverArrivedNotified = false;

    /**
     * Holds the duration text of the most recent route result from requestRoute.
     */
    private String routeDistanceText = "0";

    /**
     * The last route duration multiplied by 1000, as text; createRide sends it with the ride
     * request, and it stays "0" until a route arrives.
     */
    private String routeDurationMillis = "0";

    /**
     * Registered in onResume and unregistered in onPause, so push broadcasts reach
     * handlePushCommand only while the screen is resumed.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MBApplication.logInfo(String.format("[RequestActivity.onReceiveBrodcast] Handling push notification %s",
                    intent.getStringExtra("mb.taxi.meiabandeirada.command")));
            handlePushCommand(intent);
        }
    };

    /**
     * Reads a setPick link: it stores the category and model ids, turns the two coordinate pairs
     * into addresses, and then runs nextStep as if the user had chosen both places.
     */
    private void handleDeepLink() {
        Uri uri = getIntent().getData();

        if (uri != null) {
            // Any link data, even one with another action, marks the screen as link-driven and
            // stops the automatic origin updates.
            intentDataPresent = true;

            String action = uri.getQueryParameter("action");

            if (action != null && action.equals("setPick")) {
                final String initLat = uri.getQueryParameter("init_lat");
                final String initLng = uri.getQueryParameter("init_lng");
                final String endLat = uri.getQueryParameter("end_lat");
                final String endLng = uri.getQueryParameter("end_lng");
                final String catId = uri.getQueryParameter("cat_id");
                final String tmId = uri.getQueryParameter("tm_id");

                // The ids are stored as given, including null when the link leaves them out.
                getSession().setCategoryId(catId);
                getSession().setTaxiModelId(tmId);

                // The lookups are chained, so the destination request starts only after the origin
                // answer and nextStep runs after both. A failed lookup leaves that session place
                // as it was, and nextStep does nothing while either place is missing.
                fetchAddress(initLat, initLng, new ResultCallback<Location2>() {
                    @Override
                    public void onResult(Location2 result) {

                        if (result != null) {
                            getSession().setOrigin(result);
                            originEdit.setText(result.getName());
                        }

                        fetchAddress(endLat, endLng, new ResultCallback<Location2>() {
                            @Override
                            public void onResult(Location2 result) {

                                if (result != null) {
                                    getSession().setDestination(result);
                                    destinationEdit.setText(result.getName());
                                }

                                nextStep();
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without a logged-in user the screen builds nothing and hands off to login.
        if (getApp().isUserLogged(context)) {
            // Runs before the layout is set; its address lookups answer later, through callbacks.
            handleDeepLink();

            ensureLocationPermission(this);
            setContentView(R.layout.request);

            // setupViews passes this callback on to setupMap, so it runs once the map is ready and
            // the camera moves and geocoding inside it always have a map.
            setupViews(savedInstanceState, new ResultCallback<Void>() {
                @Override
                public void onResult(Void result) {

                    // A stored current request means a ride was running when the screen was last
                    // left; it is reloaded behind a progress dialog and the follow view is shown.
                    if (getApp().hasCurrentRequest(context)) {
                        showProgress(getString(R.string.progress_pending_ride));
                        loadPendingRide();
                    }

                    // Seeds the camera and the city settings from the last known fix, so the map
                    // does not wait for the first fused update.
                    Location androidLocation = getApp().getLastKnownLocation(context);

                    if (androidLocation != null) {
                        LatLng center = new LatLng(androidLocation.getLatitude(), androidLocation.getLongitude());

                        updateSettingsForLocation(androidLocation);
                        animateCameraTo(center);

                        reverseGeocode(center, new ResultCallback<Location2>() {
                            @Override
                            public void onResult(Location2 result) {
                                // The lookup becomes the origin only if no fused update has filled
                                // currentPlace in the meantime and no link has set the origin.
                                if (result != null && currentPlace == null && !intentDataPresent) {
                                    MBApplication.logInfo("[RequestActivity.onLocationChanged] First location set [" + result.getLatitude() + "," + result.getLongitude() + "]");
                                    useOriginLocation(result);
                                }
                            }
                        });

                    }

                    // Recenters on a fresh last-known fix; with no fix the tap does nothing.
                    myLocationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Location androidLocation = getApp().getLastKnownLocation(context);
                            if (androidLocation == null) {
                                return;
                            }
                            LatLng center = new LatLng(androidLocation.getLatitude(), androidLocation.getLongitude());

                            animateCameraTo(center);
                            // centerMap may replace the camera move just started, for example by
                            // framing the route when a destination is set.
                            centerMap();
                            updateSettingsForLocation(androidLocation);

                            reverseGeocode(center, new ResultCallback<Location2>() {
                                @Override
                                public void onResult(Location2 result) {
                                    // Unlike the first lookup in onCreate, this one ignores link
                                    // data; it still fills the origin only while no fused fix has
                                    // been geocoded.
                                    if (result != null && currentPlace == null) {
                                        MBApplication.logInfo("[RequestActivity.onLocationChanged] First location set [" + result.getLatitude() + "," + result.getLongitude() + "]");
                                        useOriginLocation(result);
                                    }
                                }
                            });
                        }
                    });
                }
            });

            // Connects the fused location client once; showFetchingOrigin puts the loading text
            // into the origin field until a fix is geocoded.
            setupLocationListener();
            // Registers the device for pushes only if the app has no registration stored yet.
            registerPush();
            // Cooperatives are fetched only while the application object has none cached.
            loadCooperatives();
        } else {
            // With Play Services available, login starts with automatic login requested and this
            // screen closes; without them this branch does nothing further.
            if (MBApplication.getInstance().isPlayServicesAvailable()) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.putExtra("mb.taxi.meiabandeirada.extra.automaticLogin", true);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onResume() {
        context.registerReceiver(pushReceiver, new IntentFilter("mb.taxi.meiabandeirada.extra.newPushNotification"));

        // The map view exists only on the logged-in path of onCreate, hence the null check in each
        // lifecycle call passed to it.
        if (mapView != null) {
            mapView.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with the registerReceiver call in onResume; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        context.unregisterReceiver(pushReceiver);

        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restarts the fused updates that onStop ended (a no-op while still connecting)
        if (locationClient != null) {
            locationClient.connect();
        }
    }

    @Override
    protected void onStop() {
        // Disconnecting ends the fused updates while the screen is hidden; onStart and
        // onGpsEnabled connect again, and onConnected then requests the updates anew.
        if (locationClient != null) {
            locationClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes getIntent return the new intent, so the link and push handling below
        // read it rather than the intent the screen started with.
        setIntent(intent);
        handleDeepLink();
        // The new intent goes through the same dispatch as a push broadcast; without command
        // extras nothing happens.
        handlePushCommand(getIntent());

        if ("com.google.android.gms.actions.SEARCH_ACTION".equals(getIntent().getAction()) || Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
            if (!getApp().hasCurrentRequest(context)) {
                MBApplication.logInfo("[RequestActivity.onNewIntent] ACTION_VOICE_SEARCH, query: " + intent.getStringExtra("query"));
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each time the window regains focus with no active ride, GPS is checked (which may
        // reconnect location), and the server is asked for a pending ride unless one is already
        // stored.
        if (hasFocus && !hasActiveRide()) {
            checkGps();

            if (!isPendingRideChecked()) {
                checkPendingRideOnServer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes any overlay, then discards a prepared route, and only when neither
        // applies does it move the app to the background instead of finishing.
        if (isOverlayVisible()) {
            showBookmarks(false);
            showSearchResults(false);
            showSummaryContainer(false);
            showInfoFields(false);

            drawer.closeDrawer();

            originEdit.clearFocus();
            destinationEdit.clearFocus();

            // drawRoute redraws the route when both places exist; when it cannot, the idle
            // listener is turned off, so later camera moves no longer change the origin.
            if (!drawRoute()) {
                stopCameraIdleListener();
            }
        } else if (isNextStepVisible()) {
            // A visible next-step button means a route is prepared but not yet confirmed; back
            // discards the whole request.
            resetRequest();
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Every cancelled sub-screen is ignored. The codes match
     * the startActivityForResult calls: 2 is ProjectsActivity, 99 is CauseActivity and 223 is
     * CauseCancelActivity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            return; // canceled
        }

        if (requestCode == 2) {
            updateProjects();
        } else if (requestCode == 99) {
            updateCauses();
        } else if (requestCode == 223) {
            confirmCancellationWithCause();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reached after CauseCancelActivity returns; the first stored cancel cause supplies the
     * description and id sent to the server.
     */
    public void confirmCancellationWithCause() {
        List<Waypoint> waypoints = getApp().getAppState().getCancelCauses();

        if (waypoints != null && waypoints.size() > 0) {
            confirmCancellation("Confirma o cancelamento?", waypoints.get(0).getDescription(), waypoints.get(0).getId());
        } else {
            // With no cause stored, cancelRequest runs again, which reopens the cause screen when
            // the account requires a cause.
            cancelRequest();
        }
    }

    @Override
    public void synchronizeData() {
        // The ride reloads with notify set, which keeps the follow-view layout as it is and skips
        // the van-offer check (see loadRide).
        super.synchronizeData();

        if (getApp().hasCurrentRequest(context)) {
            loadRide(true);
        } else {
            checkPendingRideOnServer();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Fused updates start only after the client connects; each reconnect from onStart or
        // onGpsEnabled requests them again.
        requestLocationUpdates();
    }

    /**
     * Without location permission the call throws SecurityException, which is only logged; the
     * screen then has only the last known location and map dragging to set the origin.
     */
    private void requestLocationUpdates() {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
        } catch (SecurityException e) {
            logException(e);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    /**
     * Fetches the city settings for this position and stores them; null answers, JSON errors and
     * any other exception are dropped, so earlier stored settings stay. It runs on every fused
     * update, so one settings request goes out per fix.
     */
    private void updateSettingsForLocation(Location androidLocation) {
        if (androidLocation != null) {
            try {
                String lng = String.valueOf(androidLocation.getLongitude());
                String lat = String.valueOf(androidLocation.getLatitude());

                new ProfileApi().fetchCitySettings(context, lat, lng, new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject settings) {
                        if (settings != null) {
                            try {
                                getApp().saveUserLocation(context, settings);
                            } catch (JSONException e) {
                            }
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * currentPlace follows each fix. The origin follows it only through selectMyPlace or the
     * first fix, which sets it here when no origin is set yet.
     */
    @Override
    public void onLocationChanged(Location androidLocation) {

        // Link-driven screens ignore fixes entirely, so currentPlace is never filled for them and
        // getMyLocation falls back to the base location.
        if (androidLocation != null && !intentDataPresent) {
            LatLng center = new LatLng(androidLocation.getLatitude(), androidLocation.getLongitude());
            MBApplication.logInfo("[RequestActivity.onLocationChanged] Location changed " + center);
            updateSettingsForLocation(androidLocation);

            reverseGeocode(center, new ResultCallback<Location2>() {
                @Override
                public void onResult(Location2 result) {
                    // Example: on the first fix currentPlace and the origin are both null, so the
                    // camera moves and the origin is filled; on the second fix currentPlace is
                    // already set, and only the stored place changes.
                    if (result != null && currentPlace == null && getSession().getOrigin() == null) {
                        animateCameraTo(center);
                        useOriginLocation(result);
                    }
                    // Stored even when null, so a failed lookup clears the place and lets a later
                    // fix fill the origin again, provided no origin is set by then.
                    currentPlace = result;
                }
            });
        }
    }

    @Override
    public void logout() {
        logoutWithCallback(new ResultCallback<Void>() {
            @Override
            public void onResult(Void result) {
                // The map is cleared only after the base logout finishes, which takes every marker
                // and line off the map in one step.
                map.clear();
            }
        });
    }

    /**
     * A ride counts as active only when a request id is stored and the loaded trip state holds at
     * least one request; a stored id alone is not enough.
     */
    private Boolean hasActiveRide() {
        return getApp().hasCurrentRequest(context) &&
                getApp().getTripState() != null &&
                getApp().getTripState().getRequests().size() > 0;
    }

    @SuppressLint("SimpleDateFormat")
    private void setupViews(final Bundle savedInstanceState, final ResultCallback<Void> callback) {
        // The drawer header gets a white 48 dp account icon drawn by the Iconics library.
        setupDrawer(
                new IconicsDrawable(context)
                        .icon(GoogleMaterial.Icon.gmd_account_circle)
                        .color(Color.WHITE)
                        .sizeDp(48)
                        .toBitmap()
        );

        // bindViews calls back synchronously, so the steps below run right after every view is
        // found and its listeners are set.
        bindViews(new ResultCallback<Void>() {
            @Override
            public void onResult(Void result) {

                markerSizePx = dpToPx(50);
                dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", new Locale("pt", "BR"));
                // The session date starts at now; selectScheduleYes and the pickers change it, and
                // callTaxi resets it to now for unscheduled rides.
                getSession().setDate(new GregorianCalendar(new Locale("pt", "BR")));

                if (routeLines == null) {
                    routeLines = new ArrayList<>();
                }

                // The caller's callback goes to setupMap and fires from onMapReady, not when this
                // block ends.
                setupMap(savedInstanceState, callback);

                // Both adapters share one class; the flag only chooses the row icon.
                searchResultsAdapter = new PlacesAdapter(RequestActivity.this, true);
                searchPlacesList.setAdapter(searchResultsAdapter);

                recentPlacesAdapter = new PlacesAdapter(RequestActivity.this, false);
                recentPlacesList.setAdapter(recentPlacesAdapter);

                loadRecentPlaces();

                originInfo.setSelectAllOnFocus(true);
                originEdit.setSelectAllOnFocus(true);
                destinationInfo.setSelectAllOnFocus(true);
                destinationEdit.setSelectAllOnFocus(true);

                // Shows the current date and time on the edit-date button before any schedule is
                // chosen.
                editDateButton.setText(String.format(getString(R.string.btn_edit_with_placeholder), dateFormat.format(new Date())));

                // Defaults are: the session's projects shown, not shared, one passenger and not
                // scheduled. The whole schedule row is then hidden.
                updateProjects();
                selectShareNo();
                selectOnePassenger();
                selectScheduleNo();

                scheduleNoButton.setVisibility(View.GONE);
                scheduleYesButton.setVisibility(View.GONE);
                helpScheduleButton.setVisibility(View.GONE);
                scheduleSeparator.setVisibility(View.GONE);
                scheduleTitle.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Finds every view and wires each click, focus and item listener to its handler method, then
     * reports back through the callback. It must run after setContentView, since each lookup
     * returns null before it.
     */
    void bindViews(final ResultCallback<Void> callback) {
        nextStepButton = (Button) findViewById(R.id.btn_next_step);
        callTaxiButton = (Button) findViewById(R.id.btn_call_taxi);
        showMapButton = (Button) findViewById(R.id.btn_show_map);
        showSummaryButton = (Button) findViewById(R.id.btn_show_summary);
        cancelRequestButton = (Button) findViewById(R.id.btn_cancel_request);
        shareYesButton = (Button) findViewById(R.id.btn_toggle_share_yes);
        shareNoButton = (Button) findViewById(R.id.btn_toggle_share_no);
        lengthOneButton = (Button) findViewById(R.id.btn_toggle_length_one);
        lengthTwoButton = (Button) findViewById(R.id.btn_toggle_length_two);
        lengthThreeButton = (Button) findViewById(R.id.btn_toggle_length_three);
        lengthFourButton = (Button) findViewById(R.id.btn_toggle_length_four);
        scheduleYesButton = (Button) findViewById(R.id.btn_toggle_schedule_yes);
        scheduleNoButton = (Button) findViewById(R.id.btn_toggle_schedule_no);
        menuButton = (Button) findViewById(R.id.btn_menu);
        departureButton = (Button) findViewById(R.id.btn_departure);
        searchOriginButton = (Button) findViewById(R.id.imb_search_origin);
        searchDestinationButton = (Button) findViewById(R.id.imb_search_destination);
        editDateButton = (Button) findViewById(R.id.imb_edit_date);
        editProjectsButton = (Button) findViewById(R.id.imb_edit_projects);
        editObservationButton = (Button) findViewById(R.id.imb_edit_obs);
        causeTitle = (TextView) findViewById(R.id.cause_title);
        editCauseButton = (Button) findViewById(R.id.imb_edit_cause);
        expandTopButton = (Button) findViewById(R.id.btn_expand_top);
        myLocationButton = (Button) findViewById(R.id.btn_my_location);
        helpShareButton = (Button) findViewById(R.id.btn_help_share);
        helpLengthButton = (Button) findViewById(R.id.btn_help_length);
        helpScheduleButton = (Button) findViewById(R.id.btn_help_schedule);
        helpProjectsButton = (Button) findViewById(R.id.btn_help_projects);
        helpObservationButton = (Button) findViewById(R.id.btn_help_observation);
        contactText = (TextView) findViewById(R.id.btn_contact);
        myPlaceButton = findViewById(R.id.btn_my_place);
        searchContainer = findViewById(R.id.rla_search_container);
        bookmarksContainer = findViewById(R.id.rla_bookmarks_container);
        searchResultsContainer = findViewById(R.id.rla_search_results_container);
        summaryContainer = findViewById(R.id.rla_summary_container);
        followContainer = findViewById(R.id.rla_follow_container);
        taxiForecastContainer = findViewById(R.id.taxi_forecast_container);
        projectsSeparator = findViewById(R.id.projects_separator);
        observationSeparator = findViewById(R.id.obs_separator);
        scheduleSeparator = findViewById(R.id.schedule_separator);
        causeSeparator = findViewById(R.id.cause_separator);
        forecastContainer = findViewById(R.id.forecast_container);
        topContainer = findViewById(R.id.top_container);
        statusContainer = findViewById(R.id.status_container);
        coopContainer = findViewById(R.id.coop_container);
        infoContainer = findViewById(R.id.info_container);
        contactContainer = findViewById(R.id.contact_container);
        originContainer = findViewById(R.id.origin_container);
        destinationContainer = findViewById(R.id.destination_container);
        cancelContainer = findViewById(R.id.cancel_container);
        originEdit = (EditText) findViewById(R.id.txt_origin_address);
        destinationEdit = (EditText) findViewById(R.id.txt_destination_address);
        myPlaceTitle = (TextView) findViewById(R.id.lbl_title_my_place);
        scheduleTitle = (TextView) findViewById(R.id.schedule_title);
        myPlaceDescription = (TextView) findViewById(R.id.lbl_description_my_place);
        originInfo = (TextView) findViewById(R.id.lbl_info_origin);
        destinationInfo = (TextView) findViewById(R.id.lbl_info_destination);
        coopName = (TextView) findViewById(R.id.lbl_coop_name);
        driverName = (TextView) findViewById(R.id.lbl_driver_name);
        driverPrefix = (TextView) findViewById(R.id.lbl_prefix);
        driverPlate = (TextView) findViewById(R.id.lbl_driver_car_plate);
        driverCar = (TextView) findViewById(R.id.lbl_driver_car);
        greetingsText = (TextView) findViewById(R.id.greetings);
        fromAddressText = (TextView) findViewById(R.id.lbl_address_from_request_1);
        toAddressText = (TextView) findViewById(R.id.lbl_address_to_request_1);
        requestStatusText = (TextView) findViewById(R.id.txt_request_status);
        requestDetailText = (TextView) findViewById(R.id.txt_request_detail);
        projectsTitle = (TextView) findViewById(R.id.projects_title);
        observationTitle = (TextView) findViewById(R.id.obs_title);
        destinationSearchIcon = (TextView) findViewById(R.id.destination_icon_search);
        coopIcon = (TextView) findViewById(R.id.coop_icon);
        driverIcon = (TextView) findViewById(R.id.driver_icon);
        carIcon = (TextView) findViewById(R.id.car_icon);
        inactiveText = (TextView) findViewById(R.id.txt_inactive);
        rideIdText = (TextView) findViewById(R.id.ride_id);
        companyText = (TextView) findViewById(R.id.company);
        passengersText = (TextView) findViewById(R.id.passengers);
        forecastText = (TextView) findViewById(R.id.forecast);
        taxiForecastText = (TextView) findViewById(R.id.txt_taxi_forecast);
        recentPlacesList = (ListView) findViewById(R.id.lst_recent_places);
        searchPlacesList = (ListView) findViewById(R.id.lst_search_places);
        destinationIcon = (ImageView) findViewById(R.id.destination_icon);
        originPin = (ImageView) findViewById(R.id.origin_pin);
        logoImage = (ImageView) findViewById(R.id.img_logo_header);
        summaryScroll = (ScrollView) findViewById(R.id.scr_summary);
        kmText = (TextView) findViewById(R.id.txt_km);
        taxValueText = (TextView) findViewById(R.id.txt_tax_value);
        driverPhoto = (NetworkImageView) findViewById(R.id.imgDriverPhoto);

        nextStepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nextStep();
            }
        });

        callTaxiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callTaxi();
            }
        });

        showMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMap();
            }
        });

        showSummaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSummary();
            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMenu();
            }
        });

        cancelRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRequest();
            }
        });

        departureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                departure();
            }
        });

        shareNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectShareNo();
            }
        });

        shareYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectShareYes();
            }
        });

        scheduleNoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectScheduleNo();
            }
        });

        scheduleYesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectScheduleYes();
            }
        });

        lengthOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectOnePassenger();
            }
        });

        lengthTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTwoPassengers();
            }
        });

        lengthThreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectThreePassengers();
            }
        });

        lengthFourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFourPassengers();
            }
        });

        // Choosing my place stops the idle listener first, so the camera move it starts does not
        // reverse-geocode the map center over the chosen origin.
        myPlaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopCameraIdleListener();
                selectMyPlace();
            }
        });

        searchOriginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchOrigin();
            }
        });

        searchDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchDestination();
            }
        });

        contactText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onContactClick();
            }
        });

        editDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editDate();
            }
        });

        editProjectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editProjects();
            }
        });

        originContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusOrigin();
            }
        });

        destinationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                focusDestination();
            }
        });

        editObservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editObservation();
            }
        });

        editCauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editCause();
            }
        });

        topContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleTop();
            }
        });

        helpShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(getString(R.string.dialog_help_share));
            }
        });

        helpLengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(getString(R.string.dialog_help_passengers));
            }
        });

        helpScheduleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(getString(R.string.dialog_help_schedule));
            }
        });

        helpProjectsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(getString(R.string.dialog_help_projects));
            }
        });

        helpObservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessage(getString(R.string.dialog_help_observation));
            }
        });

        // The list handlers decide between origin and destination by which edit field has focus.
        recentPlacesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRecentPlaceClick(parent, view, position, id);
            }
        });

        searchPlacesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onSearchPlaceClick(parent, view, position, id);
            }
        });

        // A long press on the logo shows the app version; returning false leaves the long click
        // unconsumed.
        logoImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showVersion();
                return false;
            }
        });

        originEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onOriginFocusChange(v, hasFocus);
            }
        });

        destinationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                onDestinationFocusChange(v, hasFocus);
            }
        });

        callback.onResult(null);
    }

    /**
     * Checks both places and their street numbers, then fills the summary with the straight-line
     * distance and a fare estimate; it does nothing while either place is missing.
     */
    @SuppressLint("StringFormatMatches")
    void nextStep() {
        Location2 originLocation = getSession().getOrigin();
        Location2 destinationLocation = getSession().getDestination();

        if (originLocation != null && destinationLocation != null) {
            // A missing origin number opens a prompt whose OK stores the number and calls nextStep
            // again, so the checks repeat until both numbers parse or the user cancels.
            if (originLocation.getNumber() == null) {
                askOriginNumber();
                showIncorrectNumberError(true, true); // Origin number is missing
            } else {

                try {
                    // Numbers must parse as an int: "120" passes, while "120A" or "12-14" fails
                    // and reopens the prompt.
                    Integer.parseInt(originLocation.getNumber());
                } catch (NumberFormatException e) {
                    askOriginNumber();
                    showIncorrectNumberError(true, false); // Origin number is incorrect
                    return;
                }

                if (destinationLocation.getNumber() == null) {
                    showIncorrectNumberError(false, true); // Destination number is missing
                    askDestinationNumber();
                } else {

                    try {
                        Integer.parseInt(destinationLocation.getNumber());
                    } catch (NumberFormatException e) {
                        askDestinationNumber();
                        showIncorrectNumberError(false, false); // Destination number is incorrect
                        return;
                    }

                    // Named places show their name; others show street and number, for example
                    // "Main Street, 120".
                    if (originLocation.isNamedPlace()) {
                        originEdit.setText(originLocation.getName());
                    } else {
                        originEdit.setText(originLocation.getStreet() + ", " + originLocation.getNumber());
                    }

                    if (destinationLocation.isNamedPlace()) {
                        destinationEdit.setText(destinationLocation.getName());
                    } else {
                        destinationEdit.setText(destinationLocation.getStreet() + ", " + destinationLocation.getNumber());
                    }

                    showSummaryContainer(true);
                    showInfoFields(true);
                    hideKeyboard(originInfo.getWindowToken());
                    hideKeyboard(destinationInfo.getWindowToken());

                    originInfo.clearFocus();
                    destinationInfo.clearFocus();

                    summaryScroll.scrollTo(0, 0);
                    nextStepButton.setVisibility(View.GONE);

                    // The distance is the straight line between the two points from
                    // Location.distanceTo, not the driving route.
                    Location pointA = new Location("point A");
                    pointA.setLatitude(originLocation.getLatitude());
                    pointA.setLongitude(originLocation.getLongitude());

                    Location pointB = new Location("point B");
                    pointB.setLatitude(destinationLocation.getLatitude());
                    pointB.setLongitude(destinationLocation.getLongitude());

                    double meters = pointA.distanceTo(pointB);
                    double km = meters / 1000;
                    // The per-kilometre rate comes from the logged-in user's profile.
                    double kmTax = getApp().getLoggedUser(context).getKmRate();

                    // Above 1 km the distance is rounded to whole kilometres by DecimalFormat's
                    // default half-even rounding before the rate applies. For example, 3,456 m is
                    // 3.456 km, which rounds to 3 and costs 7.50 at a rate of 2.50; 2.5 km rounds
                    // down to 2, while 3.5 km rounds up to 4.
                    if (meters > 1000) {
                        DecimalFormat df = new DecimalFormat("#");
                        double totalTax = Double.valueOf(df.format(km)) * kmTax;
                        // The label keeps two decimals of the unrounded distance, while the fare
                        // above used the rounded value.
                        kmText.setText(String.format(getString(R.string.txt_miles_tax), String.format("%.2f", km), "KM"));
                        taxValueText.setText(CurrencyUtils.format(String.valueOf(totalTax)));
                    } else {
                        kmText.setText(String.format(getString(R.string.txt_miles_tax), String.format("%.1f", meters), "Metros"));
                        taxValueText.setText(CurrencyUtils.format(String.valueOf(km * kmTax)));
                    }
                }
            }
        }
    }

    /**
     * Copies the typed references into both session places, applies the cause and date rules, then
     * creates the ride, asking first for scheduled or shared rides. The call button is revealed by
     * nextStep after it has checked both places.
     */
    void callTaxi() {
        getSession().getOrigin().setReference(originInfo.getText().toString());
        getSession().getDestination().setReference(destinationInfo.getText().toString());

        GregorianCalendar defaultDate = new GregorianCalendar(new Locale("pt", "BR"));

        // A required cause blocks the request until at least one cause is in the session.
        if (getApp().getLoggedUser(context).isCauseRequired() && (getSession().getCauses() == null || getSession().getCauses().size() == 0)) {
            showMessage(getString(R.string.btn_cause__required));
        } else {

            if (getSession().isScheduled()) {
                GregorianCalendar plannedDate = getSession().getDate();
                // The planned date is rebuilt without seconds, so a time in the current minute
                // already counts as past: planned 14:30 against a now of 14:30:20 gives 14:30:00,
                // which is before now, and the error shows.
                GregorianCalendar actualDate = new GregorianCalendar(plannedDate.get(Calendar.YEAR),
                        plannedDate.get(Calendar.MONTH),
                        plannedDate.get(Calendar.DATE),
                        plannedDate.get(Calendar.HOUR_OF_DAY),
                        plannedDate.get(Calendar.MINUTE));

                if (actualDate.before(defaultDate)) {
                    showMessage(getString(R.string.error_date_before_now));
                    return;
                }
            } else {
                // Unscheduled rides are stamped with the moment of the tap.
                getSession().setDate(defaultDate);
            }

            // Scheduled is checked before shared, so a ride that is both gets only the scheduled
            // prompt.
            if (getSession().isScheduled()) {
                showOkCancelDialog(getString(R.string.dialog_scheduled_ride), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createRide();
                        dialog.cancel();
                    }
                });
            } else if (getSession().isShared()) {
                showOkCancelDialog(getString(R.string.dialog_shared_ride), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        createRide();
                        dialog.cancel();
                    }
                });
            } else {
                createRide();
            }
        }
    }

    /**
     * Switches the follow view to map mode: the info panel is pinned to the bottom on a muted
     * background, and the status, forecast and contact areas are hidden. showSummary undoes each
     * step.
     */
    void showMap() {
        showSummaryButton.setVisibility(View.VISIBLE);
        showMapButton.setVisibility(View.INVISIBLE);
        followContainer.setClickable(false);

        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) infoContainer.getLayoutParams();
        rlp.removeRule(RelativeLayout.BELOW);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        infoContainer.setLayoutParams(rlp);

        infoContainer.setBackgroundColor(getResources().getColor(R.color.mb_inactive));

        followContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        topContainer.setVisibility(View.GONE);

        statusContainer.setVisibility(View.GONE);

        forecastContainer.setVisibility(View.GONE);

        contactContainer.setVisibility(View.GONE);
    }

    void showSummary() {
        showSummaryButton.setVisibility(View.INVISIBLE);
        showMapButton.setVisibility(View.VISIBLE);
        followContainer.setClickable(true);

        followContainer.setBackgroundColor(getResources().getColor(R.color.mb_inactive));

        topContainer.setVisibility(View.VISIBLE);
        statusContainer.setVisibility(View.VISIBLE);
        forecastContainer.setVisibility(View.VISIBLE);
        contactContainer.setVisibility(View.VISIBLE);

        // The bottom rule set by showMap is removed before the info panel is placed below the
        // forecast area again.
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) infoContainer.getLayoutParams();
        rlp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlp.addRule(RelativeLayout.BELOW, R.id.forecast_container);
        infoContainer.setLayoutParams(rlp);

        infoContainer.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        // The contact link comes back only when a cooperative is known.
        if (hasCooperative()) {
            contactText.setVisibility(View.VISIBLE);
        }
    }

    void openMenu() {
        drawer.setSelectionAtPosition(-1);
        drawer.openDrawer();
        hideKeyboard(originEdit.getWindowToken());
    }

    /**
     * Code 223 brings the result back to onActivityResult, which confirms with the stored cause;
     * without that requirement the request is cancelled with an empty cause and id 0.
     */
    void cancelRequest() {
        if (getApp().getLoggedUser(context).isCancelCauseRequired()) {
            startActivityForResult(new Intent(this, CauseCancelActivity.class), 223);
        } else {
            confirmCancellation(getString(R.string.dialog_cancel_confirmation), "", 0);
        }
    }

    void confirmCancellation(String message, final String cause, final Integer causeId) {
        showYesNoDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The request id is recorded before the server call, so when a reload later finds
                // that request cancelled, isRideCancelledForUser attributes the cancellation to
                // this user.
                getApp().setCancelledRequestId(getRide().getRequests().get(0).getId());
                showProgress(getString(R.string.progress_cancel));

                new TripApi().cancelRide(context, cause, causeId, new ResultCallback<Preference>() {
                    @Override
                    public void onResult(Preference result) {
                        BaseActivity.dismissProgress();

                        // The callback expects a non-null result; success resets the screen after
                        // the OK, and failure shows the server's message.
                        if (result.isSuccess()) {
                            showOkDialog(getString(R.string.dialog_cancel_success), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetRequest();
                                    dialog.cancel();
                                }
                            });
                        } else {
                            showMessage(result.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks for confirmation, then hides the cancel area and tells the server; the server's answer
     * is only logged.
     */
    void departure() {
        showYesNoDialog(getString(R.string.dialog_departure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hidden before the server call, so cancelling is no longer offered even if the
                // notify call fails.
                cancelContainer.setVisibility(View.GONE);

                new TripApi().notifyDeparture(context, new ResultCallback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        MBApplication.logInfo("[RequestActivity.departure] Departure started...");
                    }
                });
            }
        });
    }

    /**
     * Each toggle method restyles its whole button group and writes the choice to the session, so
     * the visible state and the session value change together.
     */
    void selectShareNo() {
        shareNoButton.setBackgroundResource(R.drawable.btn_green_toggle_left);
        shareNoButton.setTextColor(getResources().getColor(R.color.mb_text_primary_inverse));

        shareYesButton.setBackgroundResource(R.drawable.btn_gray_toggle_right);
        shareYesButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        getSession().setShared(false);
    }

    void selectShareYes() {
        shareNoButton.setBackgroundResource(R.drawable.btn_gray_toggle_left);
        shareNoButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        shareYesButton.setBackgroundResource(R.drawable.btn_green_toggle_right_active);
        shareYesButton.setTextColor(getResources().getColor(R.color.mb_text_primary_inverse));

        getSession().setShared(true);
    }

    void selectScheduleNo() {
        scheduleNoButton.setBackgroundResource(R.drawable.btn_green_toggle_left);
        scheduleNoButton.setTextColor(getResources().getColor(R.color.mb_text_primary_inverse));

        scheduleYesButton.setBackgroundResource(R.drawable.btn_gray_toggle_right);
        scheduleYesButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        editDateButton.setVisibility(View.GONE);

        getSession().setScheduled(false);
    }

    /**
     * Schedules for now by default and opens the date picker; that picker chains into the time
     * picker, whose dismissal checks the result.
     */
    void selectScheduleYes() {
        scheduleNoButton.setBackgroundResource(R.drawable.btn_gray_toggle_left);
        scheduleNoButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        scheduleYesButton.setBackgroundResource(R.drawable.btn_green_toggle_right_active);
        scheduleYesButton.setTextColor(getResources().getColor(R.color.mb_text_primary_inverse));


        editDateButton.setVisibility(View.VISIBLE);

        GregorianCalendar cal = new GregorianCalendar(new Locale("pt", "BR"));
        editDateButton.setText("{gmd_edit} " + dateFormat.format(cal.getTime()));

        getSession().setScheduled(true);
        getSession().setDate(cal);

        editDate();
    }

    void selectOnePassenger() {
        lengthOneButton.setBackgroundResource(R.drawable.btn_green_toggle_left);
        lengthOneButton.setTextColor(getResources().getColor(R.color.mb_text_primary_inverse));

        lengthTwoButton.setBackgroundResource(R.drawable.btn_gray_toggle_center);
        lengthTwoButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        lengthThreeButton.setBackgroundResource(R.drawable.btn_gray_toggle_center);
        lengthThreeButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        lengthFourButton.setBackgroundResource(R.drawable.btn_gray_toggle_right);
        lengthFourButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        getSession().setPassengers(1);
    }

    void selectTwoPassengers() {
        lengthOneButton.setBackgroundResource(R.drawable.btn_gray_toggle_left);
        lengthOneButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        lengthTwoButton.setBackgroundResource(R.drawable.btn_green_toggle_center);
        lengthTwoButton.setTextColor(getResources().getColor(R.color.mb_text_primary_inverse));

        lengthThreeButton.setBackgroundResource(R.drawable.btn_gray_toggle_center);
        lengthThreeButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        lengthFourButton.setBackgroundResource(R.drawable.btn_gray_toggle_right);
        lengthFourButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        getSession().setPassengers(2);
    }

    void selectThreePassengers() {
        lengthOneButton.setBackgroundResource(R.drawable.btn_gray_toggle_left);
        lengthOneButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        lengthTwoButton.setBackgroundResource(R.drawable.btn_gray_toggle_center);
        lengthTwoButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        lengthThreeButton.setBackgroundResource(R.drawable.btn_green_toggle_center);
        lengthThreeButton.setTextColor(getResources().getColor(R.color.mb_text_primary_inverse));

        lengthFourButton.setBackgroundResource(R.drawable.btn_gray_toggle_right);
        lengthFourButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        getSession().setPassengers(3);
    }

    void selectFourPassengers() {
        lengthOneButton.setBackgroundResource(R.drawable.btn_gray_toggle_left);
        lengthOneButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        lengthTwoButton.setBackgroundResource(R.drawable.btn_gray_toggle_center);
        lengthTwoButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        lengthThreeButton.setBackgroundResource(R.drawable.btn_gray_toggle_center);
        lengthThreeButton.setTextColor(getResources().getColor(R.color.mb_text_primary));

        lengthFourButton.setBackgroundResource(R.drawable.btn_green_toggle_right_active);
        lengthFourButton.setTextColor(getResources().getColor(R.color.mb_text_primary_inverse));

        getSession().setPassengers(4);
    }

    /**
     * Searches only when the field has text; the results replace the list and hide the spinner,
     * while a null answer leaves the spinner running.
     */
    void searchOrigin() {
        if (!"".equals(originEdit.getText().toString())) {
            showBookmarks(false);
            showSearchResults(true);

            hideKeyboard(originEdit.getWindowToken());

            LocationApi locationApi = new LocationApi();
            String countryCode = "";
            String stateCode = "";

            try {
                // The stored user location is split on dashes into country and state, so "XX-YY"
                // gives XX and YY; a value without a dash throws, and both codes stay empty.
                String preferredCity = getApp().getUserLocation(context);

                if (preferredCity != null) {
                    countryCode = preferredCity.split("-")[0];
                    stateCode = preferredCity.split("-")[1];
                }
            } catch (Exception e) {
            }

            // The search is biased toward getMyLocation and sent with accents removed from the
            // query.
            locationApi.searchLocations(context, countryCode, stateCode, new LatLng(getMyLocation().getLatitude(), getMyLocation().getLongitude()), removeAccents(originEdit.getText().toString()),
                    new ResultCallback<List<Location2>>() {
                        @Override
                        public void onResult(List<Location2> places) {
                            if (places != null) {
                                searchResultsAdapter.setPlaces(places);
                                showSearchProgress(false);
                            }
                        }
                    });
        }
    }

    /**
     * The same search as searchOrigin, but for the destination field; both share one results
     * adapter.
     */
    void searchDestination() {

        if (!"".equals(destinationEdit.getText().toString())) {
            showBookmarks(false);
            showSearchResults(true);

            hideKeyboard(destinationEdit.getWindowToken());
            LocationApi locationApi = new LocationApi();
            String countryCode = "";
            String stateCode = "";

            try {
                String preferredCity = getApp().getUserLocation(context);

                if (preferredCity != null) {
                    countryCode = preferredCity.split("-")[0];
                    stateCode = preferredCity.split("-")[1];
                }
            } catch (Exception e) {
            }

            locationApi.searchLocations(context, countryCode, stateCode, new LatLng(getMyLocation().getLatitude(), getMyLocation().getLongitude()), removeAccents(destinationEdit.getText().toString()),
                    new ResultCallback<List<Location2>>() {
                        @Override
                        public void onResult(List<Location2> places) {
                            if (places != null) {
                                searchResultsAdapter.setPlaces(places);
                                showSearchProgress(false);
                            }
                        }
                    });
        }
    }

    void onContactClick() {
        showContactDialog();
    }

    void editDate() {
        showDatePicker();
    }

    /**
     * Request codes 2 and 99 send the results to updateProjects and updateCauses in
     * onActivityResult.
     */
    void editProjects() {
        startActivityForResult(new Intent(context, ProjectsActivity.class), 2);
    }

    void editCause() {
        startActivityForResult(new Intent(context, CauseActivity.class), 99);
    }

    void focusOrigin() {
        originEdit.requestFocus();
    }

    void focusDestination() {
        destinationEdit.requestFocus();
    }

    /**
     * Opens a one-line text dialog filled with the stored observation; the keyboard is forced open
     * when the dialog shows.
     */
    void editObservation() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setHint(getString(R.string.hint_type_observation));
        input.setSingleLine();

        if (getSession().getObservation() != null && !getSession().getObservation().trim().equals("")) {
            input.setText(getSession().getObservation());
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        final int padding = dpToPx(15);
        input.setLayoutParams(lp);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(padding, padding, padding, 0);
        linearLayout.setLayoutParams(lp);
        linearLayout.addView(input);
        alert.setView(linearLayout);

        alert.setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The text is stored even when blank, but only non-blank text updates the
                        // button label, upper-cased, so "gate 2" shows as GATE 2.
                        getSession().setObservation(input.getText().toString());

                        if (getSession().getObservation() != null && !getSession().getObservation().trim().equals("")) {
                            editObservationButton.setText(String.format(getString(R.string.btn_edit_with_placeholder), getSession().getObservation().toUpperCase()));
                            editObservationButton.setSelectAllOnFocus(true);

                            hideKeyboard(input.getApplicationWindowToken());
                            dialog.cancel();
                        }
                    }
                }).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
            }
        });

        dialog.show();
    }

    /**
     * Prompts for the origin street number; OK writes it into the session origin and runs nextStep
     * again, which checks it.
     */
    void askOriginNumber() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setHint(getString(R.string.hint_type_origin_number));
        input.setSingleLine();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        final int padding = dpToPx(15);
        input.setLayoutParams(lp);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(padding, padding, padding, 0);
        linearLayout.setLayoutParams(lp);
        linearLayout.addView(input);
        alert.setView(linearLayout);

        alert.setCancelable(false).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getSession().getOrigin().setNumber(input.getText().toString());

                hideKeyboard(input.getApplicationWindowToken());
                dialog.cancel();

                nextStep();
            }
        }).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
            }
        });

        dialog.show();
    }

    /**
     * The destination version of askOriginNumber, with the same retry loop through nextStep.
     */
    void askDestinationNumber() {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        input.setHint(getString(R.string.hint_type_destination_number));
        input.setSingleLine();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        final int padding = dpToPx(15);
        input.setLayoutParams(lp);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(padding, padding, padding, 0);
        linearLayout.setLayoutParams(lp);
        linearLayout.addView(input);
        alert.setView(linearLayout);

        alert.setCancelable(false)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getSession().getDestination().setNumber(input.getText().toString());

                        hideKeyboard(input.getApplicationWindowToken());
                        dialog.cancel();

                        nextStep();
                    }
                }).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = alert.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_FORCED);
            }
        });

        dialog.show();
    }

    /**
     * Folds or unfolds the forecast area and swaps the arrow icon token to match.
     */
    void toggleTop() {
        if (forecastContainer.getVisibility() == View.VISIBLE) {
            forecastContainer.setVisibility(View.GONE);
            expandTopButton.setText("{gmd_expand_more}");
        } else {
            forecastContainer.setVisibility(View.VISIBLE);
            expandTopButton.setText("{gmd_expand_less}");
        }
    }

    /**
     * During a ride with a visible taxi, the camera follows the taxi once the trip has started and
     * otherwise frames the taxi's route to the pickup; with no taxi it frames the passenger route.
     * With no ride, it returns to my place while no destination is set and otherwise frames the
     * route.
     */
    void centerMap() {
        Booking booking = getRide();

        if (hasActiveRide()) {
            if (taxiMarker != null && taxiMarker.isVisible()) {
                if (booking.getRequests().get(0).getStatus().equals(RideRequest.RideStatus.REQUEST_STARTED)) {
                    animateCameraToPosition(taxiMarker.getPosition());
                } else {
                    zoomToDriverRoute();
                }
            } else {
                zoomToRoute();
            }
        } else {
            if (getSession().getDestination() == null) {
                stopCameraIdleListener();
                selectMyPlace();
            } else {
                zoomToRoute();
            }
        }
    }

    void onRecentPlaceClick(final AdapterView<?> list, View view, final int position, long id) {

        // The choice runs 200 ms later and goes to whichever field has focus at that moment, or to
        // neither if focus has moved away.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                stopCameraIdleListener();
                Location2 place = (Location2) list.getItemAtPosition(position);

                if (originEdit.isFocused()) {
                    setOrigin(place, false);
                } else if (destinationEdit.isFocused()) {
                    setDestination(place);
                }
            }
        }, 200);
    }

    void onSearchPlaceClick(final AdapterView<?> list, View view, final int position, long id) {

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Location2 place = (Location2) list.getItemAtPosition(position);

                stopCameraIdleListener();

                if (originEdit.isFocused()) {
                    setOrigin(place, false);
                } else if (destinationEdit.isFocused()) {
                    setDestination(place);
                }
            }
        }, 200);
    }

    boolean showVersion() {
        showMessage(getString(R.string.app_name) + " Vers\u00e3o: " + getApp().getAppVersion(this));

        return false;
    }

    /**
     * Focusing the origin stops the idle listener, forces the keyboard open and shows the
     * bookmarks with the my-place row; losing focus hides the bookmarks.
     */
    void onOriginFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            stopCameraIdleListener();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        showBookmarks(hasFocus);
        showSearchResults(false);
        showSummaryContainer(false);
        showMyPlace(true);
        searchOriginButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);

        if (searchOriginButton.getVisibility() == View.VISIBLE) {
            // The right padding is 44 dp while the search button shows and 10 dp otherwise.
            originEdit.setPadding(originEdit.getPaddingLeft(), originEdit.getPaddingTop(), dpToPx(44), originEdit.getPaddingBottom());
        } else {
            originEdit.setPadding(originEdit.getPaddingLeft(), originEdit.getPaddingTop(), dpToPx(10), originEdit.getPaddingBottom());
        }
    }

    /**
     * Works like the origin handler, except the my-place row is hidden, so my place can only be
     * picked as the origin.
     */
    void onDestinationFocusChange(View view, boolean hasFocus) {

        if (hasFocus) {
            stopCameraIdleListener();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        showBookmarks(hasFocus);
        showSearchResults(false);
        showSummaryContainer(false);
        showMyPlace(false);
        searchDestinationButton.setVisibility(hasFocus ? View.VISIBLE : View.GONE);

        if (searchDestinationButton.getVisibility() == View.VISIBLE) {
            destinationEdit.setPadding(destinationEdit.getPaddingLeft(), destinationEdit.getPaddingTop(), dpToPx(44), originEdit.getPaddingBottom());
        } else {
            destinationEdit.setPadding(destinationEdit.getPaddingLeft(), destinationEdit.getPaddingTop(), dpToPx(10), originEdit.getPaddingBottom());
        }
    }

    /**
     * Puts the last geocoded fix back as the origin; with no fix yet, currentPlace is null and the
     * origin stays unchanged.
     */
    void selectMyPlace() {
        applyCurrentPlace(null);
    }

    void applyCurrentPlace(final ResultCallback<Void> callback) {
        setMyPlaceLabels(currentPlace);

        // Passing false makes setOrigin move the camera and redraw the route.
        setOrigin(currentPlace, false);
        loadRecentPlaces();

        if (callback != null) {
            callback.onResult(null);
        }
    }

    /**
     * Used for automatic origins: passing true tells setOrigin not to move the camera or redraw
     * the route.
     */
    private void useOriginLocation(Location2 place) {
        setMyPlaceLabels(place);
        setOrigin(place, true);
    }

    /**
     * Fetched only while the application object has no cooperatives cached, so later screens reuse
     * the list.
     */
    private void loadCooperatives() {
        if (getApp().getCooperatives() == null) {
            new TripApi().loadCooperatives(context, new ResultCallback<List<Vehicle>>() {
                @Override
                public void onResult(List<Vehicle> result) {
                    getApp().setCooperatives(result);
                }
            });
        }
    }

    /**
     * Any of the three panels, or the open drawer, counts as an overlay for onBackPressed.
     */
    private boolean isOverlayVisible() {
        return bookmarksContainer.getVisibility() == View.VISIBLE ||
                searchResultsContainer.getVisibility() == View.VISIBLE ||
                summaryContainer.getVisibility() == View.VISIBLE ||
                drawer.isDrawerOpen();
    }

    /**
     * Dispatches on the first command flag found, in this order; an intent with several flags runs
     * only the first matching handler.
     */
    private void handlePushCommand(Intent intent) {
        if (intent.getBooleanExtra("mb.taxi.meiabandeirada.command.newRideRequest", false)) {
            checkPendingRideOnServer();
        } else if (intent.getBooleanExtra("mb.taxi.meiabandeirada.command.coopChanged", false)) {
            onCoopChanged(intent);
        } else if (intent.getBooleanExtra("mb.taxi.meiabandeirada.command.driverChanged", false)) {
            onDriverChanged(intent);
        } else if (intent.getBooleanExtra("mb.taxi.meiabandeirada.command.closeRide", false)) {
            onCloseRide(intent);
        } else if (intent.getBooleanExtra("mb.taxi.meiabandeirada.command.requestRideCancelled", false)) {
            onRideCancelled(intent);
        } else if (intent.getBooleanExtra("mb.taxi.meiabandeirada.command.statusChanged", false)) {
            onStatusChanged(intent);
        } else if (intent.getBooleanExtra("mb.taxi.meiabandeirada.command.driverPosition", false)) {
            onDriverPosition(intent);
        } else if (intent.getBooleanExtra("mb.taxi.meiabandeirada.command.driverArrived", false)) {
            onDriverArrived(intent);
        }
    }

    /**
     * With the idle listener off, camera moves started by the code do not replace the origin with
     * the map center.
     */
    private void stopCameraIdleListener() {
        map.setOnCameraIdleListener(null);
    }

    /**
     * Turned on by map taps and scrolls. While there is no destination and no ride, each camera
     * stop geocodes the center and makes it the origin, without moving the camera again.
     */
    private void startCameraIdleListener() {
        map.setOnCameraIdleListener(new MapboxMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (getSession().getDestination() == null && !hasActiveRide()) {
                    originPin.setVisibility(View.VISIBLE);

                    final CameraPosition target = map.getCameraPosition();

                    if (target != null) {
                        MBApplication.logInfo("[RequestActivity.setupMap.onCameraChange] Changing center: " + target.toString());
                        showFetchingOrigin();

                        reverseGeocode(new LatLng(target.target.getLatitude(), target.target.getLongitude()), new ResultCallback<Location2>() {
                            @Override
                            public void onResult(Location2 currentAddress) {
                                if (currentAddress != null) {
                                    setOrigin(currentAddress, true);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The map view must receive onCreate before getMapAsync; the map field stays null until
     * onMapReady, where the click and scroll hooks are set and the caller's callback runs.
     */
    private void setupMap(Bundle savedInstanceState, final ResultCallback<Void> callback) {
        mapView = (MapView) findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                MBApplication.logInfo("[RequestActivity.setupMap.onMapReady] Map loaded, setup preferences...");
                map = mapboxMap;

                mapboxMap.setMyLocationEnabled(false);
                // Padding is 5 px at the sides and 30/35 dp at the top and bottom; resetRequest
                // restores the same values after setupRideDetails enlarges the bottom.
                mapboxMap.setPadding(5, dpToPx(30), 5, dpToPx(35));
                // Any tap or pan clears field focus, hides the keyboard and turns the idle
                // listener back on, so from then on the origin follows the map.
                mapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        originEdit.clearFocus();
                        destinationEdit.clearFocus();

                        hideKeyboard(originEdit.getWindowToken());
                        hideKeyboard(destinationEdit.getWindowToken());

                        startCameraIdleListener();
                    }
                });
                mapboxMap.setOnScrollListener(new MapboxMap.OnScrollListener() {
                    @Override
                    public void onScroll() {
                        originEdit.clearFocus();
                        destinationEdit.clearFocus();

                        hideKeyboard(originEdit.getWindowToken());
                        hideKeyboard(destinationEdit.getWindowToken());

                        startCameraIdleListener();
                    }
                });

                callback.onResult(null);
            }
        });
    }

    private boolean isNextStepVisible() {
        return nextStepButton.getVisibility() == View.VISIBLE;
    }

    /**
     * Applies a cooperative change for the current solicitation: the new id from the payload goes
     * into the service order, the old driver is cleared, and the cooperative reloads with a flash.
     */
    private void onCoopChanged(Intent intent) {
        if (getApp().hasCurrentRequest(context) && getApp().isCurrentSolicitation(context, intent)) {
            try {
                JSONObject payload = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload"));
                Integer coopId = payload.getInt("CoCooperativa");
                Booking booking = getRide();

                if (booking.getServiceOrder() != null) {
                    booking.getServiceOrder().setCooperativeId(coopId);
                    resetDriverView();
                    loadCooperative(true);
                }
            } catch (JSONException e) {
                logException(e);
            }
        }
    }

    /**
     * Shows the arrival message from the payload as a notification whenever a request is current.
     */
    private void onDriverArrived(Intent intent) {
        if (getApp().hasCurrentRequest(context)) {
            try {
                JSONObject payload = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload"));
                String message = payload.getString("Mensagem");
                NotificationHelper.showNotification(getApplicationContext(), getIntent(), "Meia Bandeirada", message, 0);
            } catch (JSONException e) {
                logException(e);
            }
        }
    }

    /**
     * Loads the cooperative for the current service order, and with flash set the cooperative area
     * ripples; without a service order nothing happens.
     */
    private void loadCooperative(final Boolean flash) {
        final ServiceOrder so = getRide().getServiceOrder();

        if (so != null) {
            new TripApi().loadCooperative(context, so.getCooperativeId(), new ResultCallback<Vehicle>() {
                @Override
                public void onResult(Vehicle vehicle) {
                    setCooperative(vehicle);

                    if (flash) {
                        flashRipple(coopContainer);
                    }
                }
            });
        }
    }

    /**
     * Applies a driver change for the current solicitation by writing the new driver id into the
     * service order and reloading the driver with a flash.
     */
    private void onDriverChanged(Intent intent) {
        if (getApp().hasCurrentRequest(context) && getApp().isCurrentSolicitation(context, intent)) {
            try {
                JSONObject payload = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload"));
                Integer driverId = payload.getInt("CoTaxista");
                Booking booking = getRide();

                if (booking.getServiceOrder() != null) {
                    booking.getServiceOrder().setDriverId(driverId);
                    loadDriver(true);
                }
            } catch (JSONException e) {
                logException(e);
            }
        }
    }

    /**
     * Driver loads ripple coopContainer too, the same area used for cooperative changes.
     */
    private void loadDriver(final Boolean flash) {
        final ServiceOrder so = getRide().getServiceOrder();

        if (so != null) {
            new TripApi().loadDriver(context, so.getDriverId(), new ResultCallback<Driver>() {
                @Override
                public void onResult(Driver driver) {
                    setDriver(driver);

                    if (flash) {
                        flashRipple(coopContainer);
                    }
                }
            });
        }
    }

    /**
     * Moves the taxi only for the current ride, and only when the payload's driver matches the
     * service order's driver; a 0.0 latitude or longitude counts as no position and is only
     * logged.
     */
    private void onDriverPosition(Intent intent) {
        if (getApp().hasCurrentRequest(context) && getApp().isCurrentRide(context, intent)) {
            try {
                JSONObject payload = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload"));
                Integer cooperatorId = payload.getInt("CoTaxista");
                Double lat = payload.getDouble("LatitudeTaxi");
                Double lng = payload.getDouble("LongitudeTaxi");

                Booking booking = getRide();

                if (booking.getServiceOrder() != null && booking.getServiceOrder().getDriverId() != null && booking.getServiceOrder().getDriverId().equals(cooperatorId)) {

                    if (!Double.valueOf(0.0).equals(lat) && !Double.valueOf(0.0).equals(lng)) {
                        updateDriverPosition(lat, lng);
                    } else {
                        MBApplication.logInfo("[RequestActivity.setupDriverView] Invalid driver location " + lat + ":" + lng);
                    }
                } else {
                    MBApplication.logInfo("[RequestActivity.setupDriverView] There is no available position for Driver " + (booking.getDriver() != null ? booking.getDriver().getPrefix() : null));
                }
            } catch (JSONException e) {
                logException(e);
            }
        }
    }

    /**
     * Creates the taxi marker on first use, glides it to the new point, then routes from the taxi
     * to its next stop and updates the arrival forecast; it ends with the arrival check.
     */
    private void updateDriverPosition(Double lat, Double lng) {
        final Booking booking = getRide();
        final LatLng position = new LatLng(lat, lng);

        if (taxiMarker == null) {
            IconFactory iconFactory = IconFactory.getInstance(context);
            Bitmap taxi = getScaledBitmap("ic_taxi", toPx(markerSizePx), toPx(markerSizePx));

            MarkerViewOptions taxiMarkerOptions = new MarkerViewOptions()
                    .position(position)
                    .icon(iconFactory.fromBitmap(taxi));
            taxiMarker = map.addMarker(taxiMarkerOptions);
        }

        animateTaxiMarker(position);
        taxiMarker.setVisible(true);

        LocationApi locationApi = new LocationApi();
        // Started rides route to the destination marker and others to the origin marker, so the
        // matching marker must exist at this point.
        final Boolean started = booking.getRequests().get(0).getStatus().equals(RideRequest.RideStatus.REQUEST_STARTED);

        LatLng destination;

        if (started) {
            destination = destinationMarker.getPosition();
        } else {
            destination = originMarker.getPosition();

            Location driverLocation = new Location("");
            driverLocation.setLatitude(position.getLatitude());
            driverLocation.setLongitude(position.getLongitude());

            Location originLocation = new Location("");
            originLocation.setLatitude(originMarker.getPosition().getLatitude());
            originLocation.setLongitude(originMarker.getPosition().getLongitude());

            // The departure button shows while the taxi is within 1000 m of the pickup: 850 m
            // shows it and 1,200 m hides it.
            if (driverLocation.distanceTo(originLocation) < 1000) {
                departureButton.setVisibility(View.VISIBLE);
            } else {
                departureButton.setVisibility(View.GONE);
            }

            if (driverLocation.distanceTo(originLocation) < 1000) {
                departureButton.setVisibility(View.VISIBLE);
            } else {
                departureButton.setVisibility(View.GONE);
            }
        }

        locationApi.loadRouteBetween(context, position, destination, new ResultCallback<DirectionsResult>() {
            @Override
            public void onResult(DirectionsResult directionsResult) {

                if (directionsResult != null) {
                    Integer minutesToAdd;

                    // After the start, the forecast is the arrival at the destination and the
                    // camera follows the taxi. Before the start, the stored passenger route
                    // duration is added to the taxi's time to the pickup. The sum is added to now
                    // as minutes: 12 plus 25 at 14:00 shows 14:37.
                    if (started) {
                        minutesToAdd = directionsResult.getDuration();
                        animateCameraTo(position);
                    } else {
                        minutesToAdd = getSession().getRouteDuration() + directionsResult.getDuration();
                        drawDriverRoute(directionsResult);
                    }

                    GregorianCalendar calendar = new GregorianCalendar(new Locale("pt", "BR"));
                    calendar.add(Calendar.MINUTE, minutesToAdd);
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", new Locale("pt", "BR"));
                    forecastText.setText(format.format(calendar.getTime()));
                    forecastText.setTextColor(getResources().getColor(R.color.mb_tertiary));
                }
            }
        });

        checkDriverArrived();
    }

    /**
     * Each taxi position update asks the server for the ride until the arrival time is positive,
     * then notifies once and stops asking; a null ride shows a network error.
     */
    private void checkDriverArrived() {
        if (getApp().hasCurrentRequest(context) && !driverArrivedNotified) {
            new TripApi().loadCurrentRide(context, new ResultCallback<Booking>() {
                @Override
                public void onResult(Booking booking) {

                    if (booking != null) {
                        if (booking.getServiceOrder() != null && booking.getServiceOrder().getArrivalTime() > 0) {
                            driverArrivedNotified = true;
                            NotificationHelper.showNotification(getApplicationContext(), getIntent(), "Meia Bandeirada", "Seu taxi est\u00e1 no local.", 0);
                        }
                    } else {
                        showMessage(getString(R.string.error_network));
                    }

                    BaseActivity.dismissProgress();
                }
            });
        }
    }

    private void loadPendingRide() {
        loadRide(false);
    }

    /**
     * Reloads the current ride from the server. With notify true, the map button and follow panel
     * stay as they are and the van-offer check is skipped; false is the first load, which shows
     * them. Once the arrival has been notified the reload is skipped, and the follow view stays as
     * it stands.
     */
    private void loadRide(final Boolean notify) {
        if (getApp().hasCurrentRequest(context)) {
            showFollowView(notify);

            if (!driverArrivedNotified) {
                new TripApi().loadCurrentRide(context, new ResultCallback<Booking>() {
                    @Override
                    public void onResult(Booking booking) {

                        if (booking != null) {
                            setRide(booking);

                            // A closed ride ends with the receipt and a ride this user cancelled
                            // shows the cancel dialog; any other ride is drawn, and its
                            // cooperative and driver are loaded.
                            if (isRideClosed()) {
                                finishRide(getRide().getServiceOrder().getTotalValue());
                            } else if (isRideCancelledForUser()) {
                                showRideCancelledDialog();
                            } else {
                                setupRide(notify);
                                loadCooperative(false);
                                loadDriver(false);

                                if (booking.getServiceOrder() != null && booking.getServiceOrder().getArrivalTime() > 0) {
                                    driverArrivedNotified = true;

                                    NotificationHelper.showNotification(getApplicationContext(), getIntent(), "Meia Bandeirada", "Seu taxi est\u00e1 no local.", 0);
                                }
                            }
                        } else {
                            showMessage(getString(R.string.error_network));
                        }

                        BaseActivity.dismissProgress();
                    }
                });
            }
        }
    }

    /**
     * True only when the first request is cancelled and is the one recorded by
     * confirmCancellation; a cancellation by anyone else returns false.
     */
    private Boolean isRideCancelledForUser() {
        RideRequest request = getRide().getRequests().get(0);
        return getApp().getCancelledRequestId().equals(request.getId()) && request.getStatus().equals(RideRequest.RideStatus.REQUEST_CANCELLED);
    }

    /**
     * On OK, the ride is added to the front of the loaded history, if there is one, and the screen
     * resets.
     */
    private void showRideCancelledDialog() {
        showOkDialog(getString(R.string.dialog_ride_cancelled), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                RideSummary summary = new RideSummary(getRide());

                if (getApp().getRideHistory() != null) {
                    getApp().getRideHistory().add(0, summary);
                }

                resetRequest();
            }
        });
    }

    /**
     * Applies a status push to the first request of the loaded ride and reacts to two of the
     * states; with no loaded requests, the whole ride is reloaded instead.
     */
    private void onStatusChanged(Intent intent) {
        if (getApp().isCurrentSolicitation(context, intent)) {
            String payload = null;
            RideRequest.RideStatus status;
            try {
                // A bad payload leaves the text null and only prints the error; that null is
                // passed to fromString as it is.
                payload = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload")).getString("Status");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            status = RideRequest.RideStatus.fromString(payload);

            Booking booking = getRide();

            if (booking != null && !booking.getRequests().isEmpty()) {
                booking.getRequests().get(0).setStatus(status);

                switch (status) {
                    case CLOSED_AGGREGATION:

                        // Closed aggregation with no service order yet triggers a reload to fetch
                        // one.
                        if (booking.getServiceOrder() == null) {
                            loadRide(true);
                        }

                        break;
                    // Once the ride starts, cancelling is no longer offered, and the
                    // taxi-to-pickup line and its forecast go away.
                    case REQUEST_STARTED:
                        cancelContainer.setVisibility(View.GONE);

                        removeDriverRoute();
                        taxiForecastContainer.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }

                updateStatus();
            } else {
                loadPendingRide();
            }
        }
    }

    /**
     * Only cancellations of the current solicitation that isCancelledByUser does not flag open the
     * dialog.
     */
    private void onRideCancelled(Intent intent) {
        if (getApp().isCurrentSolicitation(context, intent) && !getApp().isCancelledByUser(intent)) {
            showRideCancelledDialog();
        }
    }

    private Boolean isRideClosed() {
        Booking booking = getRide();
        return booking.getServiceOrder() != null && booking.getServiceOrder().getStatus().equals(ServiceOrder.ServiceStatus.CLOSED_RIDE);
    }

    /**
     * Both dialog buttons share one listener, so either one stores the summary at the front of the
     * history and resets the screen.
     */
    private void finishRide(Double receiptValue) {
        final RideSummary summary = new RideSummary(getRide());
        summary.setTotalValue(receiptValue);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (getApp().getRideHistory() != null) {
                    getApp().getRideHistory().add(0, summary);
                }

                resetRequest();
            }
        };

        showRideFinishedDialog(summary, okListener, okListener);
    }

    /**
     * The total from the payload defaults to 0 when it is missing or unreadable; the ride ends
     * only if the push is for the current ride.
     */
    private void onCloseRide(Intent intent) {
        Double receiptValue = 0d;

        try {
            JSONObject payload = new JSONObject(intent.getStringExtra("mb.taxi.meiabandeirada.command.payload"));
            receiptValue = payload.getDouble("ValorTotal");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (getApp().isCurrentRide(context, intent)) {
            finishRide(receiptValue);
        }
    }

    /**
     * Stores a new origin and updates the field. With markerDragged true (automatic or map-center
     * origins), the camera and route stay where they are; with false, the camera centers on the
     * place and the route is redrawn.
     */
    private void setOrigin(Location2 place, Boolean markerDragged) {

        if (place != null) {
            getSession().setOrigin(place);

            ((ImageView) findViewById(R.id.origin_icon)).setImageResource(R.drawable.ic_origin);
            findViewById(R.id.origin_progress).setVisibility(View.GONE);
            findViewById(R.id.origin_icon).setVisibility(View.VISIBLE);

            // A real origin marker is placed only once a destination marker is showing or a ride
            // is active; before that, the origin pin view marks the origin.
            if ((destinationMarker != null && destinationMarker.isVisible()) || hasActiveRide()) {
                setOriginMarker(new LatLng(place.getLatitude(), place.getLongitude()));
            }

            if (!markerDragged) {
                centerOn(new LatLng(place.getLatitude(), place.getLongitude()));
                drawRoute();
            }

            originEdit.setText(place.getName());
            originEdit.clearFocus();

            // The bookmarks stay open if focus already sits in the destination field.
            if (!destinationEdit.isFocused()) {
                showBookmarks(false);
            }

            showSearchResults(false);
            hideKeyboard(originEdit.getWindowToken());
        }
    }

    /**
     * Stores a destination, shows its marker and draws the route. While the origin pin still
     * shows, the session origin must already be set, since the pin is swapped for a marker at that
     * origin.
     */
    private void setDestination(Location2 place) {

        if (place != null) {
            LatLng destination = new LatLng(place.getLatitude(), place.getLongitude());

            if (originPin.getVisibility() == View.VISIBLE) {
                originPin.setVisibility(View.GONE);
                setOriginMarker(new LatLng(getSession().getOrigin().getLatitude(), getSession().getOrigin().getLongitude()));
            }

            getSession().setDestination(place);
            setDestinationMarker(destination);

            destinationSearchIcon.setVisibility(View.GONE);
            destinationIcon.setVisibility(View.VISIBLE);

            drawRoute();

            destinationEdit.setText(place.getName());
            destinationEdit.clearFocus();

            showBookmarks(false);
            showSearchResults(false);
            hideKeyboard(destinationEdit.getWindowToken());
        }
    }

    private void showInfoFields(boolean visible) {
        originInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
        destinationInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing the bookmarks refreshes the my-place labels and hides next step; hiding them changes
     * only the container.
     */
    private void showBookmarks(boolean showBookmarks) {

        if (showBookmarks) {
            showCurrentPlace();

            nextStepButton.setVisibility(View.GONE);
        }

        bookmarksContainer.setVisibility(showBookmarks ? View.VISIBLE : View.GONE);
    }

    /**
     * Showing the results starts the spinner; searchOrigin and searchDestination hide it when the
     * list arrives.
     */
    private void showSearchResults(boolean showSearchResults) {

        if (showSearchResults) {
            nextStepButton.setVisibility(View.GONE);
        }

        searchResultsContainer.setVisibility(showSearchResults ? View.VISIBLE : View.GONE);
        showSearchProgress(showSearchResults);
    }

    private void showMyPlace(boolean showSearchContainer) {
        findViewById(R.id.my_place_title).setVisibility(showSearchContainer ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_my_place).setVisibility(showSearchContainer ? View.VISIBLE : View.GONE);
    }

    /**
     * Fields that the user's account turns off are hidden here, but this method never shows them
     * again.
     */
    private void showSummaryContainer(boolean showSummary) {
        summaryContainer.setVisibility(showSummary ? View.VISIBLE : View.GONE);

        callTaxiButton.setVisibility(showSummary ? View.VISIBLE : View.GONE);

        if (!getApp().getLoggedUser(context).isProjectsEnabled()) {
            projectsTitle.setVisibility(View.GONE);
            editProjectsButton.setVisibility(View.GONE);
            helpProjectsButton.setVisibility(View.GONE);
            projectsSeparator.setVisibility(View.GONE);
        }

        if (!getApp().getLoggedUser(context).isObservationEnabled()) {
            observationTitle.setVisibility(View.GONE);
            editObservationButton.setVisibility(View.GONE);
            helpObservationButton.setVisibility(View.GONE);
            observationSeparator.setVisibility(View.GONE);
        }

        if (!getApp().getLoggedUser(context).isCauseRequired()) {
            causeTitle.setVisibility(View.GONE);
            editCauseButton.setVisibility(View.GONE);
            causeSeparator.setVisibility(View.GONE);
        }
    }

    private void showSearchProgress(boolean showSearchProgress) {
        searchPlacesList.setVisibility(showSearchProgress ? View.GONE : View.VISIBLE);
        findViewById(R.id.progress_search).setVisibility(showSearchProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the screen to an empty request, covering map padding, buttons, toggles (shared yes,
     * one passenger, unscheduled), app state, texts, lines and markers; then the recent places
     * reload and my place becomes the origin again.
     */
    private void resetRequest() {
        map.setPadding(5, dpToPx(30), 5, dpToPx(35));

        showMapButton.setVisibility(View.INVISIBLE);
        showSummaryButton.setVisibility(View.GONE);
        searchContainer.setVisibility(View.VISIBLE);

        followContainer.setVisibility(View.GONE);
        departureButton.setVisibility(View.GONE);
        cancelContainer.setVisibility(View.GONE);
        selectShareYes();
        selectOnePassenger();
        selectScheduleNo();
        // The app state is reset before the views, so the later selectMyPlace writes the origin
        // into fresh state.
        getApp().resetState(context);
        originInfo.setText("");

        originInfo.setVisibility(View.GONE);

        destinationInfo.setText("");
        destinationInfo.setVisibility(View.GONE);

        destinationIcon.setVisibility(View.GONE);
        destinationSearchIcon.setVisibility(View.VISIBLE);

        editProjectsButton.setText(getString(R.string.btn_choose));
        editObservationButton.setText(getString(R.string.btn_edit));
        originEdit.setText("");
        destinationEdit.setText("");
        rideIdText.setTextColor(getResources().getColor(R.color.mb_inactive));
        rideIdText.setText(getString(R.string.example_following_id));
        forecastText.setTextColor(getResources().getColor(R.color.mb_inactive));
        forecastText.setText(getString(R.string.example_forecast));

        removeRouteLines();
        resetDriverView();
        removeMainMarkers();
        removeAltMarkers();
        removeSecondaryMarkers();
        fetchRecentPlaces();

        selectMyPlace();
    }

    /**
     * Shows the loading text and spinner in the origin field until setOrigin restores the icon.
     */
    private void showFetchingOrigin() {
        originEdit.setText(getString(R.string.progress_fetching_place_data));
        findViewById(R.id.origin_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.origin_icon).setVisibility(View.GONE);

        hideKeyboard(originEdit.getWindowToken());
        originEdit.clearFocus();
    }

    /**
     * Replaces the taxi's route line and frames taxi, route and pickup with 50 dp padding, while
     * the taxi forecast shows the route's duration text. Both taxiMarker and originMarker must
     * exist.
     */
    private void drawDriverRoute(DirectionsResult directionsResult) {

        if (directionsResult.getPoints() != null) {
            Location driverLocation = new Location("");
            driverLocation.setLatitude(taxiMarker.getPosition().getLatitude());
            driverLocation.setLongitude(taxiMarker.getPosition().getLongitude());

            removeDriverRoute();

            PolylineOptions polyLineOptions = new PolylineOptions()
                    .color(Color.parseColor("#95000000"))
                    .addAll(directionsResult.getPoints())
                    .width(4.5f);

            routeLine = map.addPolyline(polyLineOptions);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(taxiMarker.getPosition());

            for (LatLng mapPoint : directionsResult.getPoints()) {
                builder.include(mapPoint);
            }

            builder.include(originMarker.getPosition());

            taxiForecastText.setText(directionsResult.getDurationText());
            taxiForecastContainer.setVisibility(View.VISIBLE);
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(50)));
        }
    }

    private void resetCoopView() {
        coopName.setText(getString(R.string.example_coop_title));
        coopName.setTextColor(getResources().getColor(R.color.mb_inactive));
        coopIcon.setTextColor(getResources().getColor(R.color.mb_inactive));

        inactiveText.setVisibility(View.VISIBLE);
        contactText.setVisibility(View.GONE);
    }

    /**
     * Removing the taxi marker and nulling the field makes the next position update create a fresh
     * marker.
     */
    private void resetDriverView() {
        driverPrefix.setText(getString(R.string.example_driver_prefix));
        driverPrefix.setTextColor(getResources().getColor(R.color.mb_inactive));
        driverName.setText(getString(R.string.example_driver_name));
        driverName.setTextColor(getResources().getColor(R.color.mb_inactive));
        driverPlate.setText(getString(R.string.example_plate));
        driverPlate.setTextColor(getResources().getColor(R.color.mb_inactive));
        driverCar.setText(getString(R.string.example_car));
        driverCar.setTextColor(getResources().getColor(R.color.mb_inactive));
        driverIcon.setTextColor(getResources().getColor(R.color.mb_inactive));
        carIcon.setTextColor(getResources().getColor(R.color.mb_inactive));

        if (taxiMarker != null) {
            taxiMarker.remove();
            taxiMarker = null;
        }

        taxiForecastContainer.setVisibility(View.GONE);
        forecastText.setTextColor(getResources().getColor(R.color.mb_inactive));
        forecastText.setText(getString(R.string.example_forecast));

        removeDriverRoute();
    }

    private void removeDriverRoute() {

        if (routeLine != null) {
            routeLine.remove();
        }
    }

    private void removeRouteLines() {

        if (routeLines != null) {

            for (Polyline line : routeLines) {
                line.remove();
            }

            routeLines.clear();
        }
    }

    private void removeDestinationMarker() {

        if (destinationMarker != null) {
            destinationMarker.remove();
            destinationMarker = null;
        }
    }

    private void removeAltDestinationMarker() {

        if (altDestinationMarker != null) {
            altDestinationMarker.remove();
            altDestinationMarker = null;
        }
    }

    private void removeSecondaryDestinationMarker() {

        if (secondaryDestinationMarker != null) {
            secondaryDestinationMarker.remove();
            secondaryDestinationMarker = null;
        }
    }

    /**
     * Removing the origin marker shows the screen pin again, which then marks the origin.
     */
    private void removeOriginMarker() {
        originPin.setVisibility(View.VISIBLE);

        if (originMarker != null) {
            originMarker.remove();
            originMarker = null;
        }
    }

    private void removeAltOriginMarker() {

        if (altOriginMarker != null) {
            altOriginMarker.remove();
            altOriginMarker = null;
        }
    }

    private void removeSecondaryOriginMarker() {

        if (secondaryOriginMarker != null) {
            secondaryOriginMarker.remove();
            secondaryOriginMarker = null;
        }
    }

    /**
     * Sends the request and handles the answer by status code: a new ride loads at once, while
     * other codes show an error dialog whose OK runs a follow-up step.
     */
    private void createRide() {
        showProgress(getString(R.string.progress_create_request), originEdit.getWindowToken(), destinationEdit.getWindowToken());

        new LocationApi().requestRide(context, routeDurationMillis, new ResultCallback<StatusCodes>() {
            @Override
            public void onResult(StatusCodes status) {

                // Any ride id in the answer is stored as current whatever the code, so
                // loadPendingRide can find it.
                if (status.getRide() != null) {
                    getApp().setCurrentRequestId(context, status.getRide());
                }

                if (status.getCode() == StatusCodes.STATUS_NEW) {
                    loadPendingRide();
                } else {
                    DialogInterface.OnClickListener listener = null;

                    // For STATUS_ACTIVE the server message is replaced with the default error. On
                    // OK, STATUS_CANCELLED opens projects and STATUS_PAID opens the observation
                    // dialog; any unlisted code gets a null listener.
                    if (status.getCode() == StatusCodes.STATUS_ACTIVE) {
                        status.setMessage(getString(R.string.error_default));

                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadPendingRide();
                            }
                        };
                    } else if (status.getCode() == StatusCodes.STATUS_DONE) {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadPendingRide();
                            }
                        };
                    } else if (status.getCode() == StatusCodes.STATUS_CANCELLED) {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editProjects();
                            }
                        };
                    } else if (status.getCode() == StatusCodes.STATUS_PAID) {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                editObservation();
                            }
                        };
                    } else if (status.getCode() == StatusCodes.STATUS_FAILED) {
                        listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loadPendingRide();
                            }
                        };
                    }

                    BaseActivity.dismissProgress();
                    showErrorDialog(status.getMessage(), listener);
                }
            }
        });
    }

    /**
     * The first argument names the side (origem or destino), and the second says whether the
     * number was missing (informado) or wrong (corrigido).
     */
    private void showIncorrectNumberError(boolean origin, boolean missing) {
        showMessage(String.format(getString(R.string.error_incorrect_number), origin ? "origem" : "destino", missing ? "informado" : "corrigido"));
    }

    private void showErrorDialog(String message, DialogInterface.OnClickListener listener) {
        if (message == null) {
            message = getString(R.string.error_default);
        }

        showOkDialog(message, listener);
    }

    /**
     * The search bias point is the last geocoded fix when present, and otherwise the base location
     * from getLocation.
     */
    private Location getMyLocation() {
        Location currentLocation;

        if (currentPlace == null) {
            MBApplication.logInfo("[RequestActivity.getMyLocation] MyLocation null, using my base location " + getLocation().getLatitude() + ":" + getLocation().getLongitude());
            currentLocation = getLocation();
        } else {
            currentLocation = new Location("");
            currentLocation.setLatitude(currentPlace.getLatitude());
            currentLocation.setLongitude(currentPlace.getLongitude());
        }

        return currentLocation;
    }

    private void fetchAddress(String lat, String lng, final ResultCallback<Location2> callback) {
        new ProfileApi().fetchAddress(context, lat, lng, new ResultCallback<Location2>() {
            @Override
            public void onResult(Location2 address) {
                callback.onResult(address);
            }
        });
    }

    private void reverseGeocode(LatLng newCenter, final ResultCallback<Location2> callback) {
        LocationApi locationApi = new LocationApi();

        locationApi.loadAddressByLocation(context, new LatLng(newCenter.getLatitude(), newCenter.getLongitude()), new ResultCallback<Location2>() {
            @Override
            public void onResult(Location2 address) {
                callback.onResult(address);
            }
        });
    }

    private void centerOn(LatLng center) {
        animateCameraTo(center);
    }

    private void showCurrentPlace() {
        if (currentPlace != null) {
            setMyPlaceLabels(currentPlace);
        }
    }

    private void setMyPlaceLabels(Location2 place) {
        if (place != null) {
            myPlaceTitle.setText(place.getName());
            myPlaceDescription.setText(place.getDescription());
        }
    }

    /**
     * Starts a route request when both places exist and shows next step at once, before the route
     * returns; otherwise it hides next step and returns false.
     */
    private boolean drawRoute() {
        boolean result = false;
        Location2 origin = getSession().getOrigin();
        Location2 destination = getSession().getDestination();

        if (origin != null && destination != null) {
            LatLng currentCenter = new LatLng(origin.getLatitude(), origin.getLongitude());
            animateCameraTo(currentCenter);
            removeRouteLines();

            LatLng originLatLng = new LatLng(origin.getLatitude(), origin.getLongitude());
            LatLng destinationLatLng = new LatLng(destination.getLatitude(), destination.getLongitude());

            findViewById(R.id.progress_bar_search).setVisibility(View.VISIBLE);
            requestRoute(originLatLng, destinationLatLng);
            nextStepButton.setVisibility(View.VISIBLE);
            result = true;
        } else {
            nextStepButton.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Each answer adds one green segment to routeLines and frames the origin marker, the points
     * and the destination marker (when present) with 35 dp padding. Several calls each move the
     * camera, so the last answer to arrive decides the final view.
     */
    private void requestRoute(LatLng origin, LatLng destination) {

        new LocationApi().loadRouteBetween(context, origin, destination, new ResultCallback<DirectionsResult>() {
            @Override
            public void onResult(DirectionsResult directionsResult) {

                if (directionsResult != null) {
                    // Stores the duration in the app state, and also, multiplied by 1000, as the
                    // text that createRide sends.
                    getApp().getAppState().setRouteDuration(directionsResult.getDuration());
                    routeDistanceText = directionsResult.getDurationText();
                    routeDurationMillis = String.valueOf(directionsResult.getDuration() * 1000);
                    PolylineOptions polyLineOptions = new PolylineOptions().color(Color.parseColor("#3CB371")).width(4.5f);
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(originMarker.getPosition());

                    for (LatLng mapPoint : directionsResult.getPoints()) {
                        polyLineOptions.add(mapPoint);
                        builder.include(mapPoint);
                    }

                    if (destinationMarker != null) {
                        builder.include(destinationMarker.getPosition());
                    }

                    routeLines.add(map.addPolyline(polyLineOptions));
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(35)));
                    findViewById(R.id.progress_bar_search).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Frames only the first passenger segment; both main markers must exist.
     */
    private void zoomToRoute() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(originMarker.getPosition());

        if (!routeLines.isEmpty()) {
            for (LatLng mapPoint : routeLines.get(0).getPoints()) {
                builder.include(mapPoint);
            }
        }

        builder.include(destinationMarker.getPosition());
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(35)));
    }

    private void zoomToDriverRoute() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(taxiMarker.getPosition());

        if (routeLine != null) {
            for (LatLng mapPoint : routeLine.getPoints()) {
                builder.include(mapPoint);
            }
        }

        builder.include(originMarker.getPosition());
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), dpToPx(35)));
    }

    /**
     * Builds and connects the fused location client only once; later calls do nothing, so
     * onGpsEnabled can call it on every focus.
     */
    private synchronized void setupLocationListener() {

        if (locationClient == null) {
            showFetchingOrigin();

            locationClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            locationClient.connect();
            MBApplication.logInfo("[RequestActivity.setupLocationListener] setupLocationListener - connected");
        }
    }

    public void showDatePicker() {
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
        }

        datePickerFragment.show(getFragmentManager(), "datePicker");
    }

    public void showTimePicker() {
        if (timePickerFragment == null) {
            timePickerFragment = new TimePickerFragment();
        }

        timePickerFragment.show(getFragmentManager(), "timePicker");
    }

    /**
     * Uses a fixed zoom of 13 over 600 ms; animateCameraToPosition below keeps the current zoom
     * instead.
     */
    private void animateCameraTo(final LatLng position) {
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(position).zoom(13).build()), 600);
    }

    private void animateCameraToPosition(final LatLng position) {
        map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(position).build()), 600);
    }

    /**
     * Swaps the search area for ride following. On a first load (notify false) the map button and
     * follow panel appear too, and the cancel area shows in both cases.
     */
    private void showFollowView(Boolean notify) {
        searchContainer.setVisibility(View.GONE);

        if (!notify) {
            showMapButton.setVisibility(View.VISIBLE);
            followContainer.setVisibility(View.VISIBLE);
        }

        showBookmarks(false);
        showSearchResults(false);
        showSummaryContainer(false);
        cancelContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Draws a loaded ride in order: details, main markers, routes through the active requests,
     * cooperative, driver, addresses, then the status line; van offers are checked only on the
     * first load.
     */
    private void setupRide(Boolean notify) {
        setupRideDetails();
        setupMainMarkers();
        drawRideRoutes(getActiveRequests());
        setCooperative(getRide().getVehicle());
        setDriver(getRide().getDriver());
        setupAddresses();

        if (!notify) {
            checkVanOffers();
        }

        updateStatus();
    }

    /**
     * Cancelled requests drop out of the routes, and the others keep their server order.
     */
    private List<RideRequest> getActiveRequests() {
        Booking booking = getRide();
        List<RideRequest> activeRequestList = new ArrayList<>();

        for (RideRequest request : booking.getRequests()) {
            if (!request.getStatus().equals(RideRequest.RideStatus.REQUEST_CANCELLED)) {
                activeRequestList.add(request);
            }
        }

        return activeRequestList;
    }

    /**
     * Runs only once the map exists; the bottom padding grows to 95 dp and the center pin is
     * hidden.
     */
    private void setupRideDetails() {

        if (map != null) {
            map.setPadding(5, dpToPx(30), 5, dpToPx(95));
            originPin.setVisibility(View.GONE);
            RideRequest request = getRide().getRequests().get(0);

            passengersText.setText(Integer.valueOf(request.getPassengers()).toString());
            companyText.setText(getApp().getLoggedUser(context).getCompanyName().toUpperCase());

            SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "BR"));
            SimpleDateFormat tf = new SimpleDateFormat("HH:mm", new Locale("pt", "BR"));

            String statusMessage = request.isScheduled() ? getString(R.string.status_detail_scheduled) : getString(R.string.status_detail_requested);

            // The date and time come from the first request, and the ride id appears once a
            // service order exists.
            String date = dtf.format(request.getDate().getTime());
            String time = tf.format(request.getDate().getTime());
            requestDetailText.setText(String.format(getString(R.string.status_detail), statusMessage, date, time));

            ServiceOrder so = getRide().getServiceOrder();

            if (so != null) {
                rideIdText.setTextColor(getResources().getColor(R.color.mb_tertiary));
                rideIdText.setText(so.getId().toString());
            }
        }
    }

    /**
     * Greets the user by the first word of their name, upper-cased, and builds each address line
     * from street, number and the non-blank complement and neighborhood, for example "Oak Street,
     * 12 - Block B - Centre".
     */
    private void setupAddresses() {
        RideRequest request = getRide().getRequests().get(0);
        greetingsText.setText(String.format(getString(R.string.status_greetings), request.getUser().getName().toUpperCase().split(" ")[0]));

        String complementFrom = ((request.getOrigin().getComplement() != null && !request.getOrigin().getComplement().trim().equals("")) ? String.format(" - %s", request.getOrigin().getComplement()) : "");
        complementFrom += ((request.getOrigin().getNeighborhood() != null && !request.getOrigin().getNeighborhood().trim().equals("")) ? String.format(" - %s", request.getOrigin().getNeighborhood()) : "");
        fromAddressText.setText(String.format("%s, %s%s", request.getOrigin().getStreet(), request.getOrigin().getNumber(), complementFrom));
        String complementTo = ((request.getDestination().getComplement() != null && !request.getDestination().getComplement().trim().equals("")) ? String.format(" - %s", request.getDestination().getComplement()) : "");
        complementTo += ((request.getDestination().getNeighborhood() != null && !request.getDestination().getNeighborhood().trim().equals("")) ? String.format(" - %s", request.getDestination().getNeighborhood()) : "");
        toAddressText.setText(String.format("%s, %s%s", request.getDestination().getStreet(), request.getDestination().getNumber(), complementTo));
    }

    /**
     * Each check below overrides the message set by the one before it, so the order sets the
     * precedence: created, then shared (OPEN_AGGREGATION and not scheduled), then scheduled, then
     * cooperative assigned, then driver assigned, then started. An id of 0 counts the same as
     * null. The scheduled check reads the booked request.
     */
    private void updateStatus() {
        // The progress bar shows by default and is hidden for scheduled rides and once a driver is
        // assigned.
        ServiceOrder so = getRide().getServiceOrder();
        RideRequest request = getRide().getRequests().get(0);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress_bar_request);
        String statusMessage = getString(R.string.status_ride_created);
        pb.setVisibility(View.VISIBLE);

        if (request.getStatus().equals(RideRequest.RideStatus.OPEN_AGGREGATION) && !request.isScheduled()) {
            statusMessage = getString(R.string.status_ride_shared);
        }

        if (request.isScheduled()) {
            statusMessage = getString(R.string.status_ride_scheduled);
            pb.setVisibility(View.INVISIBLE);
        }

        if (so != null && so.getCooperativeId() != null && so.getCooperativeId() != 0) {
            statusMessage = getString(R.string.status_ride_has_coop_but_no_taxi);

            if (so.getDriverId() != null && so.getDriverId() != 0) {
                statusMessage = getString(R.string.status_ride_has_taxi_but_not_started);

                if (request.getStatus().equals(RideRequest.RideStatus.REQUEST_STARTED)) {
                    statusMessage = getString(R.string.status_ride_started);
                    cancelContainer.setVisibility(View.GONE);
                }

                pb.setVisibility(View.INVISIBLE);
            } else {
                // A cooperative without a driver hides the departure button.
                departureButton.setVisibility(View.GONE);
            }
        }

        requestStatusText.setText(statusMessage);
    }

    /**
     * Stores the vehicle on the ride and fills the cooperative card; a null vehicle clears both
     * the driver and cooperative cards. The status line is recomputed either way.
     */
    private void setCooperative(Vehicle vehicle) {
        Booking booking = getRide();
        booking.setVehicle(vehicle);

        if (hasCooperative()) {
            coopName.setText(booking.getVehicle().getName().toUpperCase());
            coopName.setTextColor(getResources().getColor(R.color.mb_text_primary));
            coopIcon.setTextColor(getResources().getColor(R.color.mb_text_primary));

            if (topContainer.getVisibility() == View.VISIBLE) {
                contactText.setVisibility(View.VISIBLE);
            }

            inactiveText.setVisibility(View.GONE);
        } else {
            resetDriverView();
            resetCoopView();
        }

        updateStatus();
    }

    /**
     * Stores the driver and fills the card when hasDriver holds, and a non-zero position in the
     * service order places the taxi at once. The photo falls back to the default image when the
     * URL is blank or loading it throws.
     */
    private void setDriver(Driver driver) {
        Booking booking = getRide();
        booking.setDriver(driver);

        if (hasDriver()) {

            driverPrefix.setText(String.format("%s %s", getString(R.string.prefix), Integer.valueOf(booking.getDriver().getPrefix()).toString()));
            driverPrefix.setTextColor(getResources().getColor(R.color.mb_text_secondary));
            driverName.setText(booking.getDriver().getName().split(" ")[0]);
            driverName.setTextColor(getResources().getColor(R.color.mb_text_primary));
            driverPlate.setText(booking.getDriver().getPlate());
            driverPlate.setTextColor(getResources().getColor(R.color.mb_text_secondary));
            driverCar.setText(booking.getDriver().getCar());
            driverCar.setTextColor(getResources().getColor(R.color.mb_text_primary));
            driverIcon.setTextColor(getResources().getColor(R.color.mb_text_primary));
            carIcon.setTextColor(getResources().getColor(R.color.mb_text_primary));

            // Reads the driver position from the service order, which hasDriver has already
            // checked is present.
            Double lat = booking.getServiceOrder().getDriverPosition().getLatitude();
            Double lng = booking.getServiceOrder().getDriverPosition().getLongitude();

            if (!Double.valueOf(0.0).equals(lat) && !Double.valueOf(0.0).equals(lng)) {
                updateDriverPosition(lat, lng);
            }

            if (driver.getPhotoUrl() != null && !driver.getPhotoUrl().equals("")) {
                try {
                    driverPhoto.setImageUrl(driver.getPhotoUrl(), MBApplication.getInstance().getImageLoader());
                } catch (Exception e) {
                    driverPhoto.setImageDrawable(AppCompatResources.getDrawable(RequestActivity.this, R.drawable.ic_img_profile));
                }
            } else {
                driverPhoto.setImageDrawable(AppCompatResources.getDrawable(RequestActivity.this, R.drawable.ic_img_profile));
            }
        } else {
            resetDriverView();
        }

        updateStatus();
    }

    /**
     * Runs only while the first request is evaluating vans. Accept closes the offers dialog after
     * the server answers; decline closes it and also resets the whole request.
     */
    private void checkVanOffers() {

        if (getRide().getRequests().get(0).getStatus().equals(RideRequest.RideStatus.EVALUATING_VANS)) {
            new TripApi().loadVanOffers(context, new ResultCallback<List<Credentials>>() {
                @Override
                public void onResult(List<Credentials> credentials) {
                    showTripOptionsDialog(credentials, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            new TripApi().acceptVanOffer(context, new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean data) {
                                    dialog.cancel();
                                }
                            });
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            new TripApi().declineVanOffer(context, new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean data) {
                                    dialog.cancel();
                                    resetRequest();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    private boolean hasCooperative() {
        return getRide().getVehicle() != null;
    }

    /**
     * A driver counts only once the service order has left DRIVER_EVALUATION; before that, the
     * driver card stays reset.
     */
    private boolean hasDriver() {
        Booking booking = getRide();
        return booking.getDriver() != null &&
                booking.getServiceOrder() != null &&
                !booking.getServiceOrder().getStatus().equals(ServiceOrder.ServiceStatus.DRIVER_EVALUATION);
    }

    /**
     * Glides the taxi marker over 500 ms in frames about 16 ms apart, mixing the start and end
     * points linearly: at 250 ms t is 0.5 and the marker sits at the midpoint. taxiMarker must
     * exist.
     */
    public void animateTaxiMarker(LatLng latLng) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(taxiMarker.getPosition()));
        final long duration = 500;
        final Interpolator interpolator = new LinearInterpolator();
        final LatLng toPosition = latLng;

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = Math.min(1f, interpolator.getInterpolation((float) elapsed / duration));
                double lng = t * toPosition.getLongitude() + (1 - t) * startLatLng.getLongitude();
                double lat = t * toPosition.getLatitude() + (1 - t) * startLatLng.getLatitude();
                taxiMarker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                } else {
                    taxiMarker.setVisible(true);
                }
            }
        });
    }

    /**
     * Uses the cached recent places when present, and otherwise fetches them.
     */
    private void loadRecentPlaces() {
        if (getApp().getRecentPlaces() == null) {
            fetchRecentPlaces();
        } else {
            recentPlacesAdapter.setPlaces(getApp().getRecentPlaces());
        }
    }

    /**
     * The answer is cached in the application object and then shown in the list.
     */
    private void fetchRecentPlaces() {
        new LocationApi().loadRecentLocations(context, new ResultCallback<List<Location2>>() {
            @Override
            public void onResult(List<Location2> recentPlaces) {
                getApp().setRecentPlaces(recentPlaces);
                recentPlacesAdapter.setPlaces(getApp().getRecentPlaces());
            }
        });
    }

    /**
     * The text read back right after clearing is empty, so the label is the icon token plus the
     * names joined by commas: projects A and B give "{gmd_edit} A, B". An empty list leaves the
     * label unchanged.
     */
    private void updateProjects() {
        List<Passenger> passengers = getSession().getProjects();

        if (!passengers.isEmpty()) {
            editProjectsButton.setText("");
            String projectsPreference = "{gmd_edit} " + editProjectsButton.getText().toString();

            for (int i = 0; i < passengers.size(); i++) {
                projectsPreference += passengers.get(i).getName();

                if (i != passengers.size() - 1) {
                    projectsPreference += ", ";
                }
            }

            editProjectsButton.setText(projectsPreference);
        }
    }

    /**
     * Builds the cause label the same way as updateProjects.
     */
    private void updateCauses() {
        List<Place> places = getSession().getCauses();

        if (!places.isEmpty()) {
            editCauseButton.setText("");
            String causesPreference = "{gmd_edit} " + editCauseButton.getText().toString();

            for (int i = 0; i < places.size(); i++) {
                causesPreference += places.get(i).getName();

                if (i != places.size() - 1) {
                    causesPreference += ", ";
                }
            }

            editCauseButton.setText(causesPreference);
        }
    }

    /**
     * With GPS off only a message shows; with it on, the location client reconnects.
     */
    private void checkGps() {
        if (!isGpsEnabled()) {
            showMessage(getString(R.string.error_provider_disabled));
        } else {
            onGpsEnabled();
        }
    }

    /**
     * GPS is on: the location client connects again (a no-op while connected), which restarts the
     * fused updates that onStop ended.
     */
    private void onGpsEnabled() {
        setupLocationListener();
        locationClient.connect();
    }

    /**
     * The server check is done once a pending ride is stored as the current request.
     */
    private boolean isPendingRideChecked() {
        return getApp().hasCurrentRequest(context);
    }

    private boolean isGpsEnabled() {
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void registerPush() {
        if (!getApp().isRegistered(context)) {
            new AuthManager().registerDevice(context, getApp().getLoggedUser(context).getEmail());
        }
    }

    /**
     * Asks the server for an open ride. If one exists, its id becomes current, the draft route and
     * destination marker are cleared, and the ride loads behind a progress dialog.
     */
    private void checkPendingRideOnServer() {
        new TripApi().loadPendingRide(context, new ResultCallback<StatusCodes>() {
            @Override
            public void onResult(StatusCodes status) {

                if (status.getRide() != null) {
                    getApp().setCurrentRequestId(context, status.getRide());
                    removeRouteLines();
                    removeDestinationMarker();

                    showProgress(getString(R.string.progress_pending_ride));
                    loadPendingRide();
                } else {
                    MBApplication.logInfo("[RequestActivity.checkPendingRideOnServer] There is no pending ride for this user.");
                }
            }
        });
    }

    /**
     * Routes run through every origin in order, then every destination, with one request per
     * consecutive pair: for requests A and B the points are A's origin, B's origin, A's
     * destination and B's destination, giving 3 segments. The second and third requests also get
     * their own markers, while later ones only add route points.
     */
    private void drawRideRoutes(final List<RideRequest> requests) {
        List<LatLng> mapPoints = new ArrayList<>();

        if (requests.size() > 1) {
            setupAltMarkers(requests.get(1));
        }

        if (requests.size() > 2) {
            setupSecondaryMarkers(requests.get(2));
        }

        for (RideRequest request : requests) {
            Location2 tempLocation = request.getOrigin();
            mapPoints.add(new LatLng(tempLocation.getLatitude(), tempLocation.getLongitude()));
        }

        for (RideRequest request : requests) {
            Location2 tempLocation = request.getDestination();
            mapPoints.add(new LatLng(tempLocation.getLatitude(), tempLocation.getLongitude()));
        }

        removeRouteLines();

        for (int i = 1; i < mapPoints.size(); i++) {
            requestRoute(mapPoints.get(i - 1), mapPoints.get(i));
        }
    }

    private void setupMainMarkers() {
        RideRequest request = getRide().getRequests().get(0);
        setOriginMarker(new LatLng(request.getOrigin().getLatitude(), request.getOrigin().getLongitude()));
        setDestinationMarker(new LatLng(request.getDestination().getLatitude(), request.getDestination().getLongitude()));
    }

    private void setupAltMarkers(RideRequest request) {
        setAltOriginMarker(new LatLng(request.getOrigin().getLatitude(), request.getOrigin().getLongitude()));
        setAltDestinationMarker(new LatLng(request.getDestination().getLatitude(), request.getDestination().getLongitude()));
    }

    private void setupSecondaryMarkers(RideRequest request) {
        setSecondaryOriginMarker(new LatLng(request.getOrigin().getLatitude(), request.getOrigin().getLongitude()));
        setSecondaryDestinationMarker(new LatLng(request.getDestination().getLatitude(), request.getDestination().getLongitude()));
    }

    private void removeMainMarkers() {
        removeOriginMarker();
        removeDestinationMarker();
    }

    private void removeAltMarkers() {
        removeAltOriginMarker();
        removeAltDestinationMarker();
    }

    private void removeSecondaryMarkers() {
        removeSecondaryOriginMarker();
        removeSecondaryDestinationMarker();
    }

    /**
     * Each set...Marker method creates its marker on first use, and afterwards only moves it and
     * shows it.
     */
    private void setOriginMarker(LatLng place) {
        if (place != null) {
            if (originMarker == null) {
                IconFactory iconFactory = IconFactory.getInstance(context);
                Bitmap origin = getScaledBitmap("ic_origin", toPx(markerSizePx), toPx(markerSizePx));

                MarkerViewOptions originMarkerOptions = new MarkerViewOptions()
                        .position(place)
                        .icon(iconFactory.fromBitmap(origin));
                originMarker = map.addMarker(originMarkerOptions);
            }

            originMarker.setPosition(place);
            originMarker.setVisible(true);
            MBApplication.logInfo("[RequestActivity.setOriginMarker1Position] Position set " + place);
        }
    }

    private void setAltOriginMarker(LatLng place) {

        if (place != null) {

            if (altOriginMarker == null) {
                IconFactory iconFactory = IconFactory.getInstance(context);
                Bitmap origin = getScaledBitmap("ic_origin", toPx(markerSizePx), toPx(markerSizePx));

                MarkerViewOptions originMarkerOptions = new MarkerViewOptions()
                        .position(place)
                        .icon(iconFactory.fromBitmap(origin));
                altOriginMarker = map.addMarker(originMarkerOptions);
            }

            altOriginMarker.setPosition(place);
            altOriginMarker.setVisible(true);
        }
    }

    private void setSecondaryOriginMarker(LatLng place) {

        if (place != null) {

            if (secondaryOriginMarker == null) {
                IconFactory iconFactory = IconFactory.getInstance(context);
                Bitmap origin = getScaledBitmap("ic_origin", toPx(markerSizePx), toPx(markerSizePx));

                MarkerViewOptions originMarkerOptions = new MarkerViewOptions()
                        .position(place)
                        .icon(iconFactory.fromBitmap(origin));
                secondaryOriginMarker = map.addMarker(originMarkerOptions);
            }

            secondaryOriginMarker.setPosition(place);
            secondaryOriginMarker.setVisible(true);
        }
    }

    private void setDestinationMarker(LatLng place) {

        if (place != null) {

            if (destinationMarker == null) {
                IconFactory iconFactory = IconFactory.getInstance(context);
                Bitmap destination = getScaledBitmap("ic_destination", toPx(markerSizePx), toPx(markerSizePx));

                MarkerViewOptions destinationMarkerOptions = new MarkerViewOptions()
                        .position(place)
                        .icon(iconFactory.fromBitmap(destination));
                destinationMarker = map.addMarker(destinationMarkerOptions);
            }

            destinationMarker.setPosition(place);
            destinationMarker.setVisible(true);
        }
    }

    private void setAltDestinationMarker(LatLng place) {

        if (place != null) {

            if (altDestinationMarker == null) {
                IconFactory iconFactory = IconFactory.getInstance(context);
                Bitmap destination = getScaledBitmap("ic_destination", toPx(markerSizePx), toPx(markerSizePx));

                MarkerViewOptions destinationMarkerOptions = new MarkerViewOptions()
                        .position(place)
                        .icon(iconFactory.fromBitmap(destination));
                altDestinationMarker = map.addMarker(destinationMarkerOptions);
            }

            altDestinationMarker.setPosition(place);
            altDestinationMarker.setVisible(true);
        }
    }

    private void setSecondaryDestinationMarker(LatLng place) {

        if (place != null) {

            if (secondaryDestinationMarker == null) {
                IconFactory iconFactory = IconFactory.getInstance(context);
                Bitmap destination = getScaledBitmap("ic_destination", toPx(markerSizePx), toPx(markerSizePx));

                MarkerViewOptions destinationMarkerOptions = new MarkerViewOptions()
                        .position(place)
                        .icon(iconFactory.fromBitmap(destination));
                secondaryDestinationMarker = map.addMarker(destinationMarkerOptions);
            }

            secondaryDestinationMarker.setPosition(place);
            secondaryDestinationMarker.setVisible(true);
        }
    }

    /**
     * Looks the drawable up by name and scales it to w by h without filtering.
     */
    private Bitmap getScaledBitmap(String resourceName, int w, int h) {
        int resID = getResources().getIdentifier(resourceName, "drawable", getPackageName());
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resID);
        return Bitmap.createScaledBitmap(bitmap, w, h, false);
    }

    private void logException(Exception e) {
        e.printStackTrace();
    }

    /**
     * Inner fragment that works on this activity's session and views; the picker starts at the
     * current hour and minute.
     */
    @SuppressLint("ValidFragment")
    public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            return new TimePickerDialog(context, this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Runs on any dismissal, cancel included. A session date in the past is replaced by now,
         * scheduling is switched off and the error shows; otherwise the button shows the chosen
         * date and time. Example: picking 09:00 today at 10:15 resets the date to 10:15,
         * unscheduled.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            String scheduleDate = dateFormat.format(getSession().getDate().getTime());
            MBApplication.logInfo("[RequestActivity.TimePickerFragment.onDismiss] Trying schedule date " + scheduleDate);

            GregorianCalendar now = new GregorianCalendar(new Locale("pt", "BR"));

            if (getSession().getDate().before(now)) {
                getSession().setDate(now);
                selectScheduleNo();
                scheduleDate = dateFormat.format(getSession().getDate().getTime());
                editDateButton.setText(String.format("{gmd_edit} %s", scheduleDate));
                showMessage(getString(R.string.error_date_before_now));
            } else {
                editDateButton.setText(String.format("{gmd_edit} %s", scheduleDate));
            }

            MBApplication.logInfo("[RequestActivity.TimePickerFragment.onDismiss] Actual planned date " + scheduleDate);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            getSession().getDate().set(Calendar.HOUR_OF_DAY, hourOfDay);
            getSession().getDate().set(Calendar.MINUTE, minute);
        }
    }

    /**
     * Date picker that cannot go before today; closing it in any way opens the time picker next.
     */
    @SuppressLint("ValidFragment")
    public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();

            int day = c.get(Calendar.DAY_OF_MONTH);
            int month = c.get(Calendar.MONTH);
            int year = c.get(Calendar.YEAR);
            DatePickerDialog dialog = new DatePickerDialog(context, this, year, month, day);
            dialog.getDatePicker().setMinDate(c.getTimeInMillis());

            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            showTimePicker();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            getSession().getDate().set(Calendar.YEAR, year);
            getSession().getDate().set(Calendar.MONTH, month);
            getSession().getDate().set(Calendar.DAY_OF_MONTH, day);
        }
    }

    /**
     * List adapter for recent and search places; rows are recycled, and each shows a name and
     * description under a search or history icon token.
     */
    private class PlacesAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Location2> items;
        private boolean isSearch;
        private Activity activity;

        public PlacesAdapter(Activity activity, boolean isSearch) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = new ArrayList<>();
            this.isSearch = isSearch;
            this.activity = activity;
        }

        /**
         * Keeps the given list itself rather than a copy, and refreshes on the UI thread, so
         * network callbacks can call it.
         */
        public void setPlaces(List<Location2> places) {
            this.items = places;

            notifyListChanged();
        }

        private void notifyListChanged() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.places_row, null);
            }

            TextView icon = (TextView) convertView.findViewById(R.id.icon);
            icon.setText(isSearch ? "{gmd_search}" : "{gmd_history}");

            TextView placeTitle = (TextView) convertView.findViewById(R.id.place_title);
            placeTitle.setText(items.get(position).getName());

            TextView description = (TextView) convertView.findViewById(R.id.description);
            description.setText(items.get(position).getDescription());

            return convertView;
        }
    }
}
