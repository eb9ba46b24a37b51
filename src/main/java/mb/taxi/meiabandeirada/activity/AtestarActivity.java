/*
 * Lists rides awaiting attestation, lets the user select some or all of them, and sends the
 * selected ride IDs to StationApi for attestation. onCreate binds the views through
 * isNetworkAvailable, shows a progress dialog and calls loadRides, whose callback dismisses the
 * dialog and installs a fresh AtestarRideAdapter. Selection is kept in two places that must stay
 * in step: the activity's selectedRides list and each Ride's active flag, which the inner adapter
 * reads to colour rows. After an attestation, the returned batch replaces the list; if the batch
 * has no rides, the activity closes once the user acknowledges the message.
 */
package mb.taxi.meiabandeirada.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.model.Ride;
import mb.taxi.meiabandeirada.model.RideBatch;
import mb.taxi.meiabandeirada.service.StationApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

public class AtestarActivity extends BaseActivity {

    /**
     * Null until the first load returns. Each load or attestation response replaces it with a new
     * adapter over the returned list, which is why the select-all listener checks for null.
     */
    AtestarRideAdapter adapter;

    ListView rideList;

    Button rideButton;

    Button menuButton;

    CheckBox selectAllCheck;

    /**
     * Rides currently chosen for attestation. The inner adapter, being a non-static inner class,
     * adds to and removes from this same list, and the attest button acts only when it holds at
     * least one ride.
     */
    private List<Ride> selectedRides = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before isNetworkAvailable looks up its views, or those lookups
        // would find nothing.
        setContentView(R.layout.activity_atesta);

        //Bind the views and their listeners
        isNetworkAvailable();

        //Display the modal progress bar
        showProgress(getString(R.string.text_title_atesta));

