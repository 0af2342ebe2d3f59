package com.belvodor.phwando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.TextView;

import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.services.firebase.PhwandoMessaging;
import com.belvodor.phwando.ui.activities.DetailsActivity;
import com.belvodor.phwando.ui.activities.MainActivity;
import com.belvodor.phwando.ui.activities.TicketsActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class PushTest extends AppTest {

    /** Signs in and opens MainActivity once, which creates the notification channel. */
    private void appInstalled() throws Exception {
        signIn();
        grant(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CAMERA,
                android.Manifest.permission.ACCESS_WIFI_STATE, android.Manifest.permission.CHANGE_WIFI_STATE);
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) message.addData(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(PhwandoMessaging.class).onMessageReceived(message.build());
        idle();
    }

    private static List<Notification> posted() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The posted notification with this title (the order of posted ones is not kept). */
    private static Notification titled(String title) {
        for (Notification n : posted()) if (title.equals(title(n))) return n;
        throw new AssertionError("no notification " + title);
    }

    private static Notification only() {
        assertEquals(1, posted().size());
        return posted().get(0);
    }

    private static Intent opens(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent();
    }

    private static <T extends Activity> T open(Class<T> screen, Notification n) {
        Intent intent = opens(n.contentIntent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void airtimeGenericAndLinkMessagesShowInMain() throws Exception {
        appInstalled();
        receive("messagetype", "AA", "message", "Loyalty reward", "text", "You won airtime", "content", "MK500 airtime for you", "airtime", "500");
        Notification airtime = only();
        assertEquals("Loyalty reward", title(airtime));
        assertEquals("tel:*136*500%23", opens(airtime.actions[0].actionIntent).getData().toString());
        MainActivity main = open(MainActivity.class, airtime);
        assertEquals("MK500 airtime for you", message(dialog()));

        receive("messagetype", "ll", "message", "New page", "text", "Read it", "content", "Our festival guide", "link", "http://127.0.0.1:18080/app");
        Notification link = titled("New page");
        assertEquals("http://127.0.0.1:18080/app", opens(link.actions[0].actionIntent).getData().toString());
        open(MainActivity.class, link);
        assertEquals("Our festival guide", message(dialog()));

        receive("messagetype", "gg", "message", "Hello", "text", "Events this weekend", "content", "Events this weekend");
        open(MainActivity.class, titled("Hello"));
        assertEquals("Events this weekend", message(dialog()));
    }

    @Test
    public void eventHighlightOpensItsDetailsWithMapAndCalendarActions() throws Exception {
        appInstalled();
        JSONObject event = new JSONObject().put("event_id", "2").put("title", "Flames Friendly Match").put("event_description", "The national team plays a friendly.")
                .put("date", "2027-01-20").put("end_date", "2027-01-20").put("start_time", "14:30").put("end_time", "16:30").put("price", "3000")
                .put("coordinates", "-13.9833,33.7833").put("location_name", "Bingu National Stadium").put("location_id", "1").put("district", "Lilongwe")
                .put("organiser_name", "Warm Heart Sports").put("organiser_id", "2").put("email_address", "tickets@warmheart.example")
                .put("type", "Sports").put("type_description", "Matches and races").put("event_type_id", "3")
                .put("media_link", "http://127.0.0.1:18080/images/poster.png").put("has_tickets", "yes").put("has_link", "no").put("mode", "single");
        receive("messagetype", "eee", "message", "This weekend", "text", "Flames play at home", "event", event.toString());
        Notification n = only();
        assertTrue(opens(n.actions[0].actionIntent).getData().toString().startsWith("geo:-13.9833,33.7833"));
        assertEquals("Flames Friendly Match", opens(n.actions[1].actionIntent).getStringExtra(CalendarContract.Events.TITLE));

        DetailsActivity details = open(DetailsActivity.class, n);
        assertEquals("Wednesday, 20 January", ((TextView) details.findViewById(R.id.txtEventDate)).getText().toString());
        assertTrue(details.getIntent().getBundleExtra("bundle").getBoolean("has_tickets"));
        details.findViewById(R.id.location).performClick();
        assertTrue(shadowOf(details).getNextStartedActivity().getData().toString().startsWith("geo:-13.9833,33.7833"));

        AppController.getInstance().getPrefManager().setHighlights(false);
        receive("messagetype", "eee", "message", "This weekend", "text", "Flames play at home", "event", event.toString());
        assertEquals(1, posted().size());
    }

    @Test
    public void paidAndUnpaidTicketNoticesFollowTheServersCounts() throws Exception {
        appInstalled();
        server.addTicket(userId, "3", "paid");
        server.addTicket(userId, "5", "reserved");
        receive("messagetype", "tt", "message", "Paid", "text", "Your ticket is paid");
        waitFor(() -> posted().size() == 1);
        receive("messagetype", "ut", "message", "Unpaid", "text", "You have unpaid tickets");
        waitFor(() -> posted().size() == 2);
        TicketsActivity tickets = open(TicketsActivity.class, titled("Paid"));
        assertEquals("Your ticket is paid", snackbar(tickets));

        // listing the tickets acknowledged the paid one: the next notice finds nothing new
        waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) tickets.findViewById(R.id.recycler_tickets)).getAdapter() != null);
        receive("messagetype", "tt", "message", "Tickets", "text", "Your ticket is paid");
        waitFor(() -> server.received("/tickets/check_paid").size() == 2);
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(2, posted().size());
    }

    @Test
    public void ticketNoticesReachOnlyTheirUserAndOpenTicketsWithTheirMessage() throws Exception {
        appInstalled();
        server.addTicket(userId, "3", "paid");
        receive("messagetype", "tre", "message", "Redeemed", "text", new JSONArray().put("999").put("AB12C").toString());
        assertEquals(0, posted().size()); // another user's

        receive("messagetype", "tre", "message", "Redeemed", "text", new JSONArray().put(userId).put("AB12C").toString());
        open(TicketsActivity.class, only());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.string_ticket_redemption),
                ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(message(dialog()).contains("AB12C"));

        receive("messagetype", "ttr", "message", "Transferred", "text", new JSONArray().put(userId).put("REF1").put("Thoko").toString());
        open(TicketsActivity.class, titled("Transferred"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.string_ticket_transfer),
                ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        receive("messagetype", "tc", "message", "Checked in", "text",
                new JSONArray().put(new JSONObject().put("reference", "REF1").put("userid", userId).put("ticket_collector", "Gate 2").put("date_time", "2027-01-20 12:15:00")).toString());
        TicketsActivity checkedIn = open(TicketsActivity.class, titled("Checked in"));
        assertTrue(snackbar(checkedIn).contains("REF1"));
        assertTrue(snackbar(checkedIn).contains("12:15 pm")); // noon, not midnight

        receive("messagetype", "ttre", "message", "A ticket for you", "text", new JSONArray().put(userId).put("REF2").put("ZX9Y8").put("Thoko").toString());
        assertTrue(titled("A ticket for you").extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("ZX9Y8"));
        Intent redeem = opens(titled("A ticket for you").actions[0].actionIntent); // REDEEM TICKET
        assertEquals(TicketsActivity.class.getName(), redeem.getComponent().getClassName());
        assertEquals("ttre", redeem.getBundleExtra("bundle").getString("messagetype"));
    }

    @Test
    public void aNewTokenIsStored() throws Exception {
        Robolectric.setupService(PhwandoMessaging.class).onNewToken("token-abc");
        assertEquals("token-abc", AppController.getInstance().getPrefManager().getFCMToken());
    }
}
