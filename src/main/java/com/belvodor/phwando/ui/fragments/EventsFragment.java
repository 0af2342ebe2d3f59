/*
 * Shows a swipe-to-refresh list of events inside MainActivity. The events come from a server, or,
 * when there is no connection, from a JSON copy kept in the preference manager. onViewCreated
 * binds the list and starts refreshEvents. That method either queues a Volley POST through the
 * RefreshEvents task or parses the cached copy. A non-empty server answer is saved to the cache
 * and parsed by getNewEvents(String) into Eventv8 items for a new EventsAdapter, while failures
 * along the way end in a snackbar on MainActivity's coordinator rather than an exception.
 */
package com.belvodor.phwando.ui.fragments;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.belvodor.phwando.model.ticket.ticketcount.TicketCountEvent;
import com.belvodor.phwando.ui.activities.MainActivity;
import com.belvodor.phwando.util.connection.ConnectionUtils;
import com.belvodor.phwando.util.ui.EndlessRecyclerViewScrollListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static String TAG = EventsFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private EventsAdapter adapter;

    private EndlessRecyclerViewScrollListener scrollListener;

    public static boolean isUpdated = true;

    private ProgressDialog dialog;

    public EventsFragment() {
    }

    /**
     * Reformats a yyyy-MM-dd string into a two-digit day, the full month name, a comma and a
     * four-digit year, with month names in the device's default locale. The %1$ index makes all
     * three fields read the same Date. Input that does not start with that pattern throws
     * ParseException to the caller.
     */
    public static String parseDate(String inputDate) throws ParseException{
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = parser.parse(inputDate);

        return String.format(Locale.getDefault(), "%1$td %1$tB, %1$tY", date);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initRecyclerView must run first because it assigns refreshLayout, which the next step
        // dereferences. Any failure in the three steps is reported once as a loading error.
        try{
            initRecyclerView();

            // The spinner is shown by hand here because SwipeRefreshLayout only shows it on its
            // own after a user's pull.
            refreshLayout.setRefreshing(true);

            refreshEvents();
        }catch (Exception e){
            showErrorSnackbar(getString(R.string.string_error_loading_events));
            Log.e(TAG, "onViewCreated(): "+e.toString());
        }

    }

    /**
     * Binds the list and the swipe container from the inflated layout and makes this fragment the
     * swipe listener, so a pull calls onRefresh. getView() is only non-null from onViewCreated on,
     * which is where this is called.
     */
    private void initRecyclerView(){
        recyclerView        = getView().findViewById(R.id.recycler_view);
        refreshLayout       = getView().findViewById(R.id.swipe_refresh);

        refreshLayout.setOnRefreshListener(this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                try{
                    if(MainActivity.isEventAddEnabled) {
                        // A downward scroll (dy above 0) hides MainActivity's add button and an
                        // upward one shows it. A dy of 0 leaves it as is. Nothing changes while
                        // MainActivity.isEventAddEnabled is false.
                        if (dy > 0) {
                            ((MainActivity) getActivity()).fabAddEvent.hide();
                        } else if (dy < 0) {
                            ((MainActivity) getActivity()).fabAddEvent.show();
                        }
                    }
                }catch (Exception e){
                    // A host that is not MainActivity makes the cast throw; that is only logged,
                    // so scrolling goes on.
                    Log.e(TAG, "initRecyclerView(): "+e.toString());
                }
            }
        });
    }

    /**
     * Sets the spinner state and reads it back. Returns false when refreshLayout is not yet bound
     * or the call throws, so callbacks can call it without their own guard. The result only feeds
     * log lines.
     */
    private boolean setSwipeRefreshing(boolean refreshing){
        boolean swipeRefreshing = false;

        try{
            refreshLayout.setRefreshing(refreshing);
            swipeRefreshing = refreshLayout.isRefreshing();
        }catch (Exception e){
            Log.e(TAG, "setSwipeRefreshing() -> "+e.toString());
        }

        return swipeRefreshing;
    }

    /**
     * Builds the list from the cached JSON array in the preference manager, which is the offline
     * path of refreshEvents. A missing key, a non-object element or a bad coordinate throws, and
     * then the whole list is dropped in favour of the error snackbar. In that case setAdapter is
     * never reached, so whatever adapter was shown before stays.
     */
    private void getNewEvents() {
        try {
            List<Eventv8> eventList = new ArrayList<>();
            boolean isTicketed;
            boolean hasLink;
            LatLng latLng;

            JSONArray array = new JSONArray(AppController.getInstance().getPrefManager().getEvents());
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);

                Eventv8 event = new Eventv8();

                //coordinates
                String coordinates = object.getString("coordinates");
                // Coordinates arrive as one lat,lng string split at the first comma. For example,
                // "-13.9,33.7" gives index 5, latitude -13.9 and longitude 33.7. With no comma,
                // indexOf gives -1 and substring throws, which lands in the generic catch.
                int index = coordinates.indexOf(",");
                latLng = new LatLng(Double.valueOf(coordinates.substring(0, index)), Double.valueOf(coordinates.substring(index + 1)));
                event.setCoordinates(latLng);
                event.setStartDate(object.getString("start_date"));
                event.setEndDate(object.getString("end_date"));
                event.setDistrict(object.getString("district"));
                event.setEmailAddress(object.getString("email_address"));
                event.setEndTime(object.getString("end_time"));
                event.setEventDescription(object.getString("event_description"));
                event.setLocationId(object.getString("location_id"));
                event.setMediaLink(object.getString("media_link"));
                event.setLocationName(object.getString("location_name"));
                event.setOrganiserName(object.getString("organiser_name"));
                event.setPrice(object.getString("price"));
                event.setStartTime(object.getString("start_time"));
                event.setTitle(object.getString("title"));
                event.setType(object.getString("type"));
                event.setTypeDescription(object.getString("type_description"));
                event.setOrganiserId(object.getString("organiser_id"));
                event.setEventTypeId(object.getString("event_type_id"));
                event.setEventId(object.getString("event_id"));

                // Only the exact string "yes" counts as true; "Yes", "1" or any other value gives
                // false. has_link follows the same rule.
                isTicketed = object.getString("has_tickets").equals("yes");
                event.setHasTickets(isTicketed);

                hasLink = object.getString("has_link").equals("yes");
                event.setHasLink(hasLink);

                event.setMode(object.getString("mode"));

                eventList.add(event);
            }

            // A new adapter replaces the previous one on every load, so the list starts again from
            // the top.
            adapter = new EventsAdapter(getActivity(), eventList, getActivity());

        // This variant also installs a fresh LinearLayoutManager, replacing the one set in
        // initRecyclerView.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);

            // MainActivity's calendar highlight runs only after the new adapter is in place; an
            // exception earlier in the method skips it.
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);

            ((MainActivity) getActivity()).highLightCalendar();
        } catch (JSONException e) {
            showErrorSnackbar(getString(R.string.string_error_sorting_events));
            Log.e(TAG, "sortNewEvents(): " + e.toString());
        } catch (Exception e) {
            showErrorSnackbar(getString(R.string.string_error_sorting_events));
            Log.e(TAG, "sortNewEvents(): " + e.toString());
        }
    }

    /**
     * Same parsing as the cached variant, but from a fresh server answer. RefreshEvents saves that
     * answer to the preference manager before calling this, so the cache and the shown list hold
     * the same text. It is called from Volley's response callbacks on the main thread, and only
     * while the fragment is added.
     */
    private void getNewEvents(final String response) {
        try {
            List<Eventv8> eventList = new ArrayList<>();
            boolean isTicketed;
            boolean hasLink;
            LatLng latLng;

            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = (JSONObject) array.get(i);

                Eventv8 event = new Eventv8();

                //coordinates
                String coordinates = object.getString("coordinates");
                int index = coordinates.indexOf(",");
                latLng = new LatLng(Double.valueOf(coordinates.substring(0, index)), Double.valueOf(coordinates.substring(index + 1)));
                event.setCoordinates(latLng);
                event.setStartDate(object.getString("start_date"));
                event.setEndDate(object.getString("end_date"));
                event.setDistrict(object.getString("district"));
                event.setEmailAddress(object.getString("email_address"));
                event.setEndTime(object.getString("end_time"));
                event.setEventDescription(object.getString("event_description"));
                event.setLocationId(object.getString("location_id"));
                event.setMediaLink(object.getString("media_link"));
                event.setLocationName(object.getString("location_name"));
                event.setOrganiserName(object.getString("organiser_name"));
                event.setPrice(object.getString("price"));
                event.setStartTime(object.getString("start_time"));
                event.setTitle(object.getString("title"));
                event.setType(object.getString("type"));
                event.setTypeDescription(object.getString("type_description"));
                event.setOrganiserId(object.getString("organiser_id"));
                event.setEventTypeId(object.getString("event_type_id"));
                event.setEventId(object.getString("event_id"));

                isTicketed = object.getString("has_tickets").equals("yes");
                event.setHasTickets(isTicketed);

                hasLink = object.getString("has_link").equals("yes");
                event.setHasLink(hasLink);

                event.setMode(object.getString("mode"));

                eventList.add(event);
            }

            // Unlike the cached variant, the LinearLayoutManager set in initRecyclerView is kept
            // here.
            adapter = new EventsAdapter(getActivity(), eventList, getActivity());

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);

            ((MainActivity) getActivity()).highLightCalendar();
        } catch (JSONException e) {
            showErrorSnackbar(getString(R.string.string_error_sorting_events));
            Log.e(TAG, "sortNewEvents(): " + e.toString());
        } catch (Exception e) {
            showErrorSnackbar(getString(R.string.string_error_sorting_events));
            Log.e(TAG, "sortNewEvents(): " + e.toString());
        }
    }

    /**
     * POSTs to the hot-events address with no form fields and only writes the answer to the log. A
     * failure shows the hot-events error snackbar, which needs the fragment to still be attached
     * for getString.
     */
    private void getHotEvents(){
        // An empty configured URL_GET_HOT_EVENTS falls back to the built-in address; getURL is
        // called once for the test and again for the value.
        StringRequest request = new StringRequest(Request.Method.POST,
                (AppController.getInstance().getURL("URL_GET_HOT_EVENTS").equals("")) ? "https://api.events.example/phwando/get_hot_events.php" : AppController.getInstance().getURL("URL_GET_HOT_EVENTS"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.w(TAG, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorSnackbar(getString(R.string.string_error_loading_hot_events));
                Log.e(TAG, "getHotEvents(): "+error.toString());
            }
        });

        // Timeout, retry count and backoff multiplier come from AppConstants. Caching is off, so
        // every call reaches the network instead of Volley's response cache.
        request.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT, AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Entry point for both the first load and each pull-to-refresh. With a connection the work
     * goes to RefreshEvents. Without one, the spinner stops at once and the cached JSON, if any,
     * is shown.
     */
    public void refreshEvents(){
        Log.i(TAG, "refreshEvents()");

        try{
            if(new ConnectionUtils(getActivity()).hasInternet()) {
                new RefreshEvents().execute();
            }else{
                /*
                * Show error if no internet connection
                * Get events from shared preferences
                * */
                setSwipeRefreshing(false);

                // A null or empty cache only gets the no-internet snackbar. A filled one is parsed
                // into the list first, and the same snackbar still follows.
                if(AppController.getInstance().getPrefManager().getEvents() == null ||
                        AppController.getInstance().getPrefManager().getEvents().equals("")){
                    showErrorSnackbar(getString(R.string.string_no_internet_events));
                }else{
                    getNewEvents();

                    showErrorSnackbar(getString(R.string.string_no_internet_events));
                }
            }
        }catch (Exception e){
            showErrorSnackbar(getString(R.string.string_error_loading_events));
            Log.e(TAG, "refreshEvents(): "+e.toString());
        }
    }

    /**
     * Raw AsyncTask used only to enqueue the Volley request. doInBackground returns as soon as the
     * request is queued, so onPostExecute runs without waiting for the answer, and the Volley
     * listeners later update the UI on their own.
     */
    private class RefreshEvents extends AsyncTask{
        @Override
        protected void onPreExecute() {
            // Shows the spinner before the request goes out; the logged value is what isRefreshing
            // reports afterwards.
            Log.w(TAG, "pre swipe: "+setSwipeRefreshing(true));
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Log.i(TAG, "RefreshEvents() -> doInBackground()");

            StringRequest request = new StringRequest(Request.Method.POST,
                    (AppController.getInstance().getURL("URL_GET_EVENTS").equals("")) ?
                            "https://api.events.example/phwando/get_new_events.php" : AppController.getInstance().getURL("URL_GET_EVENTS"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // An empty body counts as no events: the cache keeps its old contents,
                            // and an informational snackbar is shown instead of an error one.
                            if(!response.equals("")){
                                AppController.getInstance().getPrefManager().setEvents(response);
                                // a screen left meanwhile keeps the cache but shows nothing
                                if (isAdded()) getNewEvents(response);
                            }else if (isAdded()){
                                showMessageSnackbar(getString(R.string.string_no_events_received));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "RefreshEvents() volley: "+error.toString());
                    // The spinner is stopped on every failure, before the SSL check decides
                    // whether a second request follows.
                    Log.w(TAG, "volley bg swipe: "+setSwipeRefreshing(false));

                    // Retry the same request once when the failure was an SSL error
                    if(error.toString().contains("javax.net.ssl.SSLException")){
                        // The failure is matched by its text, so only errors whose toString names
                        // javax.net.ssl.SSLException take this path; all others go straight to the
                        // time-out snackbar. The second request has the same address, fields and
                        // retry policy but no further fallback.
                        StringRequest requestHTTP = new StringRequest(Request.Method.POST,
                                (AppController.getInstance().getURL("URL_GET_EVENTS").equals("")) ?
                                        "https://api.events.example/phwando/get_new_events.php" : AppController.getInstance().getURL("URL_GET_EVENTS"),
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {

                                        if(!response.equals("")){
                                            AppController.getInstance().getPrefManager().setEvents(response);
                                            if (isAdded()) getNewEvents(response);
                                        }else if (isAdded()){
                                            showMessageSnackbar(getString(R.string.string_no_events_received));
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, "RefreshEvents() HTTP volley: "+error.toString());
                                Log.w(TAG, "volley bg swipe http: "+setSwipeRefreshing(false));

                                // isAdded guards getString and the snackbar, both of which need an
                                // attached activity.
                                if (isAdded()) showErrorSnackbar(getString(R.string.string_time_out));
                            }
                        }){
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                // District and type filters are sent as form fields holding the
                                // toString of whatever the preference manager returns.
                                params.put("district", AppController.getInstance().getPrefManager().getDistricts().toString());
                                params.put("types", AppController.getInstance().getPrefManager().getTypes().toString());
                                return params;
                            }
                        };

                        requestHTTP.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                                AppConstants.VALUE_VOLLEY_RETRIES, AppConstants.VALUE_VOLLEY_MULTIPLIER));
                        requestHTTP.setShouldCache(false);
                        AppController.getInstance().addToRequestQueue(requestHTTP);
                    }else{
                        if (isAdded()) showErrorSnackbar(getString(R.string.string_time_out));
                    }
                }
            }){
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Volley calls getParams when it builds the POST body, so the preference
                    // values are read at send time, not when the request object is created.
                    params.put("district", AppController.getInstance().getPrefManager().getDistricts().toString());
                    params.put("types", AppController.getInstance().getPrefManager().getTypes().toString());
                    return params;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT, AppConstants.VALUE_VOLLEY_RETRIES,
                    AppConstants.VALUE_VOLLEY_MULTIPLIER));
            request.setShouldCache(false);
            AppController.getInstance().addToRequestQueue(request);

            // Nothing is handed to onPostExecute; the real result arrives only through the
            // listeners above.
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            Log.i(TAG, "RefreshEvents() -> onPostExecute()");

            // Runs right after the request is queued, so the spinner normally stops before the
            // response is parsed.
            Log.w(TAG, "post swipe: "+setSwipeRefreshing(false));
        }
    }

    /**
     * Turns a JSON array of ticket counts into TicketCountEvent objects. tickets_left goes through
     * Integer.valueOf, so a non-numeric value throws NumberFormatException and ends in the generic
     * catch. price and ticket_count_id must be JSON numbers or numeric strings for getInt.
     */
    private void parseTicketCount(String response){
        try{
            JSONArray array = new JSONArray(response);
            List<TicketCountEvent> ticketCountEvents = new ArrayList<>();

            for(int i = 0; i < array.length(); i++){
                JSONObject object = (JSONObject) array.get(i);

                TicketCountEvent ticketCountEvent = new TicketCountEvent();
                ticketCountEvent.setTicketsLeft(Integer.valueOf(object.getString("tickets_left")));
                ticketCountEvent.setTicketPrice(object.getInt("price"));
                ticketCountEvent.setTicketType(object.getString("ticket_type"));
                ticketCountEvent.setTicketCountId(object.getInt("ticket_count_id"));

                ticketCountEvents.add(ticketCountEvent);
            }
        }catch (JSONException e){
            showErrorSnackbar(getString(R.string.string_error_tickets));
            Log.e(TAG, "parseTicketCount(): "+e.toString());
        }catch (Exception e){
            showErrorSnackbar(getString(R.string.string_error_tickets));
            Log.e(TAG, "parseTicketCount(): "+e.toString());
        }

    }

    /**
     * Shows a long snackbar with red text on MainActivity's coordinatorMain. R.id.snackbar_text is
     * the message view inside the Material snackbar layout. With no attached activity, or a
     * different host, the cast or lookup throws and the message is only logged.
     */
    private void showErrorSnackbar(String message){
        try {
            Snackbar snackbar = Snackbar.make(((MainActivity) getActivity()).coordinatorMain, message, Snackbar.LENGTH_LONG);
            TextView snackbarTxt = snackbar.getView().findViewById(R.id.snackbar_text);
            snackbarTxt.setTextColor(Color.RED);
            snackbar.show();
        }catch (Exception e){
            Log.e(TAG, "showErrorSnackbar() -> "+e.toString());
        }
    }

    /**
     * Same anchor as showErrorSnackbar but with the default text colour, for notices that are not
     * failures.
     */
    private void showMessageSnackbar(String message){
        try{
            Snackbar.make(((MainActivity) getActivity()).coordinatorMain, message, Snackbar.LENGTH_LONG).show();
        }catch (Exception e){
            Log.e(TAG, "showMessageSnackbar() -> "+e.toString());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On API levels above GINGERBREAD, replaces the calling thread's policy (here the main
        // thread's) with one that permits every operation, so disk or network work there is no
        // longer flagged. The policy stays in force after this fragment is gone.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_events, container, false);
    }

    /** MainActivity hands on the answer to the permissions that a card asked for. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // adapter stays null until a list has been parsed, so a result arriving before then is
        // dropped.
        if (adapter != null) adapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRefresh() {
        Log.i(TAG, "onRefresh()");
        refreshEvents();
    }
}
