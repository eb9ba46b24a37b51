/*
 * Shows a list of cooperatives, each with its name, place and, when it has a phone number, a call
 * action that opens the dialer. onCreate binds the list and menu button, builds the drawer, then
 * restoreCooperatives either reuses the list cached on the application object or fetches one
 * through TripApi. synchronizeData always fetches. Fetched results are stored in the application
 * cache first, and CoopsAdapter then shows what the cache holds, refreshing the list on the UI
 * thread. The progress indicator shown at the start of a fetch is dismissed in the fetch callback,
 * and also when the last row is drawn.
 */
package mb.taxi.meiabandeirada.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.model.Vehicle;
import mb.taxi.meiabandeirada.service.TripApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

public class CoopsActivity extends BaseActivity {
    Button menuButton;
    ListView coopsList;
    private CoopsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coops);
        isNetworkAvailable();

        Bitmap photo = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_account_circle)
                .color(Color.WHITE)
                .sizeDp(48)
                .toBitmap();

        setupDrawer(photo);

        restoreCooperatives();
    }

    /**
     * Creates the adapter and attaches it to the list. onCreate calls this before
     * restoreCooperatives, which relies on adapter being non-null when it calls setCooperatives.
     */
    void isNetworkAvailable() {
        coopsList = (ListView) findViewById(R.id.coops_list);
        adapter = new CoopsAdapter(this);
        coopsList.setAdapter(adapter);

        menuButton = (Button) findViewById(R.id.btn_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMenu();
            }
        });
    }

    void openMenu() {
        // Passing -1 instead of a row position leaves no drawer entry selected when the menu is
        // opened from this screen.
        drawer.setSelectionAtPosition(-1);
        drawer.openDrawer();
    }

    @Override
    public void synchronizeData() {
        // A manual refresh skips the cache check in restoreCooperatives, so the server is asked
        // again even if a list is already stored.
        fetchCooperatives();
    }

    private void restoreCooperatives() {
        // Only null counts as not loaded. A cached empty list is reused and shows an empty screen
        // without a new request.
        if (getApp().getCooperatives() == null) {
            fetchCooperatives();
        } else {
            adapter.setCooperatives(getApp().getCooperatives());
        }
    }

    private void fetchCooperatives() {
        showProgress(getString(R.string.progress_fetching_cooperatives));
        new TripApi().loadCooperatives(context, new ResultCallback<List<Vehicle>>() {
            @Override
            public void onResult(List<Vehicle> cooperatives) {
                dismissProgress();
                // A null result keeps both the previous cache and the adapter contents. The
                // progress is dismissed either way.
                if (cooperatives != null) {
                    getApp().setCooperatives(cooperatives);
                    adapter.setCooperatives(getApp().getCooperatives());
                }
            }
        });
    }

    /**
     * Holds the cooperatives shown in coopsList. Because it starts with an empty list, getCount
     * returns 0 until the first setCooperatives.
     */
    private class CoopsAdapter extends BaseAdapter {

        private List<Vehicle> cooperatives;
        private LayoutInflater inflater;
        private Activity activity;

        public CoopsAdapter(Activity a) {
            inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cooperatives = new ArrayList();
            activity = a;
        }

        public void setCooperatives(List<Vehicle> cooperatives) {
            this.cooperatives = cooperatives;

            notifyChanged();
        }

        /**
         * setCooperatives can be reached from a TripApi callback, so the refresh is posted with
         * runOnUiThread and runs on the main thread whichever thread called it.
         */
        private void notifyChanged() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getCount() {
            return this.cooperatives.size();
        }

        @Override
        public Object getItem(int position) {
            return this.cooperatives.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            // The view is inflated only when the ListView has no recycled row to hand over.
            // Otherwise the old row is refilled below.
            if (view == null)
                view = inflater.inflate(R.layout.coops_row, null);

            TextView title = (TextView) view.findViewById(R.id.coop_title_row);
            title.setText(cooperatives.get(position).getName().toUpperCase());

            TextView subtitle = (TextView) view.findViewById(R.id.coop_place_row);
            subtitle.setText(cooperatives.get(position).getPlace());

            Button btCallCoop = (Button) view.findViewById(R.id.btn_call_coop_row);

            // Null, empty or whitespace-only phones hide the call button and clear the row click
            // listener. Clearing matters because a recycled row may still carry the listener set
            // for a cooperative that had a phone.
            if (cooperatives.get(position).getPhone() == null
                    || cooperatives.get(position).getPhone().trim().equals("")) {
                btCallCoop.setVisibility(View.GONE);
                view.setOnClickListener(null);
            } else {
                btCallCoop.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {

                        // The dialer is opened 200 ms after the tap. The phone is read from the
                        // list when the delayed task runs, using the captured position.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                // The dial URI is "tel:0" followed by the stored phone, so a
                                // stored "1133334444" becomes "tel:01133334444".
                                Uri uri = Uri.parse("tel:0"
                                        + cooperatives.get(position).getPhone());
                                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                                startActivity(intent);
                            }
                        }, 200);
                    }
                });
            }

            // Drawing the last row also dismisses the progress indicator. With an empty list
            // getView is never called, so this never fires.
            if (position == cooperatives.size() - 1) {
                // Stop the progress
                dismissProgress();
            }

            return view;
        }
    }
}
