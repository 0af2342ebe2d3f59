/*
 * Shows the events whose text contains a search term, taking the first term from the launching
 * intent's "search" extra and later terms from the toolbar search view. Both paths call
 * searchEvents. It parses the event list that the preference manager stores as a JSON array string
 * and keeps each event whose title, description, location name, district or organiser name
 * contains the term, ignoring case. It then puts the matches in a fresh adapter on the recycler
 * view. Permission answers are passed on to whichever adapter is current.
 */
package com.belvodor.phwando.ui.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.belvodor.phwando.R;
import com.belvodor.phwando.adapters.EventsAdapter;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.event.Eventv8;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {

    /**
     * Log tag, the simple class name, shared by every log line of this activity.
     */
    public static String TAG = SearchActivity.class.getSimpleName();

    private RecyclerView recyclerSearch;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        toolbar = findViewById(R.id.toolbar_search);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran on the line
        // before; called earlier it would be null and this call would throw.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerSearch = findViewById(R.id.recycler_search);

        // Runs after recyclerSearch is found, because searchEvents sets the adapter on it.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent sent to the running activity reruns the search with the passed intent;
        // getIntent() is not updated here.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Any extras bundle passes this check, even one without "search"; the term is then null,
        // and at the first event toLowerCase throws a NullPointerException that the general catch
        // in searchEvents logs.
        if(intent.getExtras()!=null) {
            // get the search term from the intent and search the events with it
            String searchTerm = intent.getExtras().getString("search");
            searchEvents(searchTerm);
        } else {
            Log.w(TAG, "handleIntent() no search term received");
            Snackbar.make(findViewById(R.id.coordinator_search), "No search term received", Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    // get data and load to adapter via recyclerview
    private void searchEvents(final String searchTerm) {
        // set search title
        getSupportActionBar().setTitle(searchTerm);
        // Both callers, onCreate and the query-submit listener, run on the UI thread, so
        // runOnUiThread runs this body at once on that thread and the parsing blocks it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Eventv8> searchResult = new ArrayList<>();
                    // If the stored text is not a valid JSON array, the JSONException is logged
                    // below, the recycler keeps its old contents and no snackbar appears.
                    JSONArray eventsArrJson = new JSONArray(AppController.getInstance().getPrefManager().getEvents());
                    for (int i = 0; i< eventsArrJson.length(); i++) {
                        // Each element must be a JSON object; anything else throws
                        // ClassCastException, which the general catch logs.
                        JSONObject object = (JSONObject) eventsArrJson.get(i);
                        String title = object.getString("title");
                        String eventDescription = object.getString("event_description");
                        String locationName = object.getString("location_name");
                        String district = object.getString("district");
                        // getString throws when a key is missing, so one event without any of
                        // these five fields ends the whole search and nothing is shown.
                        String organiserName = object.getString("organiser_name");
                        // search for searchTerm in the above events attribute strings
                        if( (title.toLowerCase().contains(searchTerm.toLowerCase())) ||
                                (eventDescription.toLowerCase().contains(searchTerm.toLowerCase())) ||
                                (locationName.toLowerCase().contains(searchTerm.toLowerCase())) ||
                                (district.toLowerCase().contains(searchTerm.toLowerCase())) ||
                                (organiserName.toLowerCase().contains(searchTerm.toLowerCase())) ) {
                            // Reached only on a match; for example, the term "Jazz" matches the
                            // title "Summer jazz night" because both sides become "jazz" after
                            // lowercasing.
                            Eventv8 event = new Eventv8();
                            // coordinates separated by comma
                            String locationCoord = object.getString("coordinates");
                            // Coordinates come as "lat,lng": for "-1.29,36.82" the comma is at 5,
                            // which gives -1.29 and 36.82. Without a comma, indexOf returns -1 and
                            // substring throws, and the general catch logs it.
                            int comma = locationCoord.indexOf(",");
                            event.setCoordinates(
                                    new LatLng(
                                            Double.valueOf(locationCoord.substring(0, comma)),
                                            Double.valueOf(locationCoord.substring(comma + 1))
                                    )
                            );
                            // start and end dates
                            event.setStartDate(object.getString("start_date"));
                            event.setEndDate(object.getString("end_date"));
                            // district
                            event.setDistrict(object.getString("district"));
                            event.setEmailAddress(object.getString("email_address"));
                            // end time
                            event.setEndTime(object.getString("end_time"));
                            // event description
                            event.setEventDescription(object.getString("event_description"));
                            // location id
                            event.setLocationId(object.getString("location_id"));
                            // media link
                            event.setMediaLink(object.getString("media_link"));
                            // location name
                            event.setLocationName(object.getString("location_name"));
                            // organiser name
                            event.setOrganiserName(object.getString("organiser_name"));
                            // price
                            event.setPrice(object.getString("price"));
                            // start time
                            event.setStartTime(object.getString("start_time"));
                            // event title
                            event.setTitle(object.getString("title"));
                            // event type
                            event.setType(object.getString("type"));
                            // event type description
                            event.setTypeDescription(object.getString("type_description"));
                            event.setOrganiserId(object.getString("organiser_id"));
                            // The has_tickets and has_link flags below are true only for the exact
                            // lowercase string "yes"; "Yes" or "true" give false.
                            event.setEventTypeId(object.getString("event_type_id"));

                            // has_tickets
                            event.setHasTickets(object.getString("has_tickets").equals("yes"));
                            // mode of event
                            event.setMode(object.getString("mode"));
                            // has_link
                            event.setHasLink(object.getString("has_link").equals("yes"));
                            event.setEventId(object.getString("event_id"));

                            // add to list
                            searchResult.add(event);
                        }
                    }
                    // Each search builds a new adapter and layout manager. With no matches the
                    // list is emptied and the snackbar tells so.
                    if (searchResult.size() > 0) {
                        // set results to recyclerview events adapter
                        EventsAdapter adapter = new EventsAdapter(SearchActivity.this, searchResult, SearchActivity.this);
                        // The layout manager is built with the application context, and a new one
                        // is made for every search that finds matches.
                        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                        recyclerSearch.setLayoutManager(layoutManager);
                        recyclerSearch.setItemAnimator(new DefaultItemAnimator());
                        // Swapping the adapter drops the previous result list;
                        // onRequestPermissionsResult then reaches this new adapter.
                        recyclerSearch.setAdapter(adapter);
                        recyclerSearch.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
                    } else {
                        Log.w(TAG, "no results on search");
                        // A null adapter empties the list so that results from an earlier search
                        // do not stay on screen.
                        recyclerSearch.setAdapter(null);
                        Snackbar.make(findViewById(R.id.coordinator_search), "No events found", Snackbar.LENGTH_LONG)
                                .show();
                    }
                } catch (JSONException e) {
                    // Any parse failure leaves the previous results in place and only writes to
                    // the log.
                    Log.e(TAG, "handleIntent() json: " + e.toString());
                } catch (Exception e) {
                    Log.e(TAG, "handleIntent() : " + e.toString());
                }
            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Configure the search info and add any event listeners...
        // Get the search menu item.
        MenuItem searchItem = menu.findItem(R.id.action_search_search);

        // Supplies the searchable configuration that setSearchableInfo reads for this activity's
        // component.
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        // get the searchView attached to the search menu item
        if (searchItem != null) {
            // If the item has no action view, the NullPointerException is logged and the menu is
            // still shown without a working search field.
            try {
                SearchView searchView = (SearchView) searchItem
                        .getActionView();
                searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
                // set the query hint
                searchView.setQueryHint(getString(R.string.hint_search));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // load search results
                        searchEvents(query);
                        // Hides the keyboard after a submit so that the results list is not
                        // covered.
                        hideSoftKeyboard();
                        AppController.getInstance().logFirebaseEvent("search", query);
                        // Returning true marks the query as handled, so the SearchView does not
                        // fire its default search intent.
                        return true;
                    }

                    // Returning false leaves text changes to the SearchView's default handling;
                    // results change only on submit.
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // no search as you type
                        return false;
                    }

                });
            } catch (NullPointerException npe) {
                Log.e(TAG, "onCreateOptionsMenu(): " + npe.toString());
            }
        }
        // True makes the inflated menu visible.
        return true;
    }

    private void hideSoftKeyboard() {
        try {
            // After a submit the focused view is usually the search field; with no focused view,
            // the keyboard is left as it is.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The flags value 0 asks for a normal hide without special conditions.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "hideSoftKeyboard(): " + e.toString());
        }
    }

    /** The event cards ask for the SMS permissions on this activity; the answer goes to the list. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The cast assumes that an EventsAdapter is set, which holds after a search with matches.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ((EventsAdapter) recyclerSearch.getAdapter()).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
