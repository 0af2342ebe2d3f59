package com.belvodor.phwando.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.belvodor.phwando.R;
import com.belvodor.phwando.adapters.EventsAdapter;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.event.Eventv8;
import com.belvodor.phwando.ui.activities.MainActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*

  This Fragment highlights the dates of all stored events, then, when a date is selected, shows
  any events for that date. It comprises a CalendarView and a RecyclerView, that are resized against one another depending
  on if a date has been picked. It does so by changing the layout weights of the widgets within the Fragment

*/

public class CalendarFragment extends Fragment implements OnDateSelectedListener {

    private static String TAG = CalendarFragment.class.getSimpleName();

    // Member Variables
    private MaterialCalendarView mCalendarEvents;
    private CoordinatorLayout mCoordinatorEvents;
    private JSONArray arrayEvents;
    private RecyclerView recyclerCalendar;
    /**
     * This is static, so it is shared by every instance and reflects whichever instance last
     * changed the layout.
     */
    public static boolean isCalendarVisible = true;
    private EventsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        assignResources();
    }

/**
     *
     * Method that loops through all of the events within the arrayEvents and generates an Event for each. From there, it appends the event to a list if its start date is the same
     * as the passed startDate. If none are added, a message is displayed using a SnackBar.
     */
    private void getEvents(String startDate) {
        try {

            // local variables
            int totalAdded = 0; // total events added
            List<Eventv8> listEvents = new ArrayList<Eventv8>();

            // The events are read from preferences on every call, so changes to the stored events
            // are picked up without reopening the fragment.
            arrayEvents = new JSONArray(AppController.getInstance().getPrefManager().getEvents()); // reloaded each time

            // Loop through all of the events
            for (int i = 0; i < arrayEvents.length(); i++) {
                JSONObject jsonObject = (JSONObject) arrayEvents.get(i);

                // create an event
                Eventv8 newEvent = new Eventv8();

                // set all of the reqd objects
                String coordinates = jsonObject.getString("coordinates");
                // The coordinates are split at the first comma into latitude and longitude. If
                // there is no comma, indexOf returns -1 and substring throws. The generic catch
                // then reports an error, and no events are listed for the day.
                int commaIdx = coordinates.indexOf(",");
                double lat = Double.valueOf(coordinates.substring(0, commaIdx));
                double lon = Double.valueOf(coordinates.substring(commaIdx + 1));
                newEvent.setCoordinates(new LatLng(lat,lon));
                newEvent.setStartDate(jsonObject.getString("start_date"));
                newEvent.setEndDate(jsonObject.getString("end_date"));
                newEvent.setDistrict(jsonObject.getString("district"));
                newEvent.setEmailAddress(jsonObject.getString("email_address"));
                newEvent.setEndTime(jsonObject.getString("end_time"));
                newEvent.setEventDescription(jsonObject.getString("event_description"));
                newEvent.setLocationId(jsonObject.getString("location_id"));
                newEvent.setMediaLink(jsonObject.getString("media_link"));
                newEvent.setLocationName(jsonObject.getString("location_name"));
                newEvent.setOrganiserName(jsonObject.getString("organiser_name"));
                newEvent.setPrice(jsonObject.getString("price"));
                newEvent.setStartTime(jsonObject.getString("start_time"));
                newEvent.setTitle(jsonObject.getString("title"));
                newEvent.setType(jsonObject.getString("type"));
                newEvent.setTypeDescription(jsonObject.getString("type_description"));
                newEvent.setOrganiserId(jsonObject.getString("organiser_id"));
                newEvent.setEventTypeId(jsonObject.getString("event_type_id"));
                newEvent.setEventId(jsonObject.getString("event_id"));
                newEvent.setMode(jsonObject.getString("mode"));
                // Only the exact text "yes" counts as true, and any other value counts as false.
                newEvent.setHasTickets(jsonObject.getString("has_tickets").equals("yes"));
                newEvent.setHasLink(jsonObject.getString("has_link").equals("yes"));


                // This is a plain string comparison, so a start_date that is not zero-padded
                // yyyy-MM-dd, or that has extra text, never matches any selected day.
                if (newEvent.getStartDate().equals(startDate)) {

                    listEvents.add(newEvent);
                    totalAdded++;
                }
            }

            // totalAdded always equals listEvents.size().
            if (totalAdded > 0) {
                // Initialize the adapter with the matching events
                mAdapter = new EventsAdapter(getActivity(), listEvents, getActivity());

                // Linear layout manager
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                recyclerCalendar.setLayoutManager(layoutManager);
                recyclerCalendar.setItemAnimator(new DefaultItemAnimator()); // default item animations
                recyclerCalendar.setAdapter(mAdapter); // attach the adapter
                recyclerCalendar.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_RIGHT);
            } else {

                // set the message
                showMessageSnackbar(getString(R.string.string_no_events_on_this_day));
                // When nothing matches, the calendar is given back its full space, because
                // onDateSelected has already collapsed it.
                restoreLayoutParams();
            }

        } catch (JSONException eJSON) {
            showErrorSnackbar(getString(R.string.string_error_loading_events));
            Log.e(TAG, "getEvents() json: " + eJSON.toString());
        } catch (Exception eGeneric) {
            showErrorSnackbar(getString(R.string.string_error_loading_events));
            Log.e(TAG, "getEvents(): " + eGeneric.toString());
        }

    }

    @Override
    public void onResume() {
        // Each return to the fragment starts with the calendar view layout, whatever was open
        // before.
        restoreLayoutParams();
        super.onResume();
    }

