/*
 * Lets the user pick a reason for cancelling from a server-loaded list and stores it in shared app
 * state as the cancel causes. CancelReasonAdapter shows the Waypoint reasons returned by
 * DriverApi.loadCancelCauses, and SelectedCancelReasonAdapter holds the choice, which starts empty
 * on every visit. A tap on an available reason replaces the selection with that one reason, and a
 * tap on the selected reason moves it back to the available list if it is absent there. Confirm
 * rejects an empty selection; otherwise it saves the selection and finishes with RESULT_OK.
 */
package mb.taxi.meiabandeirada.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mb.taxi.meiabandeirada.R;
import mb.taxi.meiabandeirada.activity.base.BaseActivity;
import mb.taxi.meiabandeirada.model.Waypoint;
import mb.taxi.meiabandeirada.service.DriverApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Choose why to cancel
 */
public class CauseCancelActivity extends BaseActivity {

    /**
     * Available reasons
     */
    ListView reasonList;
    /**
     * Available cancel reasons, also updated by the selected adapter when a reason is deselected.
     */
    private CancelReasonAdapter reasonAdapter;

    /**
     * Selected reasons
     */
    ListView chosenList;
    /**
     * Chosen reasons; confirm reads its list directly.
     */
    private CauseCancelActivity.SelectedCancelReasonAdapter selectedAdapter;

