/*
 * Lets the user pick a cause for the ride from a server-loaded list and stores the choice in
 * shared app state. Two adapters share the screen: ReasonAdapter shows the available causes from
 * DriverApi.loadCauses, and SelectedReasonAdapter shows the current choice, seeded from the causes
 * already in app state. Tapping an available cause replaces the selection with that single cause.
 * Tapping a selected cause returns it to the available list if it is absent there and removes it
 * from the selection. Confirm refuses an empty selection; otherwise it writes the selection to app
 * state and finishes with RESULT_OK.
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
import mb.taxi.meiabandeirada.model.Place;
import mb.taxi.meiabandeirada.service.DriverApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

/**
 * Choose the cause reason of the ride
 */
public class CauseActivity extends BaseActivity {

    /**
     * Available reasons
     */
    ListView reasonList;
    /**
     * Owns the available causes; the selected adapter calls into it to return a cause.
     */
    private ReasonAdapter reasonAdapter;

    /**
     * Selected reasons
     */
    ListView chosenList;
    /**
     * Holds the chosen causes, whose list confirm reads directly.
     */
    private SelectedReasonAdapter selectedAdapter;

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
        // The shared layout's menu button is hidden, which leaves confirm as the only button on
        // this screen.
        this.menuButton.setVisibility(View.GONE);

        this.confirmButton = (Button) findViewById(R.id.btn_confirm_projects);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//confirm cause
                confirm();
            }
        });

        this.reasonList = (ListView) findViewById(R.id.projects_list);

        // Both adapters start empty and are attached before any data arrives, so each list just
        // refreshes when its data comes in.
        this.reasonAdapter = new ReasonAdapter(this);
        this.reasonList.setAdapter(this.reasonAdapter);

        this.chosenList = (ListView) findViewById(R.id.projects_list_choosed);

        this.selectedAdapter = new SelectedReasonAdapter(this);
        this.chosenList.setAdapter(this.selectedAdapter);

        // Seeding the selection before the load makes a previously confirmed cause appear as
        // selected. The list object is kept as is, so later taps add to, remove from and clear
        // that same object.
        this.selectedAdapter.setSelected(getApp().getAppState().getCauses());

        //Cause the update of the current list
        this.loadReasons();

    }

    /**
     * Gets the reasons and feeds both lists
     */
    void loadReasons() {

        //Shows the progress for getting the reasons
        showProgress("Carregando motivos");

        // The empty second argument is passed as is. The callback dismisses the progress dialog
        // first in every case.
        new DriverApi().loadCauses(context, "", new ResultCallback<List<Place>>() {
            @Override
            public void onResult(List<Place> reasons) {
                dismissProgress();

                // Null and empty results both show "Nenhum motivo". INVISIBLE keeps the list's
                // space in the layout while it is hidden.
                if(reasons == null || reasons.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                    reasonList.setVisibility(View.INVISIBLE);
                    emptyText.setText("Nenhum motivo");
                }else{
                    emptyText.setVisibility(View.GONE);
                    reasonList.setVisibility(View.VISIBLE);

                    // setReasons adopts the returned list itself and sorts it in place.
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

            //Set the reasons
            getApp().getAppState().setCauses(this.selectedAdapter.getSelected());

            //And set the result to be returned to RequestActivity
            setResult(RESULT_OK, new Intent(this, RequestActivity.class));

            // The result Intent carries no extras; the chosen causes reach the caller through app
            // state.
            finish();
        }

    }

    /**
     * Selected reasons list adapter
     */
    private class SelectedReasonAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Sorted in place by notifyChanged on every change, using Place's natural ordering.
         */
        private List<Place> selected;

        private Activity activity;

        public SelectedReasonAdapter(Activity activity) {

            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.selected = new ArrayList<Place>();

            this.activity = activity;

        }

        public List<Place> getSelected() {
            return this.selected;
        }

        /**
         * Stores the given reference rather than a copy.
         */
        public void setSelected(List<Place> selected) {
            this.selected = selected;

            notifyChanged();
        }

        public void addSelected(Place selected) {
            this.selected.add(selected);

            notifyChanged();
        }

        public void removeSelected(Place reason) {
            this.selected.remove(reason);

            notifyChanged();
        }

        /**
         * Sort and notify the changes
         */
        private void notifyChanged() {

            // Posts the sort and the notification to the UI thread, so the new order shows only
            // once the posted Runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(selected);
                    SelectedReasonAdapter.this.notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getCount() {
            return this.selected.size();
        }

        @Override
        public Object getItem(int selected) {
            // Returns null only when the list is empty; otherwise an out-of-range position throws
            // from List.get.
            return this.selected.isEmpty() ? null : this.selected.get(selected);
        }

        @Override
        public long getItemId(int selected) {
            // IDs are positions, so they shift after each sort.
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
            nameText.setText(this.selected.get(position).getName());
            // The description line repeats the name.
            descriptionText.setText(this.selected.get(position).getName());

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The cause is read before the delay, so the delayed run acts on the row that
                    // was tapped.
                    final Place selectedReason = (Place) getItem(position);

                    //Add a tiny delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Avoids a duplicate. Picking a cause does not remove it from the
                            // available list, so that cause is normally still there.
                            if(!reasonAdapter.containsReason(selectedReason)) {
                                reasonAdapter.addReason(selectedReason);
                            }

                            // Goes through the outer field, which refers to this same adapter, and
                            // triggers a sorted refresh.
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
     * Cause activity list adapter
     */
    private class ReasonAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        /**
         * Replaced wholesale by setReasons and sorted in place on each refresh.
         */
        private List<Place> reasons;

        private Activity activity;

        public ReasonAdapter(Activity activity) {

            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.reasons = new ArrayList<Place>();

            this.activity = activity;

        }

        public void setReasons(List<Place> reasons) {
            this.reasons = reasons;

            refresh();
        }

        public void addReason(Place reason) {
            this.reasons.add(reason);

            refresh();
        }

        /**
         * Membership uses Place.equals through List.contains.
         */
        public boolean containsReason(Place reason) {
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
                    ReasonAdapter.this.notifyDataSetChanged();
                }
            });

        }

        @Override
        public int getCount() {
            return this.reasons.size();
        }

        @Override
        public Object getItem(int itemIndex) {
            // Unlike the selected adapter, this has no empty guard, so any out-of-range index
            // throws.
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
            nameText.setText(this.reasons.get(position).getName());
            // The description line repeats the name.
            descriptionText.setText(this.reasons.get(position).getName());

            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Add a tiny delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Resolved only when the delayed run fires, using the position
                            // captured when the row was bound.
                            Place selectedReason = (Place) getItem(position);

                            //Replace the selection with this reason
                            selectedAdapter.selected.clear();
                            // Clearing the selected list directly and then adding leaves exactly
                            // one cause selected after any tap here; addSelected then sorts and
                            // refreshes.
                            selectedAdapter.addSelected(selectedReason);

                            //If the list is empty
                            if(reasons.isEmpty()) {
                                // The tapped cause stays in the available list, so this runs only
                                // when that list was already empty.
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
