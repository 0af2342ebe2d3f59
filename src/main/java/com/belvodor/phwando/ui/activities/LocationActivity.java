/*
 * Lists locations fetched from the server in a pull-to-refresh, searchable list, and opens a
 * tapped one in Google Maps. getLocations posts the request, fills a fresh allLocations list from
 * the JSON array reply and calls showAllLocations, which installs a new LocationsAdapter over it.
 * The adapter keeps both the full list and the list on screen; the toolbar SearchView runs its
 * Filter, which matches on a background thread and swaps in the shown list in publishResults. A
 * single touch listener, added on the first show, reads the tapped row from whichever adapter is
 * current, so clicks follow the filtered rows.
 */
package com.belvodor.phwando.ui.activities;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class LocationActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static String TAG = LocationActivity.class.getSimpleName();

    private RecyclerView locationsRecycler;
    private LocationsAdapter adapter;
    /**
     * Replaced by a new list on every getLocations call and handed to the new adapter as its full
     * list.
     */
    private List<Location> allLocations;
    private SwipeRefreshLayout swipeLocations;
    private CoordinatorLayout coordinatorLocations;
    private SearchView searchView;
    private List<Location> filteredLocations;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // The catch only logs, so a failure here leaves the screen without data and without a
        // message.
        try {
            locationsRecycler = findViewById(R.id.recycler_locations);
            swipeLocations = findViewById(R.id.swipe_locations);
            swipeLocations.setOnRefreshListener(this);
            coordinatorLocations = findViewById(R.id.locations_coordinator);
            // Called after the refresh layout and coordinator are found, because it turns on the
            // spinner at once and its error path shows a Snackbar on the coordinator.
            getLocations();
            setSupportActionBar(findViewById(R.id.toolbar_locations));
            getSupportActionBar().setTitle(getString(R.string.action_locations));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        catch (Exception e){
            Log.e(TAG, "onCreate(): " + e.toString());
        }
    }

    /**
     * Returns as soon as the request is queued; the JSON array reply, or the error, comes back
     * later on the listeners. The POST carries no body.
     */
    private void getLocations(){
        swipeLocations.setRefreshing(true);
        // A new list is created rather than clearing the old one, so the adapter still on screen
        // keeps its own list until showAllLocations replaces it.
        allLocations = new ArrayList<>();
        JsonArrayRequest jsonLocationsReq = new JsonArrayRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_GET_ALL_LOCATIONS"),
                null,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Every element must be an object with location_name, district and
                            // coordinates. One missing key jumps to the catch, so showAllLocations
                            // is skipped and the spinner is stopped there instead.
                            for(int i=0; i<response.length(); i++){
                                String name = response.getJSONObject(i).getString("location_name");
                                String district = response.getJSONObject(i).getString("district");
                                String coordinates = response.getJSONObject(i).getString("coordinates");
                                Location loc = new Location(name, district, coordinates);
                                allLocations.add(loc);
                            }
                            showAllLocations();
                        }
                        catch (Exception e){
                            Log.e(TAG, "getLocations(): " +  e.toString());
                            swipeLocations.setRefreshing(false);
                            showMessageSnack(getString(R.string.string_no_locations_retrieved));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getLocations(): " +  error.toString());
                        swipeLocations.setRefreshing(false);
                        showMessageSnack(getString(R.string.string_no_locations_retrieved));
                    }
                });
        jsonLocationsReq.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        jsonLocationsReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jsonLocationsReq);
    }

    private void showAllLocations(){
        swipeLocations.setRefreshing(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        locationsRecycler.setLayoutManager(layoutManager);
        locationsRecycler.setItemAnimator(new DefaultItemAnimator());
        // the divider and the touch listener are added once: a refresh would stack them
        boolean firstShow = adapter == null;
        if (firstShow) locationsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The new adapter starts unfiltered and shows all of allLocations, even if the search box
        // still holds text.
        adapter = new LocationsAdapter(allLocations);
        locationsRecycler.setAdapter(adapter);
        // The listener reads the adapter field at click time, not when it is created, so this one
        // listener keeps working for the adapters that later refreshes install.
        if (firstShow) locationsRecycler.addOnItemTouchListener(new TicketsActivity.RecyclerTouchListener(getApplicationContext()
                , locationsRecycler, new TicketsActivity.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    // the row positions follow the list currently shown by the adapter
                    Location clicked = adapter.filteredLocationList.get(position);
                    String locationCoord = clicked.getCoordinates();
                    // Builds geo:LAT,LNG?z=18&q=LAT,LNG(Name) from the coordinates text. For
                    // 12.5,34.0 and Market this gives geo:12.5,34.0?z=18&q=12.5,34.0(Market),
                    // which asks Maps to centre at zoom 18 and label the pin with the name.
                    Uri gmmIntentUri = Uri.parse("geo:" + locationCoord
                            + "?z=18&q=" + locationCoord + "(" + clicked.getLocationName() + ")");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    // Pinning the Maps package makes startActivity throw ActivityNotFoundException
                    // when that app is missing, which the first catch reports.
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                }
                catch (ActivityNotFoundException e){
                    Log.e(TAG, "showAllLocations(): " + e.toString());
                    showMessageSnack(getString(R.string.string_no_google_maps));
                }
                catch (Exception e){
                    Log.e(TAG, "showAllLocations(): " + e.toString());
                    showMessageSnack(getString(R.string.string_cannot_open_map));
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * Fetches the whole list again; showAllLocations then puts in a new, unfiltered adapter.
     */
    @Override
    public void onRefresh() {
        getLocations();
    }

    private void showMessageSnack(String message){
        Snackbar.make(coordinatorLocations, message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * searchView is assigned only here, and onBackPressed depends on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_locations, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem menuItem = menu.findItem(R.id.action_search_locations);
        searchView = (SearchView) menuItem.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Removes the width cap so the expanded search field can fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        //listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // filter recycler view when query submitted; nothing to filter before the list loads
                if (adapter != null) adapter.getFilter().filter(query);
                // Returning false leaves the SearchView free to run its default submit action as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // filter recycler view when text is changed
                if (adapter != null) adapter.getFilter().filter(query);
                return false;
            }
        });
        return true;
    }

    @Override
    public void onBackPressed(){
        // An open search box is closed first and the press is consumed; only the next back press
        // leaves the screen.
        if(!searchView.isIconified()) {
            searchView.setIconified(true);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Holds the full list and the shown list; both start as the same object, and only
     * publishResults points the shown one elsewhere.
     */
    private class LocationsAdapter extends RecyclerView.Adapter<LocationsAdapter.MyViewHolder>
            implements Filterable {

        private List<Location> locationList;
        private List<Location> filteredLocationList;

        /**
         * Looks up the name and district views of a row once, so binding only has to set text.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView name, district;

            MyViewHolder(View view) {
                super(view);
                name = view.findViewById(R.id.name);
                district = view.findViewById(R.id.district);
            }
        }

        LocationsAdapter(List<Location> locationList) {
            this.locationList = locationList;
            filteredLocationList = locationList;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Matching is case-insensitive, since the query and the compared fields are
                    // all lowercased, and any substring counts as a match.
                    String charString = constraint.toString().toLowerCase();
                    Log.w(TAG, "search "+charString);
                    // An empty query shows the whole list again. The shown list is only swapped in
                    // publishResults, on the UI thread.
                    List<Location> filtered;
                    if (charString.isEmpty()) {
                        Log.i(TAG, "empty search");
                        filtered = locationList;
                    } else {
                        // Locations matching by name are added first, followed by those matching
                        // by district that are not listed yet.
                        List<Location> suggestions = new ArrayList<>();
                        for (Location loc : locationList) {
                            // search for location name
                            if (loc.getLocationName().toLowerCase().contains(charString)) {
                                Log.i(TAG, "location search name: " + loc.getLocationName());
                                suggestions.add(loc);
                            }
                        }
                        // For the query "lake", "Lakeside Hall" in district Central is added by
                        // name in the first pass, then "Old Mill" in district Lakeshore is added
                        // by district in this pass, so name matches always come first. The
                        // contains check compares against objects from the same locationList, so
                        // an entry already matched by name is not added twice.
                        for (Location loc : locationList) {
                            // search for district name
                            if (loc.getLocationDistrict().toLowerCase().contains(charString)
                                    && !suggestions.contains(loc)) {
                                Log.i(TAG, "location search district: " + loc.getLocationName());
                                suggestions.add(loc);
                            }
                        }

                        filtered = suggestions;
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filtered;
                    filterResults.count = filtered.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The cast holds because both outcomes are ArrayLists: locationList is the
                    // list made in getLocations, and suggestions is made above.
                    adapter.filteredLocationList = (ArrayList<Location>) results.values;
                    adapter.notifyDataSetChanged();
                }
            };
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.view_location_row, parent, false);
            return new MyViewHolder(itemView);
        }

        /**
         * Binding and getItemCount both read filteredLocationList, so positions match the rows on
         * screen and the positions the touch listener receives.
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Location l = filteredLocationList.get(position);
            holder.name.setText(l.getLocationName());
            holder.district.setText(l.getLocationDistrict());
        }

        @Override
        public int getItemCount() {
            return filteredLocationList.size();
        }
    }
}
