package com.belvodor.phwando;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belvodor.phwando.adapters.EventsAdapter;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.listener.SMSPaymentListener;
import com.belvodor.phwando.ui.activities.MainActivity;
import com.belvodor.phwando.ui.activities.TicketsActivity;
import com.belvodor.phwando.ui.activities.WebViewActivity;
import com.belvodor.phwando.ui.activities.payment.USSDPayActivity;
import com.belvodor.phwando.ui.fragments.TransferTicketFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TicketJobsTest extends AppTest {

    private TicketsActivity ticketsWith(int count) {
        TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class).setup().get();
        RecyclerView list = tickets.findViewById(R.id.recycler_tickets);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return tickets;
    }

    private static void touch(RecyclerView list, int row, long holdMillis) {
        View child = rows(list).get(row);
        long t = SystemClock.uptimeMillis();
        int y = child.getTop() + 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, 20, y, 0));
        idle();
    }

    private static List<String> listItems(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items;
    }

    @Test
    public void getTicketShowsOneButtonPerTypeWithSoldOutDisabledAndOpensReserve() throws Exception {
        signIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        View card = null;
        for (View row : rows(list))
            if (((TextView) row.findViewById(R.id.txtEventTitle)).getText().toString().equals("Lake of Stars Warm-up")) card = row;
        card.findViewById(R.id.get_ticket).performClick();
        for (String permission : new String[]{Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS}) {
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(permission, asked.requestedPermissions[0]);
            grant(permission); // "Allow"
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        }
        Thread.sleep(4500); // the reply reaches the app only after four seconds
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.ticket_holder_layout) != null);
        LinearLayout holder = dialog().findViewById(R.id.ticket_holder_layout);
        assertEquals(2, holder.getChildCount());
        Button standard = (Button) ((LinearLayout) holder.getChildAt(0)).getChildAt(1);
        Button vip = (Button) ((LinearLayout) holder.getChildAt(1)).getChildAt(1);
        assertEquals("Standard @ MWK 5000", standard.getText().toString());
        assertTrue(standard.isEnabled());
        assertFalse(vip.isEnabled()); // sold out
        standard.performClick();
        assertTrue(activity.getSupportFragmentManager().executePendingTransactions() || EventsAdapter.reserveTicketFragment.isAdded());
        assertEquals("1", EventsAdapter.reserveTicketFragment.getTag());
    }

    @Test
    public void myTicketsShowStatusIconsOpenTheQrAndOfferTheMenuOfTheirStatus() throws Exception {
        signIn();
        grant(Manifest.permission.READ_PHONE_STATE);
        server.addTicket(userId, "3", "paid");
        server.addTicket(userId, "5", "reserved");
        TicketsActivity tickets = ticketsWith(2);
        RecyclerView list = tickets.findViewById(R.id.recycler_tickets);
        List<View> rows = rows(list);
        assertEquals(R.drawable.ic_checked, shadowOf(((ImageView) rows.get(0).findViewById(R.id.imgTicketStatus)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_warning, shadowOf(((ImageView) rows.get(1).findViewById(R.id.imgTicketStatus)).getDrawable()).getCreatedFromResId());
        assertTrue(AppController.getInstance().getPrefManager().getTickets().contains("Flames Friendly Match"));

        touch(list, 0, 10);
        ImageView qr = dialogWithQr();
        assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());

        touch(list, 0, 1000);
        assertEquals(List.of(tickets.getString(R.string.string_display_ticket), tickets.getString(R.string.string_transfer_ticket)), listItems(dialog()));
        dialog().dismiss();
        touch(list, 1, 1000);
        assertEquals(List.of(tickets.getString(R.string.string_pay), tickets.getString(R.string.string_copy_reference), tickets.getString(R.string.action_tickets_mail)), listItems(dialog()));
    }

    private static ImageView dialogWithQr() {
        waitFor(() -> dialog().findViewById(R.id.ticket_qr) != null && ((ImageView) dialog().findViewById(R.id.ticket_qr)).getDrawable() instanceof BitmapDrawable);
        return dialog().findViewById(R.id.ticket_qr);
    }

    @Test
    public void aCheckedInTicketWarnsBeforeItsQr() throws Exception {
        signIn();
        JSONObject ticket = server.addTicket(userId, "3", "paid");
        ticket.put("event_status", "checked");
        TicketsActivity tickets = ticketsWith(1);
        touch(tickets.findViewById(R.id.recycler_tickets), 0, 10);
        assertEquals(tickets.getString(R.string.string_ticket_already_checked), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(dialogWithQr());
    }

    private void redeem(TicketsActivity tickets, String code) {
        tickets.onOptionsItemSelected(new RoboMenuItem(R.id.action_redeem_ticket));
        AlertDialog input = dialog();
        ((EditText) input.findViewById(R.id.input_redeem_code)).setText(code);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void redeemingACodeTakesTheTicketAndTellsSuccessFailureAndDuplicate() throws Exception {
        String sender = new org.json.JSONArray(post("/users/register", "firebase_id=uid-2&name=Sender&email_address=s%40mail.example")).getString(2);
        JSONObject ticket = server.addTicket(sender, "3", "paid");
        String code = new org.json.JSONArray(post("/tickets/complete_transfer", "reference=" + ticket.getString("reference") + "&userid=" + sender + "&recipient=0999111222")).getString(2);
        signIn();
        TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class).setup().get();

        redeem(tickets, "ab");
        assertEquals(tickets.getString(R.string.string_ticket_redeem_error), snackbar(tickets));
        assertEquals(0, server.received("/tickets/redeem").size());

        redeem(tickets, code);
        waitFor(() -> message(dialog()).contains("is now yours"));
        assertEquals(userId, ticket.getString("userid"));
        dialog().dismiss();

        redeem(tickets, code);
        waitFor(() -> message(dialog()).endsWith("by Chikondi Banda at " + ticket.getString("redeemed_at")));
        dialog().dismiss();

        redeem(tickets, "ZZZZ9");
        waitFor(() -> message(dialog()).equals("This code is not valid."));
    }

    @Test
    public void eventWifiJoinsTheNetworkOfTheScannedQr() {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class).setup().get();
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(tickets);
        tickets.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_event_wi_fi).isVisible());
        tickets.onOptionsItemSelected(new RoboMenuItem(R.id.action_event_wi_fi));
        ShadowActivity.IntentForResult scan = shadowOf(tickets).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra("SCAN_RESULT", "WIFI:T:WPA;S:EventNet;P:secret123;;").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        shadowOf(tickets).receiveResult(scan.intent, Activity.RESULT_OK, result);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        boolean joined = false;
        for (WifiConfiguration c : wifi.getConfiguredNetworks())
            joined |= "\"EventNet\"".equals(c.SSID) && "\"secret123\"".equals(c.preSharedKey);
        assertTrue(joined);

        // the fields in another order, an escaped colon in the password, then a code that is no Wi-Fi code
        for (String code : new String[]{"WIFI:S:Hall B;T:WPA;P:gate\\:2;;", "https://events.example/wifi"}) {
            tickets.onOptionsItemSelected(new RoboMenuItem(R.id.action_event_wi_fi));
            shadowOf(tickets).receiveResult(shadowOf(tickets).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        }
        int hallB = 0;
        for (WifiConfiguration c : wifi.getConfiguredNetworks())
            if ("\"Hall B\"".equals(c.SSID) && "\"gate:2\"".equals(c.preSharedKey)) hallB++;
        assertEquals(1, hallB);
        assertEquals(2, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void ticketsHelpOpensItsPageAndMailGoesToTheTicketsAddress() {
        TicketsActivity tickets = Robolectric.buildActivity(TicketsActivity.class).setup().get();
        tickets.onOptionsItemSelected(new RoboMenuItem(R.id.action_tickets_help));
        Intent help = shadowOf(tickets).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("URL_TICKETS_HELP", help.getBundleExtra("bundle").getString("url_tag"));
        tickets.onOptionsItemSelected(new RoboMenuItem(R.id.action_tickets_mail));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent mail = started(tickets, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(tickets.getString(R.string.phwando_tickets_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    private static void smsConfirmation(HashMap<String, String> parsed) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.belvodor.phwando.CONFIRMED_TRANSACTION")
                .putExtra("uuid", "tx-1").putExtra("parsed_variables", parsed).putExtra("response_message", "Paid")
                .putExtra("session_messages", new String[]{"Send money", "Done"}));
    }

    @Test
    public void smsConfirmationCompletesThePaymentOrTheTransferOrReportsItIncomplete() throws Exception {
        signIn();
        JSONObject reserved = server.addTicket(userId, "3", "reserved");
        USSDPayActivity.ticketReference = reserved.getString("reference");
        USSDPayActivity.providerId = 2;
        HashMap<String, String> paid = new HashMap<>();
        paid.put("reference", "AM123");
        paid.put("amount", "3090.00");
        smsConfirmation(paid);
        waitFor(() -> reserved.getString("pay_status").equals("paid"));
        JSONObject second = server.addTicket(userId, "3", "reserved");
        USSDPayActivity.ticketReference = second.getString("reference");
        paid.put("reference", "AM125");
        paid.put("amount", "3,090.00"); // with a thousands separator
        smsConfirmation(paid);
        waitFor(() -> second.getString("pay_status").equals("paid"));

        TransferTicketFragment.reference = reserved.getString("reference");
        TransferTicketFragment.recipient = "0999111222";
        HashMap<String, String> fee = new HashMap<>();
        fee.put("reference", "AM124");
        fee.put("amount", "170");
        smsConfirmation(fee);
        waitFor(() -> reserved.optString("recipient").equals("0999111222") && reserved.getString("redeem_code").length() == 5);

        HashMap<String, String> incomplete = new HashMap<>();
        incomplete.put("amount", "170");
        smsConfirmation(incomplete);
        waitFor(() -> server.received("/tickets/incomplete_sms").size() == 1);
        assertEquals("[Send money, Done]", server.received("/tickets/incomplete_sms").get(0).get("extras"));
    }
}
