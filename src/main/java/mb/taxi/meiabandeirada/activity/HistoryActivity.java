/*
 * Lists the user's past rides, each row showing a map image, a status or fare label, the
 * addresses, the distance and an expandable block with passenger, vehicle, cooperative and driver
 * details. onCreate binds the views, shows progress, builds the drawer and calls loadHistory.
 * loadHistory either asks TripApi for the history or reuses the list cached on the application.
 * synchronizeData clears that cache so the next load always goes to the server. A null or empty
 * result shows a dialog that closes the screen. Otherwise HistoryAdapter sorts the list and fills
 * the rows. Tapping the rating block of a finished ride opens the ride-finished dialog.
 */
package mb.taxi.meiabandeirada.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.model.RideRequest;
import mb.taxi.meiabandeirada.model.RideSummary;
import mb.taxi.meiabandeirada.service.TripApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

public class HistoryActivity extends BaseActivity {
    Button menuButton;
    ListView historyList;
    HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);
        isNetworkAvailable();
        showProgress(getString(R.string.progress_fetching_history));

        Bitmap photo = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_account_circle)
                .color(Color.WHITE)
                .sizeDp(48)
                .toBitmap();

        setupDrawer(photo);
        loadHistory();
    }

    /**
     * Binds only the list and the menu button. The adapter is created later in loadHistory, once
     * ride data exists.
     */
    void isNetworkAvailable() {
        historyList = (ListView) findViewById(R.id.history_list);

        menuButton = (Button) findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
    }

    void openMenu() {
        // Passing -1 instead of a row position leaves no drawer entry selected when the menu
        // opens.
        drawer.setSelectionAtPosition(-1);
        drawer.openDrawer();
    }

    @Override
    public void synchronizeData() {
        showProgress(getString(R.string.progress_fetching_history));
        // Clearing the cache makes loadHistory take the network branch. Without this, a refresh
        // would only re-sort the cached list.
        getApp().setRideHistory(null);
        loadHistory();
    }

    private void loadHistory() {
        if (getApp().getRideHistory() == null) {
            new TripApi().loadRideHistory(context, 0, new ResultCallback<List<RideSummary>>() {
                @Override
                public void onResult(List<RideSummary> rides) {
                    dismissProgress();

                    // A failed call (null) and an empty history are handled alike: the dialog's OK
                    // button finishes the activity, and nothing is cached.
                    if (rides == null || rides.isEmpty()) {
                        showOkDialog(getString(R.string.dialog_you_havent_rode_yet),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                    } else {
                        getApp().setRideHistory(rides);
                        // Each successful fetch builds a new adapter around the fetched list and
                        // replaces any adapter already set on the list view.
                        adapter = new HistoryAdapter(HistoryActivity.this, rides);

                        historyList.setAdapter(adapter);
                        adapter.sortAndNotify();
                    }
                }
            });
        } else {
            // On the cached path the adapter is created only once. Later calls just re-sort and
            // refresh it. This path also dismisses the progress shown by onCreate or
            // synchronizeData.
            if (adapter == null) {
                adapter = new HistoryAdapter(HistoryActivity.this, getApp().getRideHistory());
                historyList.setAdapter(adapter);
            }

            adapter.sortAndNotify();
            dismissProgress();
        }
    }

    /**
     * Wraps the list it is given and reorders that same list in place when sorting.
     */
    class HistoryAdapter extends BaseAdapter {
        private List<RideSummary> rides;
        private LayoutInflater inflater;
        private Activity activity;
        private SimpleDateFormat dateFormat;

        public HistoryAdapter(Activity a, List<RideSummary> rides) {
            inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.rides = rides;
            activity = a;
            // Dates use day/month/two-digit year and 24-hour time with the pt-BR locale.
            dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", new Locale("pt", "BR"));
        }

        /**
         * Collections.sort uses RideSummary's own ordering. Sorting and notifyDataSetChanged run
         * together on the UI thread, so the ListView never draws a reordered list without being
         * told to refresh.
         */
        private void sortAndNotify() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(rides);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return rides.size();
        }

        @Override
        public Object getItem(int position) {
            return rides.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Each position has its own view type, so the ListView only hands getView a recycled
            // row from the same position. An empty list still reports 1, because the count of view
            // types must be at least one. For example, 3 rides give types 0, 1 and 2 and a count
            // of 3.
            return getCount() == 0 ? 1 : getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null)
                view = inflater.inflate(R.layout.history_ride, null);

            final NetworkImageView map = (NetworkImageView) view.findViewById(R.id.history_map);
            final TextView id = (TextView) view.findViewById(R.id.history_id);
            final TextView date = (TextView) view.findViewById(R.id.ride_date);
            final TextView status = (TextView) view.findViewById(R.id.ride_status);
            final RelativeLayout ratingContainer = (RelativeLayout) view.findViewById(R.id.rating_container);
            final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating);
            final TextView origin = (TextView) view.findViewById(R.id.history_origin);
            final TextView destination = (TextView) view.findViewById(R.id.history_destination);
            final TextView km = (TextView) view.findViewById(R.id.history_km);
            final TextView more = (TextView) view.findViewById(R.id.history_more);
            final LinearLayout container = (LinearLayout) view.findViewById(R.id.info_container);
            final TextView passengers = (TextView) view.findViewById(R.id.history_passengers);
            final TextView prefix = (TextView) view.findViewById(R.id.history_prefix);
            final TextView plate = (TextView) view.findViewById(R.id.history_plate);
            final TextView car = (TextView) view.findViewById(R.id.history_car);
            final TextView coop = (TextView) view.findViewById(R.id.history_coop);
            final TextView driver = (TextView) view.findViewById(R.id.history_driver);

            // The listener is replaced on every getView call, so it always acts on this row's
            // views. It shows or hides info_container and swaps the icon token text between
            // expand_less and expand_more.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (container.getVisibility() == View.GONE) {
                        container.setVisibility(View.VISIBLE);
                        more.setText("{gmd_expand_less}");
                    } else {
                        container.setVisibility(View.GONE);
                        more.setText("{gmd_expand_more}");
                    }
                }
            });

            final RideSummary ride = rides.get(position);

            ImageLoader imageLoader = getApp().getImageLoader();
            // The map image is built at 600 by 200 for this ride.
            String url = ride.buildMapUrl(600, 200);

            // The ImageLoader request uses the download-map drawable both while loading and on
            // error. The same URL is then handed to the NetworkImageView.
            imageLoader.get(url, ImageLoader.getImageListener(map,
                    R.drawable.ic_download_map, R.drawable.ic_download_map));

            map.setImageUrl(url, imageLoader);

            String dateString = dateFormat.format(ride.getScheduledAt().getTime());

            String idString = "";
            // Only REQUEST_FINISHED rides get the fare in pt-BR currency, a green label, the
            // visible rating block and a ride number. Any other status is shown as cancelled with
            // a red label, no rating, and an empty id string.
            if (ride.getRideStatus().equals(RideRequest.RideStatus.REQUEST_FINISHED)) {
                status.setText(NumberFormat.getCurrencyInstance(new Locale("pt", "BR"))
                        .format(ride.getTotalValue()));
                status.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_green));
                ratingContainer.setVisibility(View.VISIBLE);
                idString = ride.getNumber().toString();
            } else {
                status.setText(getString(R.string.status_cancelled));
                status.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_red));
                ratingContainer.setVisibility(View.GONE);
            }

            String notAvailableText = getString(R.string.example_not_available);
            // An empty id, which is the case for every ride that is not finished, is shown as the
            // not-available text.
            id.setText(idString.equals("") ? notAvailableText : idString);
            date.setText(dateString);
            // Distance uses pt-BR separators with at most two decimals, followed by "KM". For
            // example, 3.456 is shown as "3,46KM".
            DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance(new Locale("pt", "BR"));
            format.setMaximumFractionDigits(2);
            km.setText(String.format("%sKM", format.format(ride.getKm())));
            origin.setText(String.format("%s %s", ride.getOrigin().getStreet(), ride.getOrigin().getNumber()));
            destination.setText(String.format("%s %s", ride.getDestination().getStreet(), ride.getDestination().getNumber()));
            passengers.setText(ride.getPassengerName());
            // Empty prefix, plate and car values are shown as the not-available text. equals is
            // called on each value, so each must be non-null.
            prefix.setText(ride.getPrefix().equals("") ? notAvailableText : ride.getPrefix());
            plate.setText(ride.getPlate().equals("") ? notAvailableText : ride.getPlate());
            car.setText(ride.getCar().equals("") ? notAvailableText : ride.getCar());
            // Only the first space-separated word of the cooperative and driver names is shown, in
            // upper case. For example, "alpha coop" becomes "ALPHA".
            coop.setText(ride.getCooperativeName().equals("") ? notAvailableText : ride.getCooperativeName().split(" ")[0].toUpperCase());
            driver.setText(ride.getDriverName().equals("") ? notAvailableText : ride.getDriverName().split(" ")[0].toUpperCase());

            // floatValue keeps any fractional part of the stored rating when it is first drawn.
            ratingBar.setRating(ride.getRating().floatValue());
            // Opens the ride-finished dialog for this ride. Its first listener reapplies the
            // ride's rating to the bar through intValue, so 4.5 is then shown as 4. Its second
            // listener does nothing.
            ratingContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRideFinishedDialog(ride, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ratingBar.setRating(ride.getRating().intValue());
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            });

            return view;
        }
    }
}
