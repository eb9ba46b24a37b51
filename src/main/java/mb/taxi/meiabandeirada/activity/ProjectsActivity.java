/*
 * Lets the user search for items through VehicleApi, move them between a search-results list and a
 * chosen list by tapping rows, and confirm the chosen list back into the app state. onCreate
 * inflates the layout and then calls isNetworkAvailable, which binds the views, wires both buttons
 * and seeds the chosen adapter from the app state. A tap on a row in either list waits 200 ms and
 * then moves that Passenger to the other adapter, and each adapter sorts its list on every
 * refresh. confirmSelection stores the chosen list in the app state and finishes with RESULT_OK.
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
import mb.taxi.meiabandeirada.model.Passenger;
import mb.taxi.meiabandeirada.service.VehicleApi;
import mb.taxi.meiabandeirada.util.ResultCallback;

public class ProjectsActivity extends BaseActivity {

    TextView emptyView;
    TextView searchField;
    Button menuButton;
    Button searchButton;
    Button confirmButton;
    ListView resultsList;
    ListView chosenList;

    private SearchResultsAdapter searchAdapter;
    private ChosenProjectsAdapter chosenAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.projects);

        // Must run after setContentView, because every findViewById call in it needs the inflated
        // layout.
        isNetworkAvailable();
    }

    void isNetworkAvailable() {

        emptyView = (TextView) findViewById(R.id.projects_empty);
        searchField = (TextView) findViewById(R.id.txt_projects);
        menuButton = (Button) findViewById(R.id.btn_menu);
        menuButton.setVisibility(View.GONE);

        searchButton = (Button) findViewById(R.id.btn_search_projects);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchProjects();
            }
        });

        confirmButton = (Button) findViewById(R.id.btn_confirm_projects);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSelection();
            }
        });

        resultsList = (ListView) findViewById(R.id.projects_list);
        searchAdapter = new SearchResultsAdapter(this);
        resultsList.setAdapter(searchAdapter);

        chosenList = (ListView) findViewById(R.id.projects_list_choosed);
        chosenAdapter = new ChosenProjectsAdapter(this);
        chosenList.setAdapter(chosenAdapter);
        // setItems keeps the returned list object itself, not a copy, so later adds, removes and
        // sorts on the chosen adapter act on that same list.
        chosenAdapter.setItems(getApp().getAppState().getProjects());

    }

    void searchProjects() {

        String query = searchField.getText().toString();

        // A blank or whitespace-only query returns early, so no progress dialog is shown and no
        // request is sent.
        if (query.trim().equals("")) {
            return;
        }

        showProgress(getString(R.string.progress_fetching_projects));

        VehicleApi service = new VehicleApi();
        // The callback first dismisses the progress shown above. A null or empty result shows the
        // empty message and hides the results with INVISIBLE, which keeps their space in the
        // layout. Either way the keyboard is hidden.
        service.searchProjects(context, query, new ResultCallback<List<Passenger>>() {
            @Override
            public void onResult(List<Passenger> projects) {
                dismissProgress();

                if (projects == null || projects.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    resultsList.setVisibility(View.INVISIBLE);
                    emptyView.setText(getString(R.string.error_project_search_empty));
                } else {
                    emptyView.setVisibility(View.GONE);
                    resultsList.setVisibility(View.VISIBLE);
                    // Replaces the whole results list, so earlier results, including rows moved
                    // back from the chosen list, are dropped. The new list is also sorted in place
                    // by refresh.
                    searchAdapter.setItems(projects);
                }

                hideKeyboard(searchField.getWindowToken());
            }

        });


    }

    void confirmSelection() {

        // Confirming needs at least one chosen item; otherwise a notification is shown and the
        // screen stays open.
        if (chosenAdapter.getItems().isEmpty()) {
            showDismissibleNotification(getString(R.string.error_select_at_least_one_project));
            return;
        }

        // Hands the adapter's own list object to the app state, so the stored selection is the
        // list this screen was editing.
        getApp().getAppState().setProjects(chosenAdapter.getItems());

        Intent requestIntent = new Intent(this, RequestActivity.class);
        // The intent only carries the result back to the caller; finish closes this screen rather
        // than starting RequestActivity.
        this.setResult(Activity.RESULT_OK, requestIntent);
        finish();
    }

    /**
     * Backs the chosen list. Every mutation goes through refresh, which posts the sort and the
     * redraw to the UI thread.
     */
    private class ChosenProjectsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Passenger> items;

        private Activity activity;

        public ChosenProjectsAdapter(Activity context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<Passenger>();
            activity = context;
        }

        public List<Passenger> getItems() {
            return items;
        }

        public void setItems(List<Passenger> items) {
            this.items = items;
            refresh();
        }

        /**
         * Membership relies on Passenger.equals, which is also what removeItem uses to find the
         * item to delete.
         */
        public boolean isSelected(Passenger project) {
            return this.items.contains(project);
        }

        public void addItem(Passenger pass) {
            this.items.add(pass);
            refresh();
        }

        public void removeItem(Passenger pass) {
            this.items.remove(pass);
            refresh();
        }

        private void refresh() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sorting in place needs Passenger to be Comparable, and it reorders the
                    // caller's list as well, since the adapter holds no copy.
                    Collections.sort(items);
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
            // Returns null for an empty list instead of throwing, but a non-empty list with an
            // out-of-range position still throws.
            return (items.isEmpty() ? null : items.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Recycled row views are reused, and a row layout is inflated only when no recycled
            // view is given.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.projects_choosed_row, null);

            ((TextView) convertView.findViewById(R.id.project_title)).setText(items.get(position).getName());
            ((TextView) convertView.findViewById(R.id.description)).setText(items.get(position).getDescription());

            // A new listener replaces the old one on each bind, so it captures the position this
            // row holds now.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Read at tap time, before the delay, so the runnable moves that exact object
                    // even if the list is re-sorted meanwhile.
                    final Passenger removedProject = (Passenger) getItem(position);

                    // move the row back to the search results after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // Adds the item back to the results only when it is missing, so
                            // tapping twice never duplicates it. The results list is then always
                            // made visible before the item leaves the chosen list.
                            if (searchAdapter.hasItem(removedProject) == false)
                                searchAdapter.addItem(removedProject);

                            emptyView.setVisibility(View.GONE);
                            resultsList.setVisibility(View.VISIBLE);
                            chosenAdapter.removeItem(removedProject);

                        }
                    }, 200L);

                }
            });


            return convertView;
        }

    }

    /**
     * Backs the search-results list with the same refresh, sort and row-recycling pattern as the
     * chosen adapter, but uses its own row layout.
     */
    private class SearchResultsAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Passenger> items;

        private Activity activity;

        public SearchResultsAdapter(Activity context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<Passenger>();
            activity = context;
        }

        public void setItems(List<Passenger> items) {
            this.items = items;
            refresh();
        }

        public void addItem(Passenger pass) {
            this.items.add(pass);
            refresh();
        }

        public void removeItem(Passenger pass) {
            this.items.remove(pass);
            refresh();
        }

        public boolean hasItem(Passenger project) {
            return this.items.contains(project);
        }

        private void refresh() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Collections.sort(items);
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
            // Has no empty-list guard; a position outside the list throws
            // IndexOutOfBoundsException.
            return (items.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = inflater.inflate(R.layout.projects_row, null);

            ((TextView) convertView.findViewById(R.id.project_title)).setText(items.get(position).getName());
            ((TextView) convertView.findViewById(R.id.description)).setText(items.get(position).getDescription());

            // As in the chosen adapter, the listener is rebound on each getView and captures the
            // current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final Passenger selectedProject = (Passenger) getItem(position);

                    // move the row to the chosen list after a short delay
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // An item already in the chosen list only triggers a notification and
                            // stays in both lists. Otherwise it is added to the chosen list and
                            // removed from the results.
                            if (chosenAdapter.isSelected(selectedProject)) {
                                showDismissibleNotification(getString(R.string.error_project_already_added));
                            } else {
                                chosenAdapter.addItem(selectedProject);
                                removeItem(selectedProject);
                            }

                            // Runs after either branch. When the last result has been moved out,
                            // the results are hidden and the instruction hint replaces them.
                            if (items.isEmpty()) {
                                emptyView.setVisibility(View.VISIBLE);
                                resultsList.setVisibility(View.INVISIBLE);
                                emptyView.setText(getString(R.string.hint_search_project_instruction));
                            }

                        }
                    }, 200L);

                }
            });

            return convertView;
        }

    }

}
