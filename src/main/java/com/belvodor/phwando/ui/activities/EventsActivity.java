/*
 * Shows the events of one district in a pull-to-refresh list, where the district is named by the
 * "district" extra of the starting intent. onCreate finds the views, titles the toolbar with the
 * capitalized district and queues a Volley POST. The reply string goes to parseEvents, which reads
 * it as a JSON array, refills the shared myEvents list with Eventv8 objects and installs a new
 * EventsAdapter over it. onRefresh repeats the same request for the stored district. Request and
 * parse failures stop the spinner and show a red Snackbar, and permission results are passed on to
 * the adapter from the last successful parse.
 */
package com.belvodor.phwando.ui.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.belvodor.phwando.R;
import com.belvodor.phwando.adapters.EventsAdapter;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.event.Eventv8;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    public static String TAG = EventsActivity.class.getSimpleName();
    private RecyclerView eventsRecyclerView;
    private EventsAdapter adapter;
    /**
     * Created once in initResources and refilled in place by every parse, so each adapter built in
     * parseEvents holds this same list object.
     */
    private List<Eventv8> myEvents;
    private CoordinatorLayout eventsCoordinator;
    private SwipeRefreshLayout eventsRefresh;
    /**
     * Stored from the intent so that onRefresh can send the identical request.
     */
    private String district;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);

        // A missing extra ends up here. getExtras() returns null when the intent has no extras,
        // and getString returns null for an absent key, which capitalize then dereferences; either
        // way the user gets the error Snackbar instead of a crash.
        try
        {
            // Runs first because every later step and both catch blocks use the views it looks up,
            // including the coordinator that anchors the Snackbar.
            initResources();
            setSupportActionBar(findViewById(R.id.events_toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            district = getIntent().getExtras().getString("district");
            getSupportActionBar().setTitle(capitalize(district));
            // The spinner stays on until parseEvents or the request's error listener turns it off.
            eventsRefresh.setRefreshing(true);
            getDistrictEvents(district);
        }
        catch (NullPointerException e)
        {
            Log.e(TAG, "onCreate(): NullPointer " + e.toString());
            e.printStackTrace();
            showErrorMessage(getString(R.string.string_error_getting_events));
        }
        catch (Exception e)
        {
            Log.e(TAG, "onCreate(): " + e.toString());
            e.printStackTrace();
            showErrorMessage(getString(R.string.string_error_getting_events));
        }
    }

    private void initResources()
    {
        eventsRecyclerView = findViewById(R.id.events_recycler_view);
        eventsCoordinator = findViewById(R.id.coordinator_events);
        eventsRefresh = findViewById(R.id.refresh_events);
        eventsRefresh.setOnRefreshListener(this);
        myEvents = new ArrayList<>();
    }

    /**
     * Only builds and queues the request, then returns at once; the reply arrives later on one of
     * the two listeners below, and nothing here touches myEvents.
     */
    private void getDistrictEvents(final String district)
    {
        // When the configured URL is the empty string, the fixed address written here is used
        // instead.
        String url_get_district_events = AppController.getInstance().getURL("URL_GET_DISTRICT_EVENTS").equals("") ?
                "https://apps.events-host.example/phwando/get_district_events_new.php" : AppController.getInstance().getURL("URL_GET_DISTRICT_EVENTS");
        StringRequest json_district_events_request = new StringRequest(Request.Method.POST,
                url_get_district_events,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseEvents(response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getDistrictEvents(): " + error.toString());
                        eventsRefresh.setRefreshing(false);
                        showErrorMessage(getString(R.string.string_error_getting_events));
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                // These are sent as form fields: the district, and the preference manager's types
                // turned into JSON array text, for example ["sport","music"].
                Map<String, String> params = new HashMap<String, String>();
                params.put("district", district);
                params.put("types", new JSONArray(AppController.getInstance().getPrefManager().getTypes()).toString());
                return params;
            }
        };

        json_district_events_request.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        // With caching off, a pull-to-refresh always reaches the server instead of being answered
        // from Volley's cache.
        json_district_events_request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(json_district_events_request);
    }

    /**
     * Runs on the reply, and the whole body must be a JSON array of objects. One missing key,
     * non-object element or bad coordinate throws, skips the adapter setup below and shows the
     * error Snackbar.
     */
    private void parseEvents(final String response)
    {
        try
        {
            JSONArray event_list = new JSONArray(response);

            // a refresh replaces the previously loaded events
            myEvents.clear();

            for(int i=0; i<event_list.length(); i++)
            {
                JSONObject an_event = (JSONObject)event_list.get(i);
                Eventv8 event = new Eventv8();

                // The text is split at the first comma into latitude and longitude, so "12.5,34.0"
                // gives LatLng(12.5, 34.0); with no comma, indexOf returns -1, substring throws
                // and the generic catch handles it.
                String coord = an_event.getString("coordinates");
                int comma_index = coord.indexOf(",");
                event.setCoordinates(new LatLng(
                        Double.valueOf(coord.substring(0,comma_index)),
                        Double.valueOf(coord.substring(comma_index+1))));

                event.setStartDate(an_event.getString("start_date"));
                event.setEndDate(an_event.getString("end_date"));
                event.setDistrict(an_event.getString("district"));
                event.setEmailAddress(an_event.getString("email_address"));
                event.setEndTime(an_event.getString("end_time"));
                event.setEventDescription(an_event.getString("event_description"));
                event.setLocationId(an_event.getString("location_id"));
                event.setMediaLink(an_event.getString("media_link"));
                event.setLocationName(an_event.getString("location_name"));
                event.setOrganiserName(an_event.getString("organiser_name"));
                event.setPrice(an_event.getString("price"));
                event.setStartTime(an_event.getString("start_time"));
                event.setTitle(an_event.getString("title"));
                event.setType(an_event.getString("type"));
                event.setTypeDescription(an_event.getString("type_description"));
                event.setOrganiserId(an_event.getString("organiser_id"));
                event.setEventTypeId(an_event.getString("event_type_id"));
                event.setEventId(an_event.getString("event_id"));
                // Only the exact text "yes" sets the flag, here and for has_link below; "Yes" or
                // "1" give false.
                event.setHasTickets(an_event.getString("has_tickets").equals("yes"));
                event.setMode(an_event.getString("mode"));
                event.setHasLink(an_event.getString("has_link").equals("yes"));

                myEvents.add(event);
            }

            // The adapter and layout manager are built anew on every successful parse, refreshes
            // included, rather than being notified of the changed list.
            adapter = new EventsAdapter(this,myEvents,this);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
            eventsRecyclerView.setLayoutManager(layoutManager);
            eventsRecyclerView.setItemAnimator(new DefaultItemAnimator());
            eventsRecyclerView.setAdapter(adapter);
            eventsRecyclerView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
        }
        catch (JSONException e)
        {
            Log.e(TAG, "parseEvents() JSON: " + e.toString());
            e.printStackTrace();
            showErrorMessage(getString(R.string.string_error_getting_events));
        }
        catch (Exception e)
        {
            Log.e(TAG, "parseEvents(): " + e.toString());
            e.printStackTrace();
            showErrorMessage(getString(R.string.string_error_getting_events));
        }
        finally {
            // Runs on success and on both failure paths, so every handled reply ends the spinner.
            eventsRefresh.setRefreshing(false);
        }
    }

    /**
     * Anchors a long Snackbar on the coordinator and turns its message red by finding the
     * Snackbar's own text view through the snackbar_text id.
     */
    private void showErrorMessage(final String error)
    {
        Snackbar snackbar = Snackbar.make(eventsCoordinator, error, Snackbar.LENGTH_LONG);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.RED);
        snackbar.show();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Up goes to the parent activity declared for this screen in the manifest; the super call
        // below still runs for every item.
        if(item.getItemId() == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(EventsActivity.this);
        }
        return super.onOptionsItemSelected(item);
    }

    private String capitalize(final String str)
    {
        // Upper-cases the first character only, so "north" becomes "North"; an empty string makes
        // charAt throw, which the catch in onCreate absorbs.
        return Character.toUpperCase(str.charAt(0))+str.substring(1);
    }

    @Override
    public void onRefresh() {
        // Same district, same request; because parseEvents clears myEvents first, new results
        // replace the old ones rather than adding to them.
        getDistrictEvents(district);
    }

    /** The event cards ask for the SMS permissions on this activity; the answer goes to the list. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // adapter is assigned only in parseEvents, so this forwarding relies on a list having
        // loaded before the permission answer arrives.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        adapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