/**
     *  Method that highlights the days that have an event associated with them
     */
    public void highlightEventDates() {
        Log.i(TAG, "highlightEventDates()");
        try {
            // The old selection is cleared first so that dates of events no longer stored do not
            // stay highlighted.
            mCalendarEvents.clearSelection(); // clear the previous selection
            mCalendarEvents.setSelectionMode(MaterialCalendarView.SELECTION_MODE_MULTIPLE);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            // loads the latest instance of events
            arrayEvents = new JSONArray(AppController.getInstance().getPrefManager().getEvents());

            // loop through all of the events - in raw form
            for (int i = 0; i < arrayEvents.length(); i++) {
                JSONObject jsonObject = arrayEvents.getJSONObject(i);
                String date = jsonObject.getString("start_date"); // get the start date
                // If one start_date fails to parse, the loop stops and no later event dates are
                // highlighted.
                mCalendarEvents.setDateSelected(dateFormat.parse(date), true); // set that date to true
            }

        } catch (Exception eGeneric) {
            Log.e(TAG, "highlightEventDates(): " + eGeneric.toString());
            showErrorSnackbar(getString(R.string.string_could_not_highlight));
        }
    }

/**
     *  Method that obtains the resources from the view, and sets the onDateChangedListener
     *  to listen to date selections from the calendar
     */
    private void assignResources() {
        // This is only called from onViewCreated, so getView() already returns the inflated
        // layout.
        mCalendarEvents = (MaterialCalendarView) getView().findViewById(R.id.calendar_view);
        mCoordinatorEvents = (CoordinatorLayout) getView().findViewById(R.id.coordinator_events);
        recyclerCalendar = (RecyclerView) getView().findViewById(R.id.recycler_calendar);
        mCalendarEvents.setOnDateChangedListener(this);
    }

    /* Method that changes the LinearLayout params of the two main components of the
    * fragment, giving the calendar a weight of 4 and the events a weight of 0 */
    private void changeLayoutParams() {
        // Both views are MATCH_PARENT, so LinearLayout shares out negative leftover space by
        // weight. The view with weight 4 is squeezed and the one with weight 0 keeps its full
        // size, which is why this sets isCalendarVisible to false.
        mCalendarEvents.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 4));
        mCoordinatorEvents.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
        isCalendarVisible = false;
    }

    /* Method that changes back to the original LinearLayout params of the two main components of the
     * fragment, giving the calendar a weight of 0 and the events a weight of 4 */
    public void restoreLayoutParams() {
        mCalendarEvents.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mCoordinatorEvents.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 4));
        isCalendarVisible = true;
    }

/**
     * Shows a Snackbar with the passed message
     * @param message - the message passed
     *
     */
    private void showMessageSnackbar(final String message) {
        // The host activity must be MainActivity, otherwise this cast throws.
        Snackbar snackbar = Snackbar.make((((MainActivity) getActivity()).coordinatorMain), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Shows a Snackbar with red text, telling the user that something has failed
     * @param message - the message passed
     *
     */
    private void showErrorSnackbar(final String message) {
        Snackbar snackbar = Snackbar.make((((MainActivity) getActivity()).coordinatorMain), message, Snackbar.LENGTH_LONG);
        View snackBarView = snackbar.getView();
        TextView tv = snackBarView.findViewById(R.id.snackbar_text);
        // The text view is looked up by the Material library's own snackbar_text id so the error
        // text can be colored red.
        tv.setTextColor(Color.RED);
        snackbar.show();
    }

/**
     * Overridden method that is run whenever a certain date is selected from the MaterialCalendarView. It formats the desired date and calls
     * getEvents(desired date), which will then take the desired date and check if any events correspond
     * @param widget - not required
     * @param date - the calendar date, selected by the user
     * @param selected - whether the date is selected
     */
    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        try {

            changeLayoutParams();

            // obtaining the raw date and formatting the strings correctly, adding leading zeroes and incrementing the month by one (months are 0-11)
            // Date.toString() writes English day and month names whatever the device's language
            DateFormat originalFormat = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);

            // calendar instance used to read the date fields
            Calendar calendarDay = Calendar.getInstance();

            // set the time
            calendarDay.setTime(originalFormat.parse(date.getDate().toString()));

            // obtain the final output date
            String sYear = "" + calendarDay.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so one is added, then single digits get a leading
            // zero. For example, 5 March 2021 gives MONTH 2, which becomes "03", and DATE 5
            // becomes "05", so the result is "2021-03-05".
            String sMonth = "" + (String.valueOf(calendarDay.get(Calendar.MONTH) + 1).length() == 2 ? (calendarDay.get(Calendar.MONTH) + 1) : ("0" + (calendarDay.get(Calendar.MONTH) + 1)));
            String sDate = "" + (String.valueOf(calendarDay.get(Calendar.DATE)).length() == 2 ? calendarDay.get(Calendar.DATE) : "0" + calendarDay.get(Calendar.DATE));
            // This must match the stored start_date text exactly, because getEvents compares the
            // two with equals and does not parse them.
            String finalDate = sYear + "-" + sMonth + "-" + sDate;

            getEvents(finalDate);
            // This runs after getEvents so that every event date is highlighted again, including a
            // date the tap may have just deselected.
            highlightEventDates();

        } catch (Exception eGeneric) {
            Log.e(TAG, "onDateSelected(): " + eGeneric.toString());
            restoreLayoutParams();
            showErrorSnackbar(getString(R.string.string_could_not_get_date));
        }
    }

    /** MainActivity hands on the answer to the permissions that a card asked for. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mAdapter != null) mAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