        //Set the icon at the top left
        setupDrawer(new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_account_circle)
                .color(Color.WHITE)
                .sizeDp(48)
                .toBitmap()
        );

        //Get the user's rides
        loadRides();

    }

    /**
     * Join all the components of the screen
     *
     */
    void isNetworkAvailable() {

        this.rideList = (ListView) findViewById(R.id.atesta_list);
        this.rideButton = (Button) findViewById(R.id.btn_atesta_corridas);
        this.menuButton = (Button) findViewById(R.id.btn_menu);
        this.selectAllCheck = (CheckBox) findViewById(R.id.chk_select_all);

        // The menu button only opens the navigation drawer, through openMenu.
        this.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openMenu();

            }
        });

        this.rideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A click with nothing selected is ignored silently: no progress dialog and no
                // request.
                if(selectedRides != null && selectedRides.size() > 0 ) {

                    showProgress("Atestando corridas");

                    // Joins the selected IDs into one comma-separated string; for example, rides
                    // with IDs 12 and 40 give "12,40," and the trim below turns that into "12,40".
                    StringBuilder buffer = new StringBuilder();

                    for(Ride ride : selectedRides) {
                        buffer.append(ride.getId()).append(",");
                    }

                    // Guards the trim. With the size check above, each ride appends at least a
                    // comma, so the buffer is not empty here, and the guard keeps setLength from
                    // receiving -1.
                    if(buffer.length() > 0) {
                        buffer.setLength(buffer.length() -1);
                    }

                    // The callback dismisses the progress dialog shown above as its first step,
                    // whatever the outcome.
                    new StationApi().attestRides(context, buffer.toString(), new ResultCallback<RideBatch>() {
                        @Override
                        public void onResult(RideBatch rides) {
                            dismissProgress();

                            // A null batch leaves the current list and selection untouched and
                            // shows nothing further.
                            if(rides == null) {
                                return;
                            }

                            // Rides are still pending, so the old selection is cleared and a new
                            // adapter over the returned rides replaces the current one before the
                            // server message is shown.
                            if(rides.getRides() != null && rides.getRides().size() > 0) {
                                selectedRides.clear();
                                adapter = new AtestarRideAdapter(AtestarActivity.this, rides.getRides());

                                rideList.setAdapter(adapter);

                                // sortAndRefresh sorts the new list in place and notifies the
                                // ListView, so rows appear in Ride's natural order rather than the
                                // order the server sent.
                                adapter.sortAndRefresh();

                                showOkDialog(rides.getMessage() + " - Exite mais corridas.", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {//do nothing
                                    }
                                });

                            }else{
                                // No rides are left to attest: the server's message is shown, and
                                // tapping OK closes the activity.
                                showOkDialog(rides.getMessage(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Finish the activity
                                        finish();
                                    }
                                });
                            }

                        }
                    });

                }

            }
        });

        // The box's checked state, read after the click has already toggled it, decides whether
        // every ride is selected or deselected. Before any list has loaded, the click changes no
        // rides.
        this.selectAllCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(adapter != null) {
                    CheckBox check = (CheckBox)v;

                    if(check.isChecked()) {
                        adapter.selectAll();
                    }else{
                        adapter.deselectAll();
                    }
                }

            }
        });

    }

    void openMenu() {
        // Passes -1, which selects no drawer item, before opening the drawer from this button.
        drawer.setSelectionAtPosition(-1);
        drawer.openDrawer();
    }

    /**
     * Load the rides to attest
     */
    private void loadRides() {

        // Runs asynchronously. The progress dialog shown in onCreate stays up until this callback
        // dismisses it.
        new StationApi().loadRidesToAttest(context, new ResultCallback<List<Ride>>() {
            @Override
            public void onResult(List<Ride> rides) {

                dismissProgress();

                // A null result and an empty result are handled the same way: the user is told
                // there is nothing to attest, and the activity finishes on OK.
                if(rides != null && !rides.isEmpty()) {

                    adapter = new AtestarRideAdapter(AtestarActivity.this, rides);

                    rideList.setAdapter(adapter);

                    adapter.sortAndRefresh();

                }else{

                    //Shows a dialog telling that the user hasn't rode yet
                    showOkDialog(
                            getString(R.string.dialog_you_havent_rode_yet_atesta),

                            //Handler for the notification
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Finish the activity
                                    finish();
                                }
                            }
                    );

                }

            }
        });
    }

    /*
     * Ride adapter
     */
    class AtestarRideAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Kept by reference and sorted in place by sortAndRefresh, so the list the caller passed
         * in is reordered too.
         */
        private List<Ride> rides;

        private Activity activity;

        /**
         * Formats the ride start and end times as day/month/two-digit-year hours:minutes in the
         * Brazilian Portuguese locale.
         */
        private SimpleDateFormat dateFormat;

        private AtestarRideAdapter(Activity activity, List<Ride> rides) {
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.rides = rides;
            this.activity = activity;
            this.dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm", new Locale("pt", "BR"));
        }

        private void sortAndRefresh() {

            // Posted through runOnUiThread so it can be called from the StationApi callbacks
            // whichever thread delivers them. Both the sort and the notification happen where the
            // ListView reads the list.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses Ride's natural ordering. Selection survives the reorder because it
                    // lives in each Ride's active flag and in selectedRides, not in row positions.
                    Collections.sort(rides);
                    AtestarRideAdapter.this.notifyDataSetChanged();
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
            // Item IDs are plain positions, so they change whenever sortAndRefresh reorders the
            // list.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Gives one view type per row, with a floor of one because ListView needs at least one
            // type even when the list is empty.
            return getCount() == 0 ? 1 : getCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own type, so a recycled row handed back to getView was built
            // for the same position.
            return position;
        }

        /**
         * Select all the items
         */
        public void selectAll() {

            for(int i = 0; i < rides.size(); i++) {
                Ride p = rides.get(i);
                // Marking every listed ride active makes getView paint each row as selected on the
                // refresh below.
                p.active = true;
            }

            // Removing before adding keeps selectedRides free of duplicates; for example, with 2
            // of 5 rides already selected, the list ends with 5 entries, not 7.
            selectedRides.removeAll(rides);
            selectedRides.addAll(rides);

            // The refresh repaints every row with its new background colour.
            sortAndRefresh();

        }

        /**
         * Deselect all the items
         */
        public void deselectAll() {

            for(int i = 0; i < rides.size(); i++) {
                Ride p = rides.get(i);
                p.active = false;
            }

            // Only rides from this adapter's list are removed; any other entries in selectedRides
            // stay.
            selectedRides.removeAll(rides);

            sortAndRefresh();

        }

        @Override
        public View getView(final int position, View item, ViewGroup parent) {

            //Check if there's already a filled item to reuse
            if(item == null) {
                //There wasn't, then fill it
                item = inflater.inflate(R.layout.atesta_ride, null);
            }

            // The row container whose background shows selection and which receives the tap.
            final LinearLayout rideLayout = (LinearLayout) item.findViewById(R.id.ll_atesta_ride);

            TextView codeText = (TextView) item.findViewById(R.id.id_cod);
            TextView originText = (TextView) item.findViewById(R.id.id_origin);
            TextView destinText = (TextView) item.findViewById(R.id.id_destin);
            TextView dataPagText = (TextView) item.findViewById(R.id.id_dados_pagamento);
            TextView userUpdateText = (TextView) item.findViewById(R.id.id_usuario_update);
            TextView rideDateInit = (TextView) item.findViewById(R.id.ride_date_init);
            TextView rideDateEnd = (TextView) item.findViewById(R.id.ride_date_end);

            // The ride is captured as final so the click listener below toggles the ride bound to
            // this row.
            final Ride ride = rides.get(position);

            codeText.setText("Código: "+ ride.getRideNumber());
            userUpdateText.setText("Colaborador: " + ride.getDriverName() + " - " +"Empresa: "+ ride.getCompany());

            originText.setText("Origem: " + ride.getOrigin());
            destinText.setText("Destino: " + ride.getDestination());

            // Both timestamps go through the shared pt-BR dateFormat.
            String rideDateInitFull = dateFormat.format(ride.getStartedAt().getTime());
            String rideDateEndFull = dateFormat.format(ride.getEndedAt().getTime());

            rideDateInit.setText(rideDateInitFull);
            rideDateEnd.setText(rideDateEndFull);

            // The payment line is filled and given the green label only for a positive total; for
            // example, 25.5 shows as "Pagamento: <payment> - Total: R$ 25,50". For a null or zero
            // total, the view keeps its layout content.
            if(ride.getTotal() != null && ride.getTotal() > 0) {
                NumberFormat amountFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

                dataPagText.setText("Pagamento: "+ ride.getPayment() + " - " + "Total: " + amountFormat.format(ride.getTotal()));
                dataPagText.setBackgroundDrawable(getResources().getDrawable(R.drawable.label_green));
            }


            // The background follows ride.active: the secondary text colour for selected rides,
            // the container background otherwise.
            if(ride.active) {
                rideLayout.setBackgroundColor(getResources().getColor(R.color.mb_text_secondary));
            }else{
                rideLayout.setBackgroundColor(getResources().getColor(R.color.mb_container_background));
            }

            // A tap recolours only this row through toggleRide, without a full refresh.
            rideLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AtestarRideAdapter.this.toggleRide(ride, rideLayout);

                }
            });

            //Return the filled item for the ListView
            return item;

        }

        private void toggleRide(Ride ride, LinearLayout rideLayout) {

            // Recreates the list if it is null; in the code shown, it is only set at construction.
            if(selectedRides == null) {
                selectedRides = new ArrayList<>();
            }

            // When nothing is selected, the ride is simply added. Otherwise membership, judged by
            // Ride.equals, decides whether this tap adds or removes it.
            if(selectedRides.size() > 0) {

                if(selectedRides.contains(ride)) {
                    selectedRides.remove(ride);
                    rideLayout.setBackgroundColor(getResources().getColor(R.color.mb_container_background));
                }else{
                    selectedRides.add(ride);
                    rideLayout.setBackgroundColor(getResources().getColor(R.color.mb_text_secondary));
                }

            }else{
                selectedRides.add(ride);
                rideLayout.setBackgroundColor(getResources().getColor(R.color.mb_text_secondary));
            }

            // Keeps the active flag matching list membership so that getView and select-all agree
            // with what the user toggled.
            ride.active = selectedRides.contains(ride);
        }

    }

}