    Button confirmButton;
    Button menuButton;
    TextView emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cause);

        //Bind the views and their listeners
        isNetworkAvailable();

    }

    /**
     * Join all the components of the screen
     *
     */
    void isNetworkAvailable() {

        this.emptyText = (TextView) findViewById(R.id.projects_empty);

        this.menuButton = (Button) findViewById(R.id.btn_menu);
        // Hiding the shared layout's menu button leaves confirm as the only action button.
        this.menuButton.setVisibility(View.GONE);

        this.confirmButton = (Button) findViewById(R.id.btn_confirm_projects);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//confirm cause
                confirm();
            }
        });

        this.reasonList = (ListView) findViewById(R.id.projects_list);

        // Adapters are attached empty before loading, so the lists fill in once the callback
        // delivers data.
        this.reasonAdapter = new CancelReasonAdapter(this);
        this.reasonList.setAdapter(this.reasonAdapter);

        this.chosenList = (ListView) findViewById(R.id.projects_list_choosed);

        this.selectedAdapter = new SelectedCancelReasonAdapter(this);
        // Unlike the cause screen, no earlier choice is restored, so the selection starts empty
        // each time.
        this.chosenList.setAdapter(this.selectedAdapter);

        //Cause the update of the current list
        this.loadCancelReasons();

    }

    /**
     * Gets the reasons and feeds both lists
     */
    void loadCancelReasons() {

        //Shows the progress for getting the reasons
        showProgress("Carregando motivos");

        // The empty second argument is passed as is. The callback always dismisses the progress
        // dialog first.
        new DriverApi().loadCancelCauses(context, "", new ResultCallback<List<Waypoint>>() {
            @Override
            public void onResult(List<Waypoint> reasons) {
                dismissProgress();

                // A null list and an empty list both show "Nenhum motivo", and INVISIBLE keeps the
                // list's space in the layout.
                if(reasons == null || reasons.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                    reasonList.setVisibility(View.INVISIBLE);
                    emptyText.setText("Nenhum motivo");
                }else{
                    emptyText.setVisibility(View.GONE);
                    reasonList.setVisibility(View.VISIBLE);

                    // The adapter adopts the returned list and sorts it in place on the UI thread.
                    reasonAdapter.setReasons(reasons);
                }
            }
        });

    }

    /**
     * Confirm the list of selected reasons
     */
    void confirm() {

        //if there's no selected reason
        if(this.selectedAdapter.getSelected().isEmpty()) {

            //Shows the notification
            showDismissibleNotification(getString(R.string.error_select_at_least_one_project));

        }else{
            //Cancel motivo na corrida
            getApp().getAppState().setCancelCauses(this.selectedAdapter.getSelected());

            //And set the result to be returned to RequestActivity
            setResult(RESULT_OK, new Intent(this, RequestActivity.class));

            // The Intent carries no extras; the chosen reasons are passed back through app state.
            finish();
        }

    }

    /**
     * Selected reasons list adapter
     */
    private class SelectedCancelReasonAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Sorted in place by Waypoint's natural ordering on every change.
         */
        private List<Waypoint> selected;

        private Activity activity;

        public SelectedCancelReasonAdapter(Activity activity) {

            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.selected = new ArrayList<Waypoint>();

            this.activity = activity;

        }

        public List<Waypoint> getSelected() {
            return this.selected;
        }

        /**
         * Appends without a duplicate check; the callers clear the list or remove from it around
         * this call.
         */
        public void addSelected(Waypoint selected) {
            this.selected.add(selected);

            notifyChanged();
        }

        public void removeSelected(Waypoint reason) {
            this.selected.remove(reason);

            notifyChanged();
        }

        /**
         * Sort and notify the changes
         */
        private void notifyChanged() {

            // Sorting and notifying are posted to the UI thread, so callers see the new order only
            // after the post runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(selected);
                    SelectedCancelReasonAdapter.this.notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getCount() {
            return this.selected.size();
        }

        @Override
        public Object getItem(int selected) {
            // The empty guard returns null; a position past the end of a non-empty list still
            // throws.
            return this.selected.isEmpty() ? null : this.selected.get(selected);
        }

        @Override
        public long getItemId(int selected) {
            // IDs are plain positions and shift after each sort.
            return selected;
        }

        @Override
        public View getView(final int position, View item, ViewGroup parent) {

            //Check if there's already a filled item to reuse
            if(item == null) {
                //There wasn't, then fill it
                item = inflater.inflate(R.layout.projects_choosed_row, null);
            }

            TextView nameText = (TextView) item.findViewById(R.id.project_title);
            TextView descriptionText = (TextView) item.findViewById(R.id.description);

            //Set the fields values
            nameText.setText(this.selected.get(position).getLabel());
            // The description line repeats the label.
            descriptionText.setText(this.selected.get(position).getLabel());

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Read before the 200 ms delay, so the delayed run handles the reason that was
                    // tapped.
                    final Waypoint selectedReason = (Waypoint) getItem(position);

                    //Add a tiny delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Avoids adding a second copy of a reason that is still available. A
                            // pick does not remove the reason from that list, so the reason is
                            // normally present.
                            if(!reasonAdapter.containsReason(selectedReason)) {
                                reasonAdapter.addReason(selectedReason);
                            }

                            // Uses the outer field, the same adapter, so the removal is followed
                            // by a sorted refresh.
                            selectedAdapter.removeSelected(selectedReason);

                        }
                    }, 200);

                }
            });

            //Return the filled item for the ListView
            return item;

        }

    }

    /**
     * Cause cancel activity list adapter
     */
    private class CancelReasonAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Replaced by setReasons with the server's list, then extended by addReason when a reason
         * is deselected.
         */
        private List<Waypoint> reasons;

        private Activity activity;

        public CancelReasonAdapter(Activity activity) {

            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.reasons = new ArrayList<Waypoint>();

            this.activity = activity;

        }

        public void setReasons(List<Waypoint> reasons) {
            this.reasons = reasons;

            refresh();
        }

        public void addReason(Waypoint reason) {
            this.reasons.add(reason);

            refresh();
        }

        public boolean containsReason(Waypoint reason) {
            // Uses Waypoint.equals through List.contains.
            return this.reasons.contains(reason);
        }

        /**
         * Sort and notify the changes
         */
        private void refresh() {

            // Runs on the UI thread because setReasons is called from the DriverApi callback.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(reasons);
                    CancelReasonAdapter.this.notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getCount() {
            return this.reasons.size();
        }

        @Override
        public Object getItem(int itemIndex) {
            // No empty guard here; an out-of-range index throws.
            return this.reasons.get(itemIndex);
        }

        @Override
        public long getItemId(int itemIndex) {
            return itemIndex;
        }

        @Override
        public View getView(final int position, View item, ViewGroup viewGroup) {

            //Check if there's already a filled item to reuse
            if(item == null) {
                //There wasn't, then fill it
                item = inflater.inflate(R.layout.projects_row, null);
            }

            TextView nameText = (TextView) item.findViewById(R.id.project_title);
            TextView descriptionText = (TextView) item.findViewById(R.id.description);

            //Set the fields values
            nameText.setText(this.reasons.get(position).getLabel());
            // The description line repeats the label.
            descriptionText.setText(this.reasons.get(position).getLabel());

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Add a tiny delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Looked up when the delayed run fires, using the position captured
                            // when the row was bound.
                            Waypoint selectedReason = (Waypoint) getItem(position);

                            //Replace the selection with this reason
                            selectedAdapter.selected.clear();
                            // Clearing the list directly and then adding keeps the selection to a
                            // single reason; addSelected also triggers the sorted refresh.
                            selectedAdapter.addSelected(selectedReason);

                            //If the list is empty
                            if(reasons.isEmpty()) {
                                // The tapped reason stays available, so this runs only if the
                                // available list was already empty.
                                emptyText.setVisibility(View.VISIBLE);
                                reasonList.setVisibility(View.INVISIBLE);
                                emptyText.setText(getString(R.string.hint_search_project_instruction));
                            }

                        }
                    }, 200);

                }
            });

            //Return the filled item for the ListView
            return item;

        }

    }

}
