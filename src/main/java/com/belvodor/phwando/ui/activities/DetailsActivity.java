/*
 * Shows one event's details from the Intent extra bundle "bundle", wires taps on the price, venue
 * and date rows, and offers map, calendar, share and email actions through the toolbar menu.
 * onCreate runs setEventDetails first because it assigns receivedBundle, which every later step
 * reads. It then posts a Volley request for suggested events, which parseEvents reads and
 * showSuggestedEvents shows in a one-row horizontal list. Buying tickets runs a permission chain
 * (read SMS, then receive SMS, then showEventTicketsDialog), and onRequestPermissionsResult
 * resumes the chain after each system prompt. The ticket dialog waits on a latch from
 * AppController off the main thread, parses the static AppController.ticketCountResponse into
 * ticketCountList, then builds one button per ticket type on the UI thread.
 */
package com.belvodor.phwando.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.belvodor.phwando.R;
import com.belvodor.phwando.adapters.EventsAdapter;
import com.belvodor.phwando.adapters.SuggestedEventsAdapter;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.event.Eventv8;
import com.belvodor.phwando.model.ticket.ticketcount.TicketCountEvent;
import com.belvodor.phwando.ui.fragments.ReserveTicketFragment;
import com.belvodor.phwando.util.connection.ConnectionUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsActivity extends AppCompatActivity{

    private static String TAG = DetailsActivity.class.getSimpleName();

    /**
     * Request codes passed to ActivityCompat.requestPermissions. onRequestPermissionsResult
     * matches the two SMS codes to continue the ticket flow, while CALL_PERMISSION results fall
     * through to its default branch.
     */
    private static final int RECEIVE_SMS_PERMISSION = 2223;
    private static final int READ_SMS_PERMISSION = 4354;
    private static final int CALL_PERMISSION = 3242;

    /**
     * Set in showEventTicketsDialog to the AppController singleton just before the ticket count
     * fetch starts.
     */
    private AppController appController;
    private RecyclerView suggestedRecycler;
    /**
     * progSuggested covers the suggested-events request, while progressBar is looked up in
     * showEventTicketsDialog and covers the wait for ticket counts.
     */
    private ProgressBar progSuggested, progressBar;

    private LinearLayout ticketPrice, location, dateTime;

    /**
     * Set in setEventDetails from the launching Intent, and read by almost every other method for
     * event data; it stays null if that extra is absent.
     */
    private Bundle receivedBundle;
    private String eventId;
    /**
     * Kept as a field so each ticket button's click listener, created before the dialog itself
     * exists, can dismiss it when clicked.
     */
    private AlertDialog ticketTypeDialog;
    private CoordinatorLayout detailsCoordinator;
    /**
     * Filled by parseTicketCount; showEventTicketsDialog replaces it with a fresh list before each
     * fetch so entries from an earlier opening are not shown twice.
     */
    private List<TicketCountEvent> ticketCountList = new ArrayList<>();
    /**
     * Parses the bundle's date strings, which must be year-month-day with dashes; each parsed Date
     * is midnight of that day in the device's default time zone.
     */
    private SimpleDateFormat dateFormat;
    private TextView txtSimilar;

    private AdView adEventDetails;

    /**
     * Upper-cases only the first character and keeps the rest as is, so "free entry" becomes "Free
     * entry"; an empty string throws StringIndexOutOfBoundsException and null throws
     * NullPointerException.
     */
    private static String capitalize(String str)
    {
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        try{
            // Runs before the toolbar is installed so the action bar reads the overridden menu-key
            // setting when it decides whether to show the overflow button.
            forceOverFlowMenu();

            dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Clears the default title; the collapsing toolbar shows the event title instead.
            getSupportActionBar().setTitle("");

            suggestedRecycler = findViewById(R.id.recycler_suggested);
            // The suggestions list and its heading stay hidden until showSuggestedEvents receives
            // at least one event, while the spinner shows in the meantime.
            suggestedRecycler.setVisibility(View.GONE);

            txtSimilar = findViewById(R.id.txtSimilar);
            txtSimilar.setVisibility(View.GONE);

            progSuggested = findViewById(R.id.progbarSuggested);
            progSuggested.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            progSuggested.setVisibility(View.VISIBLE);

            detailsCoordinator = findViewById(R.id.coordinator_details);
            ticketPrice = findViewById(R.id.ticketPrice);
            location = findViewById(R.id.location);
            dateTime = findViewById(R.id.dateTime);

            // Must come first: it assigns receivedBundle and eventId, which the suggested-events
            // request parameters and the has_tickets check below both read.
            setEventDetails();
            getSuggestedEvents();

            // Asks for the call permission up front only for events that sell tickets; the SMS
            // permissions are requested later, when the price row is tapped.
            if(receivedBundle.getBoolean("has_tickets")){
                checkCallPermission();
                Log.w(TAG, "event has tickets, permissions requested");
            }

        }catch(MissingFormatArgumentException mf){
            // String.format throws MissingFormatArgumentException when a pattern refers to an
            // argument that is not passed; it is caught ahead of the broader handlers so each
            // failure kind gets its own log text and message.
            Log.e(TAG, "onCreate(): MissingFormatArgumentException -> " + mf.toString());
            mf.printStackTrace();
            showErrorMessage(getString(R.string.string_error_showing_events));
        }catch (NullPointerException npex){
            Log.e(TAG, "onCreate(): nullpointer -> "+npex.toString());
            npex.printStackTrace();
            showSnackMessage(getString(R.string.string_error_showing_events_npex));
        }catch (Exception ex){
            Log.e(TAG, "onCreate(): " + ex.toString());
            ex.printStackTrace();
            showErrorMessage(getString(R.string.string_error_showing_events));
        }finally {
            // In finally so the banner is requested even when setup above throws.
            loadEventDetailsAdvert();
        }


    }

    /**
     * Loads advert for this event details
     */
    private void loadEventDetailsAdvert(){

        Log.i(TAG, "loadEventDetailsAdvert()");

        try{

            adEventDetails = findViewById(R.id.ad_event_details);
            AdRequest adRequest = new AdRequest.Builder().build();
            adEventDetails.loadAd(adRequest);
            // The listener is attached after loadAd; onAdLoaded makes the banner visible, and
            // every other callback, including a failed load, only logs.
            adEventDetails.setAdListener(new AdListener(){

                @Override
                public void onAdLoaded() {

                    Log.i(TAG,"loadEventDetailsAdvert() adLoad");
                    adEventDetails.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError errorCode) {
                    Log.i(TAG,"loadEventDetailsAdvert() load error -> "+errorCode.toString());
                }

                @Override
                public void onAdOpened() {
                    Log.i(TAG,"loadEventDetailsAdvert() ad opened");
                }

                @Override
                public void onAdClicked() {
                    Log.i(TAG, "loadEventDetailsAdvert() ad clicked");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.i(TAG,"loadEventDetailsAdvert() adLeftApp");
                }

                @Override
                public void onAdClosed() {
                    Log.i(TAG,"loadEventDetailsAdvert() adClosed");
                }

            });

        }catch (NullPointerException ne){

            Log.i(TAG,"loadEventDetailsAdvert() NPEX -> "+ne.toString());
            ne.printStackTrace();

        }catch (Exception ex){

            Log.i(TAG,"loadEventDetailsAdvert() -> "+ex.toString());
            ex.printStackTrace();

        }

    }

    /**
     * Fills the header, price, date, time, venue, district and description views from the Intent
     * bundle and attaches the row click listeners. Any exception, such as a date ParseException or
     * a null from a missing key, is caught at the end and shown as one error snackbar, leaving the
     * views after the failing step unset.
     */
    private void setEventDetails(){
        try{

            NetworkImageView eventMedia = findViewById(R.id.event_media);

            // Every other method reads event data from this bundle, so this assignment has to
            // happen before any of them.
            receivedBundle = getIntent().getBundleExtra("bundle");
            CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapse_toolbar);
            collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
            collapsingToolbar.setTitle(receivedBundle.getString("title"));
            // The expanded header hides its title by making it transparent; the title appears in
            // white only once the toolbar collapses over the primary-colour scrim.
            collapsingToolbar.setExpandedTitleColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
            collapsingToolbar.setContentScrimColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

            TextView txtEventPrice = findViewById(R.id.txtEventPrice);
            // Case-insensitive test: "FREE" or "Free entry" is shown capitalized as given, while
            // any other value such as "5000" is shown as "MK5000".
            if(receivedBundle.getString("price").toLowerCase().contains("free")){
                txtEventPrice.setText(capitalize(receivedBundle.getString("price")));
            }else{
                txtEventPrice.setText("MK" + receivedBundle.getString("price"));
            }

            TextView txtDate = findViewById(R.id.txtEventDate);

            // For "multiple" mode the pattern gives the start weekday and day, a dash, the end
            // weekday and day, then the month name taken from the start date only. Any other mode
            // gives "weekday, day month" for the start date.
            if(receivedBundle.getString("mode").equals("multiple")) {

                String dateString = String.format(Locale.getDefault(),"%1$tA %1$td - %2$tA %2$td %1$tB",
                        dateFormat.parse(receivedBundle.getString("start_date")),
                        dateFormat.parse(receivedBundle.getString("end_date")));
                txtDate.setText(dateString);
            }else{
                String dateString = String.format(Locale.getDefault(),"%1$tA, %1$td %1$tB",dateFormat.parse(receivedBundle.getString("start_date")));
                txtDate.setText(dateString);
            }

            TextView txtDescription = findViewById(R.id.txtEventDescription);
            txtDescription.setText(receivedBundle.getString("event_description"));
            // Lets a long description scroll inside its own TextView.
            txtDescription.setMovementMethod(new ScrollingMovementMethod());
            ((TextView) findViewById(R.id.txtTime)).setText(receivedBundle.getString("start_time"));
            ((TextView) findViewById(R.id.eventTitle)).setText(receivedBundle.getString("title"));
            ((TextView) findViewById(R.id.txtEventVenue)).setText(receivedBundle.getString("location_name"));
            ((TextView) findViewById(R.id.txtEventDistrict)).setText(receivedBundle.getString("district"));

            // Kept in a field because showEventTicketsDialog passes it to
            // AppController.getTicketCount.
            eventId = receivedBundle.getString("event_id");

            // The image is fetched only when the stored preference allows it; otherwise the header
            // keeps what the layout gives it.
            if(AppController.getInstance().getPrefManager().getImageLoad()){
                try{
                    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                    // The listener shows the launcher icon while loading and on error, and
                    // setImageUrl binds the same URL to the NetworkImageView through the shared
                    // loader.
                    imageLoader.get(receivedBundle.getString("media_link"), ImageLoader.getImageListener(eventMedia, R.mipmap.ic_launcher, R.mipmap.ic_launcher));
                    eventMedia.setImageUrl(receivedBundle.getString("media_link"), imageLoader);
                    eventMedia.setOnClickListener(v -> {
                        startActivity(new Intent().setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse(receivedBundle.getString("media_link")), "image/*"));
                    });
                }catch (Exception e){
                    Log.e(TAG, "setEventDetails() image: " + e.toString());
                    Snackbar.make(detailsCoordinator, R.string.string_cannot_load_image,
                            Snackbar.LENGTH_SHORT).show();
                }
            }

            // With tickets, the call check and the SMS chain run together; the SMS chain ends in
            // showEventTicketsDialog once both SMS permissions are granted.
            ticketPrice.setOnClickListener(v -> {

                if(!receivedBundle.getBoolean("has_tickets")){
                    showSnackMessage(getString(R.string.string_event_no_tickets));
                }else{
                    checkCallPermission();
                    checkReadSMSPermission();
                }
            });

            location.setOnClickListener(v -> {
                Log.d(TAG, "location onClick");
                showLocationOnMap();
            });

            dateTime.setOnClickListener(v -> {
                Log.d(TAG, "date onClick");
                addEventToCalendar();
            });

        }catch(Exception e){
            Log.e(TAG, "setEventDetails(): " + e.toString());
            showErrorMessage(getString(R.string.string_cannot_load_event));
        }

    }

    /**
     * Queues a request on AppController's shared queue and returns at once; the response path ends
     * in showSuggestedEvents, the error path only hides the spinner.
     */
    private void getSuggestedEvents(){

        // Posts to the configured suggested-events address, or to a built-in fallback when
        // AppController returns an empty string for that key.
        StringRequest suggestedEventsRequest = new StringRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_GET_SUGGESTED_EVENTS_NEW").equals("") ? "https://apps.events-host.example/phwando/get_suggested_events_new.php" :AppController.getInstance().getURL("URL_GET_SUGGESTED_EVENTS_NEW"),
                response -> {
                    // Volley delivers responses on the main thread, so parsing and the view
                    // updates run there; parseEvents hides the spinner itself.
                    showSuggestedEvents(parseEvents(response));
                },
                error -> {
                    Log.e(TAG, "getSuggestedEvents(): " + error.toString());
                    // On a network failure only the spinner is hidden; the suggestions list and
                    // heading stay hidden.
                    progSuggested.setVisibility(View.GONE);
                }
        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map <String, String> params = new HashMap<>();
                // Sent as form fields built from the current event's bundle. getParams runs when
                // Volley sends the request, after onCreate has set receivedBundle.
                params.put("location_id", receivedBundle.getString("location_id"));
                params.put("organiser_id", receivedBundle.getString("organiser_id"));
                params.put("event_type_id", receivedBundle.getString("event_type_id"));
                params.put("event_id", receivedBundle.getString("event_id"));
                return params;
            }
        };

        // Timeout, retry count and back-off multiplier come from AppConstants.
        suggestedEventsRequest.setRetryPolicy(new DefaultRetryPolicy(
                AppConstants.VALUE_VOLLEY_TIME_OUT, AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));

        // Caching is off so each opening asks the server afresh.
        suggestedEventsRequest.setShouldCache(false);

        AppController.getInstance().addToRequestQueue(suggestedEventsRequest);
    }

    private void showSuggestedEvents(List<Eventv8> eventv8List){

        // An empty list, including one left empty by a parse failure, keeps the list and its
        // heading hidden and only logs.
        if(eventv8List.size() > 0){

            SuggestedEventsAdapter suggestedEvents = new SuggestedEventsAdapter(this, eventv8List);
            // A span count of 1 with horizontal orientation lays the suggestions out in a single
            // row that scrolls sideways.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
            txtSimilar.setVisibility(View.VISIBLE);
            suggestedRecycler.setVisibility(View.VISIBLE);
            suggestedRecycler.setLayoutManager(gridLayoutManager);
            suggestedRecycler.setAdapter(suggestedEvents);

        }else{
            Log.w(TAG, "No suggested events returned");
        }
    }

    /**
     * Appends one TicketCountEvent per array element to ticketCountList. It is called on the Timer
     * thread from showEventTicketsDialog. A bad element stops the loop, but the elements read
     * before it stay in the list and are still shown.
     */
    private void parseTicketCount(String jsonTicketCount){

        try{

            JSONArray ticketCountArray = new JSONArray(jsonTicketCount);

            for(int i = 0; i < ticketCountArray.length(); i++){

                JSONObject ticketCountObject = (JSONObject) ticketCountArray.get(i);

                TicketCountEvent ticketCount = new TicketCountEvent();
                // tickets_left is read as a string and converted with Integer.valueOf, so "12"
                // gives 12, while a non-numeric value throws NumberFormatException into the
                // generic catch. price and ticket_count_id are read as JSON integers.
                ticketCount.setTicketsLeft(Integer.valueOf(ticketCountObject.getString("tickets_left")));
                ticketCount.setTicketPrice(ticketCountObject.getInt("price"));
                ticketCount.setTicketType(ticketCountObject.getString("ticket_type"));
                ticketCount.setTicketCountId(ticketCountObject.getInt("ticket_count_id"));

                ticketCountList.add(ticketCount);
            }
        }catch(JSONException jsonException){
            Log.e(TAG, "parseTicketCount() json -> " + jsonException.toString());
            showErrorMessage(getString(R.string.string_error_tickets));
        }catch(Exception e){
            Log.e(TAG, "parseTicketCount() -> " + e.toString());
            showErrorMessage(getString(R.string.string_error_tickets));
        }
    }

    /**
     * Turns a JSON array of suggested events into Eventv8 objects. It never throws, returning
     * whatever was read before any failure.
     */
    private List<Eventv8> parseEvents(String events){

        // Returned even when parsing fails, holding every event read before the failure.
        List<Eventv8> eventv8List = new ArrayList<>();

        try {

            JSONArray jsonEventArray = new JSONArray(events);

            for(int i = 0; i < jsonEventArray.length(); i++){

                // Each element must be an object with every key read below; a missing key throws
                // JSONException and ends the loop.
                JSONObject eventObject = (JSONObject) jsonEventArray.get(i);

                Eventv8 suggestedEvent = new Eventv8();
                suggestedEvent.setTitle(eventObject.getString("title"));
                suggestedEvent.setEventDescription(eventObject.getString("event_description"));
                suggestedEvent.setStartDate(eventObject.getString("start_date"));
                suggestedEvent.setEndDate(eventObject.getString("end_date"));
                suggestedEvent.setMediaLink(eventObject.getString("media_link"));
                suggestedEvent.setPrice(eventObject.getString("price"));
                suggestedEvent.setStartTime(eventObject.getString("start_time"));
                suggestedEvent.setEndTime(eventObject.getString("end_time"));
                suggestedEvent.setEventTypeId(eventObject.getString("event_type_id"));
                suggestedEvent.setTypeDescription(eventObject.getString("type_description"));
                suggestedEvent.setLocationId(eventObject.getString("location_id"));
                // The coordinates string must be "latitude,longitude", as convertLatLng splits it.
                suggestedEvent.setCoordinates(convertLatLng(eventObject.getString("coordinates")));
                suggestedEvent.setDistrict(eventObject.getString("district"));
                suggestedEvent.setOrganiserName(eventObject.getString("organiser_name"));
                suggestedEvent.setEmailAddress(eventObject.getString("email_address"));
                suggestedEvent.setOrganiserId(eventObject.getString("organiser_id"));
                suggestedEvent.setEventId(eventObject.getString("event_id"));
                suggestedEvent.setLocationName(eventObject.getString("location_name"));
                // Only the exact string "yes" counts as true; "Yes", "1" or "true" all give false.
                suggestedEvent.setHasTickets(eventObject.getString("has_tickets").equals("yes"));
                suggestedEvent.setHasLink(eventObject.getString("has_link").equals("yes"));
                suggestedEvent.setMode(eventObject.getString("mode"));

                eventv8List.add(suggestedEvent);

            }

        } catch (JSONException e) {
            Log.e(TAG, "parseEvents() JSON: " + e.toString());
        }catch(Exception e){
            Log.e(TAG, "parseEvents(): " + e.toString());
        }finally{
            // Runs on success and failure alike, so the spinner is hidden once the response has
            // been handled.
            progSuggested.setVisibility(View.GONE);
        }

        return eventv8List;
    }

    private void showErrorMessage(String errorMessage){

        try{
            // Long message in red: the colour is set on the snackbar's own TextView, found by the
            // Material library id R.id.snackbar_text. Any failure here is only logged.
            Snackbar snackbar = Snackbar.make(detailsCoordinator, errorMessage, Snackbar.LENGTH_LONG);
            View sbView = snackbar.getView();
            TextView snackbarText = sbView.findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.RED);
            snackbar.show();

        }catch (Exception e){
            Log.e(TAG, "showErrorMessage() -> " + e.toString());
        }
    }

    /**
     * Same as showErrorMessage but in the default text colour; failures are only logged.
     */
    private void showSnackMessage(String errorMessage){

        try{
            Snackbar snackbar = Snackbar.make(detailsCoordinator, errorMessage, Snackbar.LENGTH_LONG);
            snackbar.show();
        }catch (Exception e){
            Log.e(TAG, "showSnackMessage() -> " + e.toString());
        }

    }

    /**
     * Splits at the first comma, so "-13.96,33.78" gives latitude -13.96 and longitude 33.78, and
     * Double.valueOf ignores surrounding spaces. With no comma, indexOf returns -1 and substring
     * throws, which parseEvents catches.
     */
    private LatLng convertLatLng(String latLng){

        LatLng coordinates;

        String latLngString = latLng;

        int idx = latLngString.indexOf(",");

        coordinates = new LatLng(Double.valueOf(latLngString.substring(0, idx)),
                Double.valueOf(latLngString.substring(idx + 1)));

        return coordinates;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reports true for each item handled here and false otherwise, so the system keeps
        // processing items this switch does not know.
        boolean isOk = true;
        switch (item.getItemId()) {

            case R.id.action_view_map:
                // Each overflow action logs an "overflow" event with the title before acting. The
                // home button and an email to an empty address log nothing.
                AppController.getInstance().logFirebaseEvent("overflow", receivedBundle.getString("title"));
                showLocationOnMap();
                break;

            case R.id.action_calendar:

                AppController.getInstance().logFirebaseEvent("overflow", receivedBundle.getString("title"));
                addEventToCalendar();
                break;

            case R.id.action_share:

                try{
                    AppController.getInstance().logFirebaseEvent("overflow", receivedBundle.getString("title"));
                    // The shared date shows the start date's day, month name and four-digit year;
                    // a bad date lands in the catch below and shows an error.
                    String date = String.format(Locale.getDefault(),"%1$td %1$tB, %1$tY",dateFormat.parse(receivedBundle.getString("start_date")));
                    // The text joins title, date, venue and the app's configured URL.
                    String message = receivedBundle.getString("title") + " happening on " + date + " at " + receivedBundle.getString("location_name") + " has been shared to you via Phwando App " + AppController.getInstance().getURL("URL_APP");
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(intent, "Choose how to share the " + receivedBundle.getString("title") + " event"));
                }catch (Exception e){
                    Log.e(TAG, "onOptionsItemSelected() share: " + e.toString());
                    showErrorMessage(getString(R.string.string_could_not_share));
                }
                break;

            case R.id.action_email:

                // An empty address shows an error instead of opening a mail app.
                if(receivedBundle.getString("email_address").equals("")){

                    showErrorMessage(getString(R.string.string_no_organiser_email));

                }else{

                    try {
                        AppController.getInstance().logFirebaseEvent("overflow", receivedBundle.getString("title"));
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        // The message/rfc822 type limits the chooser to mail apps.
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{receivedBundle.getString("email_address")});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, receivedBundle.getString("title"));
                        startActivity(Intent.createChooser(emailIntent, "Email " + receivedBundle.getString("organiser_name") + " ..."));
                    }catch (android.content.ActivityNotFoundException ex) {
                        showErrorMessage(getString(R.string.string_no_email_clients));
                        Log.e(TAG, "No email clients: " + ex.toString());
                    }catch(Exception ee){
                        showErrorMessage(getString(R.string.string_no_email_clients));
                        Log.e(TAG, "No email clients: " + ee.toString());
                    }
                }

                break;

            case android.R.id.home:

                // Goes up to the parent activity declared for this one in the manifest rather than
                // just finishing.
                NavUtils.navigateUpFromSameTask(DetailsActivity.this);

                break;

            default:
                isOk = false;
                break;
        }

        return isOk;
    }

    /**
     * Opens the calendar's insert screen filled in with the title, venue and start time. A parse
     * or launch failure shows an error snackbar.
     */
    private void addEventToCalendar(){

        try{

            // The start date parses to local midnight, and the start time is added on top below.
            Date date = dateFormat.parse(receivedBundle.getString("start_date"));

            Intent calendarEvent = new Intent(Intent.ACTION_INSERT);
            calendarEvent.setType("vnd.android.cursor.item/event");
            calendarEvent.putExtra("title", receivedBundle.getString("title"));
            calendarEvent.putExtra("eventLocation", receivedBundle.getString("location_name"));
            // Calendar intent extras are set by their string keys, and the event is marked
            // private.
            calendarEvent.putExtra("accessLevel", CalendarContract.EventsEntity.ACCESS_PRIVATE);

            // The value from EventsAdapter.getSeconds is treated as seconds and turned into
            // milliseconds; a value of 3600, for example, puts the start 3,600,000 ms after
            // midnight.
            long startTime = date.getTime() + (EventsAdapter.getSeconds(receivedBundle.getString("start_time")) * 1000);
            calendarEvent.putExtra("beginTime", startTime);
            startActivity(calendarEvent);

        }catch (Exception e) {
            Log.e(TAG, "onOptionsItemSelected() calendar: "+e.toString());
            showErrorMessage(getString(R.string.string_add_to_calendar_failed));
        }
    }

    private void showLocationOnMap(){

        try{
            // Expects the coordinates inside parentheses: for "(-13.96,33.78)" the substring is
            // "-13.96,33.78".
            String coordinates = receivedBundle.getString("coordinates");
            // With no "(", indexOf gives -1 and the start becomes 0; with no ")", the end is -1
            // and substring throws into the generic catch.
            String stringCoordinate = coordinates.substring(coordinates.indexOf("(") + 1, coordinates.indexOf(")"));
            // Centres the map on the point at zoom 18 and drops a pin labelled with the venue name
            // in parentheses.
            Uri geoLocation = Uri.parse("geo:"+stringCoordinate+"?z=18&q="+stringCoordinate+"("+receivedBundle.getString("location_name")+")");
            Intent displayMapIntent = new Intent(Intent.ACTION_VIEW, geoLocation);
            // Tied to the maps app package; without that app, startActivity throws
            // ActivityNotFoundException, which shows the no-maps message.
            displayMapIntent.setPackage("com.google.android.apps.maps");
            startActivity(displayMapIntent);

        }catch (android.content.ActivityNotFoundException ex) {
            Log.e(TAG, "showLocationOnMap() map: "+ex.toString());
            showErrorMessage(getString(R.string.string_no_google_maps));
        }catch (NullPointerException npex){
            Log.e(TAG, "showLocationOnMap() map: " + npex.toString());
            showErrorMessage(getString(R.string.string_cannot_open_map));
        }catch (Exception e){
            Log.e(TAG, "showLocationOnMap() map: " + e.toString());
            showErrorMessage(getString(R.string.string_cannot_open_map));
        }
    }

    private void checkCallPermission(){

        Log.w(TAG, "checkCallPermission()");

        // Only requests the permission; onRequestPermissionsResult ignores this code, so the
        // result changes nothing on this screen.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED){

            // True when the user has denied the permission before; a snackbar then explains first
            // and its Allow action requests it again.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)){
                showCallPermissionRationale();
            }else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION);
            }

        }else{
            Log.w(TAG, "checkCallPermission() accepted");
        }

    }

    /**
     * Indefinite snackbar that stays until dismissed; its Allow action asks for the call
     * permission again with the same request code.
     */
    private void showCallPermissionRationale(){

        Log.w(TAG, "showCallPermissionRationale()");

        Snackbar.make(detailsCoordinator, R.string.string_call_permission_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.string_allow,
                        v -> ActivityCompat.requestPermissions(DetailsActivity.this,
                                new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION))
                .show();
    }

    /**
     * Indefinite snackbar whose Allow action requests READ_SMS with READ_SMS_PERMISSION, the same
     * request that showReadSMSPermissionsRationale makes.
     */
    private void showSMSPermissionRationale(){

        Log.w(TAG, "showSMSPermissionRationale()");

        Snackbar.make(detailsCoordinator, R.string.string_sms_permission_rationale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.string_allow,
                        v -> ActivityCompat.requestPermissions(DetailsActivity.this,
                                new String[]{Manifest.permission.READ_SMS}, READ_SMS_PERMISSION))
                .show();
    }

    /**
     * First link of the ticket chain: when READ_SMS is already granted it moves straight on to
     * RECEIVE_SMS. Otherwise the request's result arrives in onRequestPermissionsResult, which
     * either continues the chain or shows the rationale.
     */
    private void checkReadSMSPermission(){

        Log.w(TAG, "checkReadSMSPermission()");

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED){

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)){
                showReadSMSPermissionsRationale();
            }else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, READ_SMS_PERMISSION);
            }

        }else{
            checkReceiveSMSPermission();
        }
    }

    /**
     * Second link: with RECEIVE_SMS granted the ticket dialog opens; otherwise the same
     * rationale-or-request pattern applies.
     */
    private void checkReceiveSMSPermission(){

        Log.w(TAG, "checkReceiveSMSPermission()");

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED){

            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECEIVE_SMS)){
                showReceiveSMSPermissionsRationale();
            }else{
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, RECEIVE_SMS_PERMISSION);
            }

        }else{
            showEventTicketsDialog();
        }
    }

    /**
     * Starts a ticket-count fetch through AppController, waits on a Timer thread until its reply
     * or error is in, then builds the dialog from AppController.ticketCountResponse. Each call
     * creates a new Timer, which ends with its task.
     */
    private void showEventTicketsDialog(){

        // A fresh Timer on each call; it is cancelled at the start of its only task, so its thread
        // ends once that task returns.
        Timer _timer = new Timer();

        progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        appController = AppController.getInstance();
        // The latch returned here is awaited below, and the reply itself is read from the static
        // AppController.ticketCountResponse, not from this call.
        final CountDownLatch reply = appController.getTicketCount(eventId);

        // Replaced here, on the UI thread, before the task appends to it.
        ticketCountList = new ArrayList<>();

        // Wait for the ticket count request to complete before reading its response
        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                _timer.cancel();

                try{
                    // Blocks the Timer thread, not the UI thread, until the latch reaches zero;
                    // with no timeout, the task waits for as long as the latch stays open.
                    reply.await();
                    // An empty response skips parsing and leaves ticketCountList empty, so the
                    // dialog opens without buttons.
                    if (!AppController.ticketCountResponse.equals("")) {
                        parseTicketCount(AppController.ticketCountResponse);
                    }
                }catch(Exception e){
                    Log.e(TAG, "setEventDetails() -> " + e.toString());
                }

                // Views may only be touched on the main thread, so the result is posted back to
                // it.
                DetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Guards against the user having left while the fetch was pending; without
                        // it, the dialog would be built on a destroyed activity.
                        if (isDestroyed()) return;
                        progressBar.setVisibility(View.GONE);

                        // A null response shows a snackbar chosen by connectivity: with internet
                        // it says no tickets are available, and without it, it reports no
                        // connection.
                        if (AppController.ticketCountResponse == null) {

                            try {

                                if(new ConnectionUtils(DetailsActivity.this).hasInternet()){
                                    Snackbar.make(detailsCoordinator, R.string.string_no_available_tickets, Snackbar.LENGTH_LONG).show();
                                }else{
                                    Snackbar.make(detailsCoordinator, R.string.string_no_internet, Snackbar.LENGTH_LONG).show();
                                }

                            }catch (Exception e){
                                Log.e(TAG, "Snackbar -> "+ e.toString());
                            }

                        } else {


                            // The dialog uses R.style.myDialog, and its layout gets one vertical
                            // box per ticket type, each holding an icon above a button.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(DetailsActivity.this, R.style.myDialog));
                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View inflatedView = inflater.inflate(R.layout.dialog_ticket, null);
                            builder.setView(inflatedView);

                            LinearLayout ticketHolderLayout = inflatedView.findViewById(R.id.ticket_holder_layout);

                            for (int k = 0; k < ticketCountList.size(); k++) {

                                TicketCountEvent ticketCount = ticketCountList.get(k);

                                LinearLayout hBox = new LinearLayout(DetailsActivity.this);
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.weight = 1;
                                hBox.setLayoutParams(params);
                                hBox.setOrientation(LinearLayout.VERTICAL);
                                AppCompatImageView ticketImage = new AppCompatImageView(DetailsActivity.this);
                                ticketImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                ticketImage.setImageResource(R.drawable.ic_ticket_black);
                                // setPadding and setMargins take pixels, so these 8s are raw
                                // pixels, not density-independent units.
                                ticketImage.setPadding(8, 8, 8, 8);
                                hBox.addView(ticketImage);
                                Button mTicketTypeBtn = new Button(DetailsActivity.this);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                lp.setMargins(8, 8, 8, 8);
                                mTicketTypeBtn.setLayoutParams(lp);
                                mTicketTypeBtn.setBackgroundColor(ContextCompat.getColor(DetailsActivity.this, R.color.textPrimary));
                                // The label is "type @ MWK price", for example "VIP @ MWK 5000".
                                mTicketTypeBtn.setText(String.format("%s @ MWK %s", ticketCount.getTicketType(), ticketCount.getTicketPrice()));
                                mTicketTypeBtn.setTextColor(ContextCompat.getColor(DetailsActivity.this, R.color.colorPrimaryDark));
                                mTicketTypeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                // The view id is the ticket count id, which is also used as the
                                // fragment tag below.
                                mTicketTypeBtn.setId(ticketCount.getTicketCountId());
                                mTicketTypeBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Button btn = (Button) v;
                                        // ticketTypeDialog is assigned after this loop, before any
                                        // click can happen, so it is set by the time this runs.
                                        ticketTypeDialog.dismiss();
                                        // Stored in EventsAdapter's static field, then shown with
                                        // the ticket count id as its tag.
                                        EventsAdapter.reserveTicketFragment = ReserveTicketFragment.newInstance(ticketCount);
                                        EventsAdapter.reserveTicketFragment.show(getSupportFragmentManager(), String.valueOf(ticketCount.getTicketCountId()));

                                    }
                                });


                                // Sold-out types, with zero or fewer left, stay visible but are
                                // disabled and half transparent.
                                if (ticketCount.getTicketsLeft() <= 0) {
                                    mTicketTypeBtn.setEnabled(false);
                                    mTicketTypeBtn.setAlpha(0.5f);
                                }
                                hBox.addView(mTicketTypeBtn);
                                ticketHolderLayout.addView(hBox);
                            }

                            // Created and shown after every button is added, so the dialog opens
                            // with the full list.
                            ticketTypeDialog = builder.create();
                            ticketTypeDialog.show();
                        }
                    }
                });
            }
        }, 0);
    }

    /**
     * Method for showing rationale on read permission
     */
    private void showReadSMSPermissionsRationale(){

        Log.i(TAG, "showReadSMSPermissionsRationale()");

        try{

            Snackbar.make(detailsCoordinator, R.string.string_sms_permission_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.string_allow,
                            view -> ActivityCompat.requestPermissions(DetailsActivity.this,
                                    new String[]{Manifest.permission.READ_SMS}, READ_SMS_PERMISSION))
                    .show();

        }catch(Exception e){
            Log.e(TAG, "showReadSMSPermissionsRationale() -> " + e.toString());
        }
    }

    /**
     * Method for showing rationale on receive permission
     */
    private void showReceiveSMSPermissionsRationale(){

        Log.i(TAG, "showReceiveSMSPermissionsRationale()");

        try{

            Snackbar.make(detailsCoordinator, R.string.string_sms_permission_rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.string_allow,
                            view -> ActivityCompat.requestPermissions(DetailsActivity.this,
                                    new String[]{Manifest.permission.RECEIVE_SMS}, RECEIVE_SMS_PERMISSION))
                    .show();

        }catch(Exception e){
            Log.e(TAG, "showReceiveSMSPermissionsRationale() -> " + e.toString());
        }
    }

    /**
     * Handles only the two SMS codes: a grant moves the chain one step on, and a denial shows that
     * permission's rationale again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.w(TAG, "onRequestPermissionsResult()");

        switch(requestCode){

            case RECEIVE_SMS_PERMISSION:

                // An empty grantResults array, which happens when the request is cancelled, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showEventTicketsDialog();
                }else{
                    showReceiveSMSPermissionsRationale();
                }

                break;

            case READ_SMS_PERMISSION:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkReceiveSMSPermission();
                }else{
                    showReadSMSPermissionsRationale();
                }

                break;

            // CALL_PERMISSION results land here and are ignored.
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_event, menu);

        return true;
    }

    /**
     * Sets ViewConfiguration's private sHasPermanentMenuKey to false through reflection so the
     * action bar shows its overflow button even on devices with a hardware menu key.
     * getDeclaredField throws NoSuchFieldException rather than returning null when the field is
     * missing; that and any access failure are only logged.
     */
    private void forceOverFlowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(DetailsActivity.this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "forceOverFlowMenu(): " + e.toString());
        }
    }
}
