package com.belvodor.phwando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.ui.activities.DetailsActivity;
import com.belvodor.phwando.ui.activities.EventsActivity;
import com.belvodor.phwando.ui.activities.LocationActivity;
import com.belvodor.phwando.ui.activities.MainActivity;
import com.belvodor.phwando.ui.activities.SearchActivity;
import com.belvodor.phwando.ui.activities.SettingsActivity;
import com.belvodor.phwando.ui.activities.WebViewActivity;
import com.belvodor.phwando.ui.fragments.CalendarFragment;
import com.google.android.gms.ads.AdView;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventsJobsTest extends AppTest {

    private MainActivity mainWithEvents(int count) throws Exception {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return activity;
    }

    private static View card(RecyclerView list, String title) {
        for (View row : rows(list))
            if (((TextView) row.findViewById(R.id.txtEventTitle)).getText().toString().equals(title)) return row;
        throw new AssertionError("no card " + title);
    }

    @Test
    public void eventsListShowsTheSavedDistrictsAndTypesAndTheCacheOffline() throws Exception {
        MainActivity activity = mainWithEvents(5);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertTrue(texts(list, R.id.txtEventTitle).contains("Flames Friendly Match"));
        // the card's district button shows the district capitalised; ticketed events offer tickets
        assertEquals(View.VISIBLE, card(list, "Flames Friendly Match").findViewById(R.id.get_ticket).getVisibility());
        assertEquals(View.GONE, card(list, "Night of Praise").findViewById(R.id.get_ticket).getVisibility());

        // the menu's refresh asks again with the filters now saved
        AppController.getInstance().getPrefManager().setTypes(Arrays.asList("3"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_events_refresh));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Flames Friendly Match"), texts(list, R.id.txtEventTitle));

        // a refresh still pending when the screen closes, and failing then, is dropped
        org.robolectric.android.controller.ActivityController<MainActivity> closing = Robolectric.buildActivity(MainActivity.class).setup();
        server.stop();
        server = null;
        closing.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_events_refresh));
        closing.pause().stop().destroy();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            idle();
        }

        // without a connection the cached list shows, with its Snackbar
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cached = offline.findViewById(R.id.recycler_view);
        waitFor(() -> cached.getAdapter() != null && cached.getAdapter().getItemCount() == 1);
        assertEquals(offline.getString(R.string.string_no_internet_events), snackbar(offline));
    }

    @Test
    public void calendarMarksTheEventDatesAndListsTheTappedDay() throws Exception {
        MainActivity activity = mainWithEvents(5);
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        MaterialCalendarView calendar = activity.findViewById(R.id.calendar_view);
        Set<String> marked = new HashSet<>();
        for (CalendarDay day : calendar.getSelectedDates())
            marked.add(String.format("%d-%02d-%02d", day.getYear(), day.getMonth() + 1, day.getDay()));
        assertEquals(new HashSet<>(Arrays.asList("2027-01-15", "2027-01-20", "2027-01-24", "2027-02-05")), marked);

        CalendarFragment fragment = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof CalendarFragment) fragment = (CalendarFragment) f;
        java.util.Locale language = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.FRANCE); // a phone set to French
        try {
            fragment.onDateSelected(calendar, CalendarDay.from(2027, 0, 20), true);
        } finally {
            java.util.Locale.setDefault(language);
        }
        RecyclerView dayList = activity.findViewById(R.id.recycler_calendar);
        assertEquals(new HashSet<>(Arrays.asList("Flames Friendly Match", "Lilongwe Craft Market")), new HashSet<>(texts(dayList, R.id.txtEventTitle)));

        fragment.onDateSelected(calendar, CalendarDay.from(2027, 0, 21), true);
        assertEquals(activity.getString(R.string.string_no_events_on_this_day), snackbar(activity));
    }

    @Test
    public void searchMatchesTitleDescriptionVenueDistrictAndOrganiserIgnoringCase() throws Exception {
        mainWithEvents(5);
        String[][] cases = {
                {"LAKE", "Blantyre Arts Festival", "Lake of Stars Warm-up", "Lilongwe Craft Market"}, // title and organiser
                {"choirs", "Night of Praise"},                                                        // description
                {"comesa hall", "Blantyre Arts Festival"},                                            // venue
                {"MANGOCHI", "Lake of Stars Warm-up"},                                                // district
        };
        for (String[] c : cases) {
            SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("search", c[0])).setup().get();
            RecyclerView results = search.findViewById(R.id.recycler_search);
            assertEquals(c[0], new HashSet<>(Arrays.asList(c).subList(1, c.length)), new HashSet<>(texts(results, R.id.txtEventTitle)));
        }
        SearchActivity none = Robolectric.buildActivity(SearchActivity.class, new Intent().putExtra("search", "opera")).setup().get();
        assertNull(((RecyclerView) none.findViewById(R.id.recycler_search)).getAdapter());
        assertEquals("No events found", snackbar(none));
    }

    @Test
    public void districtButtonOpensThatDistrictsEvents() throws Exception {
        MainActivity activity = mainWithEvents(5);
        card(activity.findViewById(R.id.recycler_view), "Flames Friendly Match").findViewById(R.id.btnEventDistrict).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventsActivity.class.getName(), intent.getComponent().getClassName());
        EventsActivity district = Robolectric.buildActivity(EventsActivity.class, intent).setup().get();
        RecyclerView list = district.findViewById(R.id.events_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList("Flames Friendly Match", "Lilongwe Craft Market")), new HashSet<>(texts(list, R.id.txtEventTitle)));
    }

    @Test
    public void cardOpensDetailsWithSimilarEventsAdAndActions() throws Exception {
        MainActivity activity = mainWithEvents(5);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        card(list, "Blantyre Arts Festival").findViewById(R.id.event_card_view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Bundle bundle = intent.getBundleExtra("bundle");
        assertTrue(bundle.getString("coordinates").contains("(-15.7861,35.0058)"));
        assertTrue(bundle.getBoolean("has_tickets"));
        assertTrue(bundle.getBoolean("has_link"));

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        assertEquals("Blantyre Arts Festival", ((TextView) details.findViewById(R.id.eventTitle)).getText().toString());
        assertEquals("MK2500", ((TextView) details.findViewById(R.id.txtEventPrice)).getText().toString());
        assertEquals("Friday 05 - Sunday 07 February", ((TextView) details.findViewById(R.id.txtEventDate)).getText().toString());
        assertEquals("Comesa Hall", ((TextView) details.findViewById(R.id.txtEventVenue)).getText().toString());
        RecyclerView similar = details.findViewById(R.id.recycler_suggested);
        waitFor(() -> similar.getAdapter() != null && similar.getAdapter().getItemCount() == 2); // same organiser: events 1 and 5
        View leaving = similar.getChildAt(0);
        Intent last = shadowOf(details).peekNextStartedActivity();
        similar.setAdapter(null); // a tap on a row while it is being removed opens nothing
        leaving.findViewById(R.id.suggested_card_view).performClick();
        assertSame(last, shadowOf(details).peekNextStartedActivity());
        AdView ad = details.findViewById(R.id.ad_event_details);
        assertEquals(View.VISIBLE, ad.getVisibility());

        details.findViewById(R.id.location).performClick();
        Intent map = shadowOf(details).getNextStartedActivity();
        assertEquals("geo", map.getData().getScheme());
        assertTrue(map.getData().toString().contains("-15.7861,35.0058"));

        // the menu's calendar, share and e-mail-organiser actions
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_calendar));
        Intent calendar = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("Blantyre Arts Festival", calendar.getStringExtra(CalendarContract.Events.TITLE));
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(details).getNextStartedActivity();
        assertTrue(String.valueOf(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)).contains("http://127.0.0.1:18080/app"));
        details.onOptionsItemSelected(new RoboMenuItem(R.id.action_email));
        Intent mail = shadowOf(details).getNextStartedActivity();
        assertTrue(Arrays.toString(((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)).contains("hello@lakearts.example"));
    }

    @Test
    public void settingsChoicesChangeWhatTheListAsksFor() throws Exception {
        signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        ((TextView) settings.findViewById(R.id.checkLilongwe)).performClick();
        ((TextView) settings.findViewById(R.id.switchImages)).performClick();
        List<String> districts = AppController.getInstance().getPrefManager().getDistricts();
        assertFalse(districts.contains("lilongwe"));
        assertFalse(AppController.getInstance().getPrefManager().getImageLoad());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        List<java.util.Map<String, String>> asked = server.received("/events/get");
        assertFalse(asked.get(asked.size() - 1).get("district").contains("lilongwe"));
    }

    @Test
    public void locationsAreListedFilteredAndOpenTheMapOnce() throws Exception {
        signIn();
        LocationActivity locations = Robolectric.buildActivity(LocationActivity.class).setup().get();
        RecyclerView list = locations.findViewById(R.id.recycler_locations);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        locations.onRefresh();
        waitFor(() -> server.received("/lists/locations").size() == 2 && list.getAdapter().getItemCount() == 4);
        idle();
        View first = rows(list).get(0);
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, first.getTop() + 5, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 20, first.getTop() + 5, 0));
        Intent map = shadowOf(locations).getNextStartedActivity();
        assertTrue(map.getData().toString().startsWith("geo:-13.9833,33.7833"));
        assertNull(shadowOf(locations).getNextStartedActivity());

        androidx.appcompat.widget.Toolbar toolbar = locations.findViewById(R.id.toolbar_locations);
        ((androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(R.id.action_search_locations).getActionView()).setQuery("BLANTYRE", false);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(java.util.Arrays.asList("Comesa Hall"), texts(list, R.id.name));
        ((androidx.appcompat.widget.SearchView) toolbar.getMenu().findItem(R.id.action_search_locations).getActionView()).setQuery("mzuzu", false); // its name and its district
        waitFor(() -> texts(list, R.id.name).contains("Mzuzu Hotel Gardens"));
        assertEquals(java.util.Arrays.asList("Mzuzu Hotel Gardens"), texts(list, R.id.name));

        server.stop();
        server = null; // the next fetch fails; a search typed then finds no list
        LocationActivity offline = Robolectric.buildActivity(LocationActivity.class).setup().get();
        waitFor(() -> offline.getString(R.string.string_no_locations_retrieved).equals(snackbar(offline)));
        androidx.appcompat.widget.Toolbar offlineBar = offline.findViewById(R.id.toolbar_locations);
        ((androidx.appcompat.widget.SearchView) offlineBar.getMenu().findItem(R.id.action_search_locations).getActionView()).setQuery("lil", true);
        assertEquals(0, ((RecyclerView) offline.findViewById(R.id.recycler_locations)).getChildCount());
    }

    @Test
    public void webPagesLoadTheirSettingsUrl() throws Exception {
        String[][] pages = {{"URL_PRIVACY_POLICY", "/pages/privacy_policy"}, {"URL_TERMS_OF_SERVICE", "/pages/terms_of_service"}, {"URL_TICKETS_HELP", "/pages/tickets_help"}};
        for (String[] page : pages) {
            Bundle bundle = new Bundle();
            bundle.putString("url_tag", page[0]);
            bundle.putString("title", page[0]);
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("bundle", bundle)).setup().get();
            assertEquals("http://127.0.0.1:18080" + page[1], shadowOf((WebView) web.findViewById(R.id.web_policy)).getLastLoadedUrl());
        }
    }
}
