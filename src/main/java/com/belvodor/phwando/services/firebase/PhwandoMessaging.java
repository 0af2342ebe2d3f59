/*
 * Turns Firebase Cloud Messaging data messages into local notifications, choosing a handler by the
 * lowercased "messagetype" field of the payload. onMessageReceived stores the payload map in
 * allData and dispatches to one handler per type. Each handler reads its fields from that map,
 * fills the shared builder field, attaches PendingIntents for the tap and any action buttons, and
 * posts under a fixed per-type ID offset from REQUESTCODE. Paid and unpaid ticket messages first
 * query a server through the app's Volley queue and post only when the returned counts call for
 * it. Transfer, redeem and check-in messages carry JSON in "text" and post only when its user id
 * equals the stored one, while registration tokens are saved to the app's preferences from
 * onNewToken or on demand through getCurrentFCMtoken.
 */
package com.belvodor.phwando.services.firebase;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belvodor.phwando.R;
import com.belvodor.phwando.adapters.EventsAdapter;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.ui.activities.DetailsActivity;
import com.belvodor.phwando.ui.activities.MainActivity;
import com.belvodor.phwando.ui.activities.TicketsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhwandoMessaging extends FirebaseMessagingService {
    /**
     * Besides tagging logs, TAG is passed as the channel ID to every NotificationCompat.Builder
     * here, so these notifications post to the channel whose ID is this class's simple name;
     * renaming the class changes that channel.
     */
    public static String TAG = PhwandoMessaging.class.getSimpleName();

    /**
     * Builder shared by all handlers; each one assigns a fresh Builder to it before setting any
     * option, so no setting carries over from an earlier message.
     */
    private NotificationCompat.Builder notification;
    /**
     * Base for notification IDs and, except for events, the matching tap request codes; each
     * message type adds a fixed offset, so a second message of a type replaces the first one's
     * notification instead of stacking. Offsets are airtime 0, generic 1, event 2, link 3, unpaid
     * ticket 5, paid ticket 9, check-in 13, outgoing transfer 19, incoming transfer 23 and
     * redemption 27; for example the incoming transfer posts as 1738 + 23 = 1761.
     */
    private static int REQUESTCODE = 1738;
    /**
     * ACTIONCODE is the request code the notifications' action PendingIntents share. The tap
     * intents use their notification's ID instead: two PendingIntents with the same request code
     * and intents that match by action, data, type and component are one object, because extras
     * are not compared, so two notifications of different types would open with one bundle.
     */
    private static int ACTIONCODE = 1800;
    /**
     * Holds whichever PendingIntent a handler built last, and handlers reassign it several times
     * per message. A builder keeps the object it was given at setContentIntent or addAction time,
     * so reassigning this field later does not change an action already added.
     */
    private PendingIntent pendingIntent;
    /**
     * Counts manual re-sends of the paid-ticket query. It is static and only ever incremented, so
     * the error path re-issues the query at most twice for as long as the class stays loaded in
     * the process, not twice per message.
     */
    private static int retries = 0;
    private String token = AppConstants.DEFAULT;
    /**
     * Payload of the message being handled, set by onMessageReceived before dispatch and read by
     * every handler, including showTicketNotification, which runs later from a Volley callback.
     */
    private Map<String, String> allData;

    /**
     * Builds an ACTION_VIEW intent for any URI string; processLink wraps it in the "LINK" action,
     * so the system picks whatever app handles the link's scheme.
     */
    public static Intent getWebLinkIntent(String url){
        return new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
    }

    /**
     * Entry point for each incoming message. Any exception during dispatch, including a missing
     * "messagetype" key whose null value fails at toLowerCase, is caught below and only logged, so
     * a bad payload ends in a log line and no notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        try {
            // The title comes from the "message" key and is passed to every handler as its header;
            // handlers read everything else from allData.
            String header = remoteMessage.getData().get("message");
            allData = remoteMessage.getData();
            Log.w(TAG, allData.toString());

            // Lowercasing makes the match case-insensitive, so "TT" and "tt" both reach
            // processTicket; a type with no case here only logs an error and posts nothing.
            switch(allData.get("messagetype").toLowerCase()){
                case "aa":
                    processAirtime(header);
                    break;
                case "gg":
                    processGeneric(header);
                    break;
                case "eee":
                    processEvent(header);
                    break;
                case "ll":
                    processLink(header);
                    break;
                case "tt":
                    processTicket(header);
                    break;
                case "ut":
                    processUnpaidTicket(header);
                    break;
                case "tc":
                    processTicketCheckIn(header);
                    break;
                case "ttr":
                    processTicketTransfer(header);
                    break;
                case "tre":
                    processTicketRedeem(header);
                    break;
                case "ttre":
                    processTicketTransferExist(header);
                    break;
                default:
                    Log.e(TAG, "no message type defined");
                    break;
            }
        }catch (Exception e){
            Log.e(TAG, "onMessageReceived(): " + e.toString());
        }
    }

    /**
     * Handles the receiving side of a ticket transfer: when the stored user id matches, it posts a
     * high-priority notification that opens TicketsActivity and offers a "REDEEM TICKET" action
     * carrying the same bundle. Devices of other users only log and show nothing.
     */
    private void processTicketTransferExist(String header) {
        Log.i(TAG, "processTicketTransferExist()");
        try{
            String text = allData.get("text");
            // "text" must be a JSON array of at least four values in the order user id, ticket
            // reference, redemption code, sender name; a shorter array makes getString throw and
            // the catch below drops the message.
            JSONArray ticketJSONArray = new JSONArray(text);
            String userid = ticketJSONArray.getString(0);
            String ticketRef = ticketJSONArray.getString(1);
            String redemptionCode = ticketJSONArray.getString(2);
            String senderName = ticketJSONArray.getString(3);

            // Only the device whose stored user id equals the first array element shows anything;
            // text is then rebuilt from the array, so the notification never shows the raw JSON.
            if (AppController.getInstance().getPrefManager().getUserId().equals(userid)){
                //this is the recipient
                text = String.format("A ticket Ref: %s has been transferred to you by %s.\n\nRedemption code %s expires in 48 hours", ticketRef, senderName, redemptionCode);

                this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
                this.notification.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_phwando_notifications)
                        .setTicker(text)
                        .setContentTitle(header)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setPriority(NotificationCompat.PRIORITY_HIGH);//for heads up

                //settings on tap
                Bundle bundle = new Bundle();
                bundle.putString("messagetype", "ttre");
                bundle.putString("message", header);
                bundle.putString("text", text);

                int ticketRecipientRequestCode = ACTIONCODE;
                int ticketRecipientPendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;

                // This action intent targets TicketsActivity with no action set, so it does not
                // match the dial, map, calendar or link intents that also use ACTIONCODE, since
                // each of those carries an action.
                this.pendingIntent = PendingIntent.getActivity(
                        this,
                        ticketRecipientRequestCode,
                        new Intent(getApplicationContext(), TicketsActivity.class).putExtra("bundle", bundle),
                        ticketRecipientPendingIntentFlags);

                // This content intent is replaced by the one-shot intent set further down; the
                // ACTIONCODE PendingIntent stays only on the action button.
                this.notification.setContentIntent(pendingIntent);

                // addAction keeps the PendingIntent object passed here, so the reassignment of the
                // field below does not alter this button.
                this.notification.addAction(R.drawable.ic_recharge_action, "REDEEM TICKET", pendingIntent);

                Intent intent = new Intent(getApplicationContext(), TicketsActivity.class);
                intent.putExtra("bundle", bundle);
                // CLEAR_TOP with SINGLE_TOP reuses an existing TicketsActivity: activities above
                // it in the task are finished and it receives the intent through onNewIntent
                // instead of being created again.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                int requestID = REQUESTCODE + 23;
                // ONE_SHOT lets the tap intent fire once; UPDATE_CURRENT replaces the extras of a
                // still-live PendingIntent with the same request code and matching intent, so a
                // repeat message's tap opens with the newest bundle. Request code 1738 + 23 = 1761
                // equals the notification ID.
                int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
                this.pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        requestID,
                        intent,
                        flags);

                this.notification.setContentIntent(pendingIntent);

                Notification notification = this.notification.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                int notificationId = REQUESTCODE + 23;
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // Posts a fresh build of the builder under ID 1761, replacing any earlier
                // incoming-transfer notification.
                notificationManager.notify(notificationId, this.notification.build());
            }else{
                Log.w(TAG, "ticket transfer not for user");
            }
        }catch (Exception e){
            Log.e(TAG, "processTicketTransferExist()");
        }
    }

    /**
     * Confirms a completed redemption to the redeeming user and opens TicketsActivity on tap; the
     * flow mirrors processTicketTransferExist without an action button.
     */
    private void processTicketRedeem(String header) {
        Log.i(TAG, "processTicketRedeem()");
        try{
            String text = allData.get("text");
            // "text" is a JSON array of at least two values: user id, then redemption code.
            JSONArray ticketJSONArray = new JSONArray(text);
            String userid = ticketJSONArray.getString(0);
            String redemptionCode = ticketJSONArray.getString(1);

            if (AppController.getInstance().getPrefManager().getUserId().equals(userid)){
                //this is the recipient
                text = String.format(Locale.getDefault(), "You have successfully redeemed a ticket with redemption code %s\n\nTicket is now accessible in the MyTickets section", redemptionCode);

                this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
                this.notification.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_phwando_notifications)
                        .setTicker(text)
                        .setContentTitle(header)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setPriority(NotificationCompat.PRIORITY_HIGH);//for heads up

                //settings on tap
                Bundle bundle = new Bundle();
                bundle.putString("messagetype", "tre");
                bundle.putString("message", header);
                bundle.putString("text", text);

                Intent intent = new Intent(getApplicationContext(), TicketsActivity.class);
                intent.putExtra("bundle", bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // Request code and notification ID are both 1738 + 27 = 1765, so a new redemption
                // message replaces the previous redemption notification and its tap intent's
                // extras.
                int requestID = REQUESTCODE + 27;
                int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
                this.pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        requestID,
                        intent,
                        flags);

                this.notification.setContentIntent(pendingIntent);

                Notification notification = this.notification.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                int notificationId = REQUESTCODE + 27;
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationId, this.notification.build());
            }else{
                Log.w(TAG, "ticket redemption not for user");
            }
        }catch (Exception e){
            Log.e(TAG, "processTicketRedeem() -> " + e.toString());
        }
    }

    /**
     * Sending side of a ticket transfer: confirms to the user who sent the ticket that it went to
     * the named recipient, opening TicketsActivity on tap.
     */
    private void processTicketTransfer(String header) {
        Log.i(TAG, "processTicketTransfer()"); 
        try{
            String text = allData.get("text");
            // "text" is a JSON array of at least three values: sender user id, ticket reference,
            // recipient name. Only the device whose stored user id matches element 0 posts.
            JSONArray ticketJSONArray = new JSONArray(text);
            String userid = ticketJSONArray.getString(0);
            String ticketRef = ticketJSONArray.getString(1);
            String recipientName =  ticketJSONArray.getString(2);

            if (AppController.getInstance().getPrefManager().getUserId().equals(userid)){
                text = String.format("Your ticket Ref: %s has been successfully transferred to %s.\n\nRedemption code (sent to recipient) expires in 48 hours", ticketRef, recipientName);

                this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
                this.notification.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_phwando_notifications)
                        .setTicker(text)
                        .setContentTitle(header)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setPriority(NotificationCompat.PRIORITY_HIGH);//for heads up

                //settings on tap
                Bundle bundle = new Bundle();
                bundle.putString("messagetype", "ttr");
                bundle.putString("message", header);
                bundle.putString("text", text);

                Intent intent = new Intent(getApplicationContext(), TicketsActivity.class);
                intent.putExtra("bundle", bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // 1738 + 19 = 1757, shared by the tap request code and the notification ID.
                int requestID = REQUESTCODE + 19;
                int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
                this.pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        requestID,
                        intent,
                        flags);

                this.notification.setContentIntent(pendingIntent);

                Notification notification = this.notification.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                int notificationId = REQUESTCODE + 19;
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationId, this.notification.build());
            }else{
                Log.w(TAG, "ticket transfer not for user");
            }
        }catch (Exception e){
            Log.e(TAG, "processTicketTransfer() -> " + e.toString());
        }
    }

    /**
     * Tells a ticket holder that their ticket was checked in, with the check-in time shown in
     * 12-hour form.
     */
    private void processTicketCheckIn(String header) {
        Log.i(TAG, "processTicketCheckIn()");
        try{
            String text = allData.get("text");
            JSONArray ticketJSONArray = new JSONArray(text);
            // Unlike the other ticket messages, "text" holds an array whose first element is an
            // object with "reference", "userid", "ticket_collector" and "date_time"; a missing key
            // raises JSONException, which its own catch below logs with a distinct prefix.
            JSONObject ticketJSONObject = ticketJSONArray.getJSONObject(0);
            String reference = ticketJSONObject.getString("reference");
            String userid = ticketJSONObject.getString("userid");
            String ticketCollector = ticketJSONObject.getString("ticket_collector");
            String dateTime = ticketJSONObject.getString("date_time");

            if (AppController.getInstance().getPrefManager().getUserId().equals(userid)){
                // convertDateTime keeps only the time of day; if "date_time" cannot be parsed, the
                // sentence ends with AppConstants.DEFAULT instead of a time.
                text = String.format("Your ticket Ref: %s has been checked in by %s.\nTicket checked-in at %s", reference, ticketCollector, convertDateTime(dateTime));

                this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
                this.notification.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_phwando_notifications)
                        .setTicker(text)
                        .setContentTitle(header)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setPriority(NotificationCompat.PRIORITY_HIGH);//for heads up

                //settings on tap
                Bundle bundle = new Bundle();
                bundle.putString("messagetype", "tc");
                bundle.putString("message", header);
                bundle.putString("text", text);

                Intent intent = new Intent(getApplicationContext(), TicketsActivity.class);
                intent.putExtra("bundle", bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // 1738 + 13 = 1751 for both the tap request code and the notification ID.
                int requestID = REQUESTCODE + 13;
                int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
                this.pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        requestID,
                        intent,
                        flags);

                this.notification.setContentIntent(pendingIntent);

                Notification notification = this.notification.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                int notificationId = REQUESTCODE + 13;
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationId, this.notification.build());
            }else{
                Log.w(TAG, "ticket not for user id");
            }

        }catch (JSONException e){
            Log.e(TAG, "processTicketCheckIn() JSON -> " + e.toString());
        }catch (Exception e){
            Log.e(TAG, "processTicketCheckIn() -> " + e.toString());
        }
    }

    /**
     * Reformats a "yyyy-MM-dd HH:mm:ss" timestamp as a 12-hour time: an input whose time part is
     * 14:07:00 yields "02:07 pm" in an English locale. The date part is parsed but dropped from
     * the output, and parse failures or a null input leave the AppConstants.DEFAULT result.
     */
    private String convertDateTime(String dateTime) {
        Log.i(TAG, "convertDateTime()");
        String result = AppConstants.DEFAULT;

        try{
            String FORMAT_INPUT = "yyyy-MM-dd HH:mm:ss";
            String FORMAT_OUTPUT = "%1$tI:%1$tM %1$tp";

            // Parsing uses the device's default locale and time zone, and the formatting below
            // reads the resulting Date in that same zone, so the shown clock time matches the
            // input's.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_INPUT, Locale.getDefault());

            Date date = simpleDateFormat.parse(dateTime);

            // %1$tI is the two-digit 12-hour hour, %1$tM the minute and %1$tp the lowercase am/pm
            // marker, all taken from the one argument.
            result = String.format(FORMAT_OUTPUT, date);
        }catch (ParseException e){
            Log.e(TAG, "convertDateTime() PARSE -> " + e.toString());
        }catch (Exception e){
            Log.e(TAG, "convertDateTime() -> " + e.toString());
        }

        return result;
    }

    /**
     * Asks the server whether the user has paid tickets not yet acknowledged before posting a
     * paid-ticket notification; the request is asynchronous, so this method returns before
     * anything is posted.
     */
    private void processTicket(final String messageHeader){
        Log.i(TAG, "processTicket()");
        try{
            String userid = AppController.getInstance().getPrefManager().getUserId();
            // An empty configured URL falls back to the built-in endpoint; when it is not empty,
            // getURL is called a second time for the value.
            String url = (AppController.getInstance().getURL("URL_CHECK_PAID_TICKETS").equals(""))? 
                    "https://apps.vendor.example/phwando/check_paid_tickets.php" : AppController.getInstance().getURL("URL_CHECK_PAID_TICKETS");

            // The stored user id becomes the only query parameter.
            url += "?userid=" + userid;

            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i(TAG, "user id -> " + AppController.getInstance().getPrefManager().getUserId());
                    Log.w(TAG, "response -> " + response);
                    try{
                        // An empty body means nothing to report and posts nothing; a non-empty
                        // body must parse as a JSON array.
                        if (!response.equals("")){
                            JSONArray responseJSONArray = new JSONArray(response);
                            // Element 1 is read as the paid-ticket count and element 3 as the
                            // acknowledged count, so the array needs at least four elements;
                            // values that are not numbers raise JSONException.
                            int status = responseJSONArray.getInt(1);
                            int acknowledged = responseJSONArray.getInt(3);

                            Log.i(TAG, "paid tickets -> " + status);
                            Log.i(TAG, "ack tickets -> " + acknowledged);

                            //show paid tickets notification if some are not acknowledged
                            if (!(status - acknowledged == 0)){
                                // Reached whenever the two counts differ: 3 paid with 2
                                // acknowledged gives 1 and posts, while 2 and 2 give 0 and only
                                // log.
                                showTicketNotification(messageHeader);
                            }else {
                                Log.i(TAG, "No paid tickets without ack");
                            }
                        }
                    }catch (JSONException e){
                        Log.e(TAG, "processTicket() : JSON exception -> " + e.toString());
                    }catch (Exception e){
                        Log.e(TAG, "processTicket() -> " + e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "processTicket() volley -> " + error.toString());

                    // Volley calls this once its own retries, if any apply, are used up; this adds
                    // up to two more full requests, limited by the static counter.
                    if (retries < 2){
                        Log.w(TAG, "retry " + retries);
                        retries++;
                        // The re-sent request re-reads the user id and URL and reuses the header
                        // captured by this closure.
                        processTicket(messageHeader);
                    }
                }
            });

            // Timeout, retry count and backoff multiplier come from AppConstants, the same values
            // processUnpaidTicket uses.
            request.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                    AppConstants.VALUE_VOLLEY_RETRIES, AppConstants.VALUE_VOLLEY_MULTIPLIER));
            request.setShouldCache(false);// always fetch the latest ticket counts
            AppController.getInstance().addToRequestQueue(request);
        }catch (Exception e){
            Log.e(TAG, "processTicket(): " + e.toString());
        }
    }

    /**
     * Posts an airtime offer whose "RECHARGE" button opens the dialer prefilled with a code built
     * from the "airtime" field, while tapping the body opens MainActivity with the offer's fields
     * in its bundle.
     */
    private void processAirtime(String header){
        try{
            String airtime = allData.get("airtime");
            String content = allData.get("content");
            String text = allData.get("text");
            //construct the message
            this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
            this.notification.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_phwando_notifications)
                    .setTicker(text)
                    .setContentTitle(header)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis());

            //add actions and click listener
            this.pendingIntent = PendingIntent.getActivity(
                    this,
                    ACTIONCODE,
                    new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:*136*" + allData.get("airtime") + "%23")),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The dial URI ends in %23, the percent-encoded '#', which would otherwise start a URI
            // fragment; an airtime value of 50 decodes to *136*50#. This content intent is
            // replaced by the MainActivity one set below, so the dialer is reachable only through
            // the action button.
            this.notification.setContentIntent(pendingIntent)
                    .addAction(R.drawable.ic_recharge_action, "RECHARGE", this.pendingIntent);

            //settings on tap
            Bundle bundle = new Bundle();
            bundle.putString("airtime", airtime);
            bundle.putString("content", content);
            bundle.putString("messagetype", "aa");
            bundle.putString("message", header);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("bundle", bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Tap request code 1738 + 0 equals the notification ID used below.
            this.pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    REQUESTCODE + 0,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            this.notification.setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH);//for heads up

            //Building notification
            Notification notification = this.notification.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            //send notification
            int notificationID = REQUESTCODE;
            // ID 1738 replaces any earlier airtime notification.
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(notificationID, this.notification.build());
        }catch (Exception e){
            Log.e(TAG, "processAirtime(): " + e.toString());
        }
    }

    /**
     * Shows a free-text message whose expanded view holds the whole "text"; tapping opens
     * MainActivity with "content" and the header in its bundle, but not "text".
     */
    private void processGeneric(String header){
        Log.i(TAG, "processGeneric()");
        try{
            String content = allData.get("content");
            String text = allData.get("text");
            //construct the message
            this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
            this.notification.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_phwando_notifications)
                    .setTicker(text)
                    .setContentTitle(header)
                    .setContentText(text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH);//for heads up

            //settings on tap
            Bundle bundle = new Bundle();
            bundle.putString("content", content);
            bundle.putString("messagetype", "gg");
            bundle.putString("message", header);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("bundle", bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // 1738 + 1 = 1739 for both the tap request code and the notification ID.
            this.pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    REQUESTCODE + 1,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            this.notification.setContentIntent(pendingIntent);

            //Building notification
            Notification notification = this.notification.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            int notificationID = REQUESTCODE + 1;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(notificationID, this.notification.build());
        }catch (Exception e){
            Log.e(TAG, "processGeneric(): " + e.toString());
        }
    }

    /**
     * Announces an event from the "event" JSON object, with actions for a map of the venue and for
     * adding it to a calendar; tapping opens DetailsActivity with the event's fields. Nothing is
     * shown when the highlights preference is off.
     */
    private void processEvent(String header) {
        Log.i(TAG, "processEvent()");
        try{
            String text = allData.get("text");
            // The event object is parsed before the preference check, so a malformed "event" is
            // logged even when highlights are off. Each getString below throws on a missing key,
            // which drops the whole notification.
            JSONObject jsonObject = new JSONObject(allData.get("event"));

            if (AppController.getInstance().getPrefManager().getHighlights()){
                //construct the message
                this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
                // This chain has no setPriority call, so event notifications keep the builder's
                // default priority, unlike the other types, which ask for heads-up display.
                this.notification.setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_phwando_notifications)
                        .setTicker(text)
                        .setContentTitle(header)
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setWhen(System.currentTimeMillis());

                // "coordinates" must already be a "lat,lng" pair, since getMapsIntent pastes it
                // straight into the geo URI.
                this.pendingIntent = PendingIntent.getActivity(
                        this,
                        ACTIONCODE,
                        getMapsIntent(jsonObject.getString("coordinates"),
                                jsonObject.getString("location_name")),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // Shares ACTIONCODE with the map intent but carries ACTION_INSERT instead of
                // ACTION_VIEW, so the two intents do not match and each button keeps its own
                // PendingIntent.
                PendingIntent calendarPendingIntent = PendingIntent.getActivity(
                        this,
                        ACTIONCODE,
                        getCalendarIntent(jsonObject.getString("date"),
                                jsonObject.getString("title"),
                                jsonObject.getString("location_name"),
                                jsonObject.getString("start_time")),
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // The map intent set as content intent here is replaced by the DetailsActivity
                // intent further down; it stays only on the map action.
                this.notification.setContentIntent(pendingIntent)
                        .addAction(R.drawable.ic_map_notification, getString(R.string.string_map), pendingIntent)
                        .addAction(R.drawable.ic_calendar_notification, getString(R.string.string_text_calendar), calendarPendingIntent);

                Bundle bundle = new Bundle();
                bundle.putString("title", jsonObject.getString("title"));
                bundle.putString("event_description", jsonObject.getString("event_description"));
                bundle.putString("start_date", jsonObject.getString("date"));
                bundle.putString("media_link", jsonObject.getString("media_link"));
                bundle.putString("price", jsonObject.getString("price"));
                bundle.putString("start_time", jsonObject.getString("start_time"));
                bundle.putString("end_time", jsonObject.getString("end_time"));
                bundle.putString("type", jsonObject.getString("type"));
                bundle.putString("type_description", jsonObject.getString("type_description"));
                bundle.putString("location_id", jsonObject.getString("location_id"));
                // DetailsActivity reads the "(lat,lng)" form that LatLng.toString gives
                bundle.putString("coordinates", "(" + jsonObject.getString("coordinates") + ")");
                bundle.putString("location_name", jsonObject.getString("location_name"));
                bundle.putString("district", jsonObject.getString("district"));
                bundle.putString("organiser_name", jsonObject.getString("organiser_name"));
                // optString returns an empty string when "email_address" is absent, so this is the
                // only event field the payload may omit.
                bundle.putString("email_address", jsonObject.optString("email_address"));
                bundle.putString("end_date", jsonObject.getString("end_date"));
                // Only the exact lowercase string "yes" gives true; "Yes", "true" or any other
                // value gives false, and the same rule applies to "has_link".
                bundle.putBoolean("has_tickets", jsonObject.getString("has_tickets").equals("yes"));
                bundle.putString("mode", jsonObject.getString("mode"));
                bundle.putBoolean("has_link", jsonObject.getString("has_link").equals("yes"));

                bundle.putString("event_id", jsonObject.getString("event_id"));
                bundle.putString("event_type_id", jsonObject.getString("event_type_id"));
                bundle.putString("organiser_id", jsonObject.getString("organiser_id"));

                Intent intent = new Intent(getApplicationContext(), DetailsActivity.class);
                intent.putExtra("bundle", bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // This tap intent uses request code 0 instead of the notification ID; with
                // UPDATE_CURRENT, a newer event message replaces the extras of a still-live
                // DetailsActivity PendingIntent under code 0.
                this.pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                this.notification.setContentIntent(pendingIntent);

                //Building notification
                Notification notification = this.notification.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                // 1738 + 2 = 1740, so a new event replaces the previous event notification.
                int notificationID = REQUESTCODE + 2;
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.notify(notificationID, this.notification.build());

            }else{
                Log.d(TAG, "Highlights disabled");
            }
        }catch (Exception e){
            Log.e(TAG, "processEvent(): " + e.toString());
        }
    }

    /**
     * Shows a message with a "LINK" button that opens the "link" URL; tapping the body opens
     * MainActivity with the link and content in its bundle.
     */
    private void processLink(String header){
        Log.i(TAG, "processLink()");
        try{
            String content = allData.get("content");
            String text = allData.get("text");
            String link = allData.get("link");

            this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
            // Here "content" is the visible body and the expanded text, while "text" only feeds
            // the ticker.
            this.notification.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_phwando_notifications)
                    .setTicker(text)
                    .setContentTitle(header)
                    .setContentText(content)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH);//for heads up

            //add actions and click listener
            this.pendingIntent = PendingIntent.getActivity(
                    this,
                    ACTIONCODE,
                    PhwandoMessaging.getWebLinkIntent(link),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The content intent set here is replaced by the MainActivity one below; the web link
            // stays only on the "LINK" button.
            this.notification.setContentIntent(pendingIntent)
                    .addAction(R.drawable.ic_link, "LINK", this.pendingIntent);

            //settings on tap
            Bundle bundle = new Bundle();
            bundle.putString("content", content);
            bundle.putString("messagetype", "ll");
            bundle.putString("message", header);
            bundle.putString("link", link);

            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra("bundle", bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // 1738 + 3 = 1741 for both the tap request code and the notification ID.
            this.pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    REQUESTCODE + 3,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            this.notification.setContentIntent(pendingIntent);

            //Building notification
            Notification notification = this.notification.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            int notificationID = REQUESTCODE + 3;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(notificationID, this.notification.build());
        }catch (Exception e){
            Log.e(TAG, "processLink(): " + e.toString());
        }
    }

    /**
     * Called by Firebase when the registration token changes; the new token is stored as it
     * arrives.
     */
    @Override
    public void onNewToken(String s) {
        saveRegistrationToken(s);
    }

    /**
     * Runs from processTicket's Volley response, so it reads "text" from allData as it stands when
     * the response arrives, which is the payload of the latest message this instance handled,
     * while the header is the one captured from the original message.
     */
    private void showTicketNotification(String header){
        Log.i(TAG, "showTicketNotification()");
        try{
            String text = allData.get("text");
            Log.i(TAG, "Paid ticket msg -> " + header);
            Log.i(TAG, "Paid ticket text -> " + text);

            this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
            this.notification.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_phwando_notifications)
                    .setTicker(text)
                    .setContentTitle(header)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);//for heads up

            //settings on tap
            Bundle bundle = new Bundle();
            bundle.putString("messagetype", "tt");
            bundle.putString("message", header);
            bundle.putString("text", text);

            Intent intent = new Intent(getApplicationContext(), TicketsActivity.class);
            intent.putExtra("bundle", bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // 1738 + 9 = 1747 for both the tap request code and the notification ID; the tap opens
            // TicketsActivity with type "tt".
            this.pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    REQUESTCODE + 9,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            this.notification.setContentIntent(pendingIntent);

            //Building notification
            Notification notification = this.notification.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            int notificationID = REQUESTCODE + 9;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(notificationID, this.notification.build());
        }catch (Exception e){
            Log.e(TAG, "showTicketNotification(): " + e.toString());
        }
    }

    /**
     * Asks the server for the user's unpaid ticket count and posts a reminder only when it is
     * above zero.
     */
    private void processUnpaidTicket(final String messageHeader){
        Log.i(TAG, "processUnpaidTicket()");
        Log.i(TAG, "header -> " + messageHeader);
        try{
            String userid = AppController.getInstance().getPrefManager().getUserId();
            String url = (AppController.getInstance().getURL("URL_CHECK_UNPAID_TICKETS").equals(""))?
                    "https://apps.vendor.example/phwando/check_unpaid_tickets.php" : AppController.getInstance().getURL("URL_CHECK_UNPAID_TICKETS");

            url += "?userid=" + userid;

            StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i(TAG, "user id -> " + AppController.getInstance().getPrefManager().getUserId());
                    Log.w(TAG, "response -> " + response);
                    try{
                        if (!response.equals("")){
                            JSONArray responseJSONArray = new JSONArray(response);
                            // Element 1 of the response array is the unpaid count: 2 posts a
                            // reminder, 0 only logs. Element 0 is not read.
                            int status = responseJSONArray.getInt(1);
                            Log.i(TAG, "unpaid tickets -> " + status);

                            //show unpaid tickets notification
                            if (status > 0){
                                showUnpaidTicketNotification(messageHeader);
                            }else {
                                Log.i(TAG, "No unpaid tickets");
                            }
                        }
                    }catch (JSONException e){
                        Log.e(TAG, "processUnpaidTicket() : JSON exception -> " + e.toString());
                    }catch (Exception e){
                        Log.e(TAG, "processUnpaidTicket() -> " + e.toString());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike processTicket, there is no manual re-send here; only Volley's own
                    // retry policy applies.
                    Log.e(TAG, "processUnpaidTicket() volley -> " + error.toString());
                }
            });

            request.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                    AppConstants.VALUE_VOLLEY_RETRIES, AppConstants.VALUE_VOLLEY_MULTIPLIER));
            request.setShouldCache(false);// always fetch the latest ticket counts
            AppController.getInstance().addToRequestQueue(request);
        }catch (Exception e){
            Log.e(TAG, "processUnpaidTicket(): " + e.toString());
        }
    }

    /**
     * Reminder that opens TicketsActivity with type "ut", using 1738 + 5 = 1743 as tap request
     * code and notification ID. Like showTicketNotification, it reads "text" from allData when the
     * response arrives.
     */
    private void showUnpaidTicketNotification(String header){
        Log.i(TAG, "showUnpaidTicketNotification()");
        try{
            String text = allData.get("text");
            this.notification = new NotificationCompat.Builder(getApplicationContext(), TAG);
            this.notification.setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_phwando_notifications)
                    .setTicker(text)
                    .setContentTitle(header)
                    .setContentText(text)
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);//for heads up

            //settings on tap
            Bundle bundle = new Bundle();
            bundle.putString("messagetype", "ut");
            bundle.putString("message", header);
            bundle.putString("text", text);

            Intent intent = new Intent(getApplicationContext(), TicketsActivity.class);
            intent.putExtra("bundle", bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            this.pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    REQUESTCODE + 5,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            this.notification.setContentIntent(pendingIntent);

            //Building notification
            Notification notification = this.notification.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            int notificationID = REQUESTCODE + 5;
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.notify(notificationID, this.notification.build());
        }catch (Exception e){
            Log.e(TAG, "showUnpaidTicketNotification(): " + e.toString());
        }
    }

    /**
     * Stores a token through the preference manager; the boolean result is only logged, so a
     * failed save is not retried.
     */
    private void saveRegistrationToken(String user_token){
        boolean status = AppController.getInstance().getPrefManager().setFCMToken(user_token);
        Log.i(TAG, "saveRegistrationToken() status -> " + status);
    }

    /**
     * Fetches the current registration token asynchronously and stores it, as onNewToken does; the
     * method returns before the token is known. The declared NullPointerException is unchecked, so
     * callers are not forced to handle it.
     */
    public void getCurrentFCMtoken() throws NullPointerException{
        Log.i(TAG, "getCurrentFCMtoken()");
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                Log.i(TAG, "getCurrentFCMtoken() onComplete()");
                // On failure the exception is logged and the stored token stays unchanged.
                if (!task.isSuccessful()){
                    Log.w(TAG, "getCurrentFCMtoken() failed " + task.getException().toString());
                    return;
                }else{
                    String token = task.getResult().getToken();
                    // An empty token is not stored, leaving any earlier one in place.
                    if (!token.equals("")){
                        boolean status = AppController.getInstance().getPrefManager().setFCMToken(token);
                        Log.i(TAG, "getCurrentFCMtoken() status -> " + status);
                    }
                }
            }
        });
    }

    /**
     * Builds a geo URI that centres on the coordinates at zoom 18 and drops a pin labelled with
     * the encoded name: "1.5,2.5" and "Main Hall" give geo:1.5,2.5?z=18&q=1.5,2.5(Main%20Hall).
     */
    private Intent getMapsIntent(String coordinates, String name){
        try{
            int zoomLevel = 18;
            String encodedName = Uri.encode(name);

            Uri gmmIntentUri = Uri.parse("geo:" + coordinates + "?z=" + zoomLevel + "&q=" + coordinates + "(" + encodedName + ")");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // setPackage limits resolution to the Google Maps app, so the intent resolves only
            // where that app is installed.
            mapIntent.setPackage("com.google.android.apps.maps");
            return mapIntent;
        }catch (Exception e){
            Log.e(TAG, "getMapsIntent(): " + e.toString());
        }
        // Null is returned only when building the URI or the intent throws.
        return null;
    }

    /**
     * Builds a calendar insert intent prefilled with title, location, private access and a begin
     * time; no end time is set.
     */
    private Intent getCalendarIntent(String date, String title, String location, String startTime){
        try{
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The date is parsed to midnight in the device's default time zone.
            Date eventDate = dateFormat.parse(date);

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra(CalendarContract.Events.TITLE, title);
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
            // The result of EventsAdapter.getSeconds is multiplied by 1000 and added to that
            // midnight, so it is treated as seconds: a value of 3600 sets the begin time to one
            // hour after midnight on the event date.
            long startMS = EventsAdapter.getSeconds(startTime);
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (eventDate.getTime() + startMS * 1000));

            return intent;
        }catch (Exception e){
            Log.e(TAG, "getCalendarIntent(): " + e.toString());
        }

        // Null is returned when the date cannot be parsed or anything else in building the intent
        // fails.
        return null;
    }
}
