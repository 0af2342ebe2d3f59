/*
 * Receives a broadcast carrying the parsed result of a USSD payment session and reports it to the
 * server with Volley POST requests. onReceive first loads the transfer fee from remote config. It
 * then reads reference, amount, account and response text from the intent into static fields and
 * picks one request: a ticket transfer when the whole-number amount equals the fee, a ticket
 * purchase otherwise, or an incomplete-session report when reference or amount is missing or
 * parsing throws. The purchase and report read ticket reference and provider ID from static fields
 * on USSDPayActivity, and the transfer reads recipient and reference from TransferTicketFragment,
 * so those must be set before the broadcast arrives.
 */
package com.belvodor.phwando.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.ui.activities.payment.USSDPayActivity;
import com.belvodor.phwando.ui.fragments.TransferTicketFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SMSPaymentListener extends BroadcastReceiver {

    private static String TAG = SMSPaymentListener.class.getSimpleName();

    /**
     * Set fresh on each broadcast in the finally block; being static, they keep one broadcast's
     * values until the next broadcast overwrites them.
     */
    private static String reference, amount, account, response;
    /**
     * Shared by both completion methods, so failed purchases and failed transfers count against
     * the same limit of two manual resends per broadcast.
     */
    private static int retries = 0;
    /**
     * Whole-number fee in the same units as the trimmed amount; it is 0 until a config value
     * loads, and keeps its last value if a later parse throws.
     */
    private static int transferFee;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i(TAG, "onReceive()");

        try {

            // Reset first so that each broadcast starts with its own two resends.
            retries = 0;

            // An empty config value falls back to 170; a non-numeric value throws
            // NumberFormatException, which is caught below and leaves transferFee unchanged.
            String configuredFee = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_VALUE_TRANSFER_FEE);

            if (configuredFee.equals("")) {

                transferFee = 170;

            } else {

                transferFee = Integer.parseInt(configuredFee);
            }

        } catch (Exception ex) {

            Log.e(TAG, "onReceive() transfer fee fail -> " + ex.toString());

        } finally {

            // Runs in finally so the payment is still handled when loading the fee fails.
            try {

                // Cleared per broadcast so a missing key leaves an empty string rather than the
                // previous broadcast's value; the empty check further down relies on that.
                reference = "";
                amount = "";
                account = "";
                response = AppConstants.DEFAULT;

                String provider = intent.getStringExtra("uuid");

                if (intent.hasExtra("parsed_variables")) {

                    HashMap<?, ?> hash = (HashMap<?, ?>) intent.getSerializableExtra("parsed_variables");

                    if (hash.containsKey("reference")) {

                        reference = String.valueOf(hash.get("reference"));
                    }

                    if (hash.containsKey("amount")) {

                        // Cut to the digits before the decimal point so it can be compared with
                        // transferFee through Integer.parseInt.
                        amount = trimAmount(String.valueOf(hash.get("amount")));
                    }

                    if (hash.containsKey("account")) {

                        account = String.valueOf(hash.get("account"));
                    }

                    if (intent.getStringExtra("response_message") != null) {

                        response = String.valueOf(intent.getStringExtra("response_message"));
                    }

                    // Both reference and amount are needed to match a payment; without either, the
                    // session is reported as incomplete.
                    if ((!reference.equals("")) && (!amount.equals(""))) {

                        // a payment equal to the transfer fee is a ticket transfer, anything else a ticket purchase
                        if (transferFee != 0) {

                            // Example: with a fee of 170, "170.00" trims to "170" and takes the
                            // transfer path, while "1,000.00" becomes 1000 and takes the purchase
                            // path. A non-numeric amount throws here and falls to the catch below.
                            if (Integer.parseInt(amount) == transferFee) {

                                completeTicketTransfer(reference, amount, response);

                            } else {

                                completeSMSTransaction(USSDPayActivity.ticketReference, reference, USSDPayActivity.providerId, amount, response);
                            }

                        } else {

                            // With a fee of 0, every matched payment is treated as a purchase.
                            completeSMSTransaction(USSDPayActivity.ticketReference, reference, USSDPayActivity.providerId, amount, response);
                        }

                    } else {

                        // Arrays.toString joins the session messages into one string such as
                        // "[first, second]"; a missing extra gives "null".
                        reportIncompleteSMSExtras(Arrays.toString(intent.getStringArrayExtra("session_messages")));

                        Log.e(TAG, "empty SMS extras");
                    }

                    Log.w(TAG, "reference -> " + reference);
                    Log.w(TAG, "amount -> " + amount);
                    Log.w(TAG, "response -> " + response);
                    Log.w(TAG, "ticket ref -> " + USSDPayActivity.ticketReference);
                    Log.w(TAG, "provider ID -> " + USSDPayActivity.providerId);

                } else {

                    // Without parsed_variables nothing is sent to the server.
                    Log.e(TAG, "onReceive() no sms extras");
                }

            } catch (Exception ex) {

                Log.e(TAG, "onReceive() -> " + ex.toString());

                ex.printStackTrace();
                // the payment can't be matched, so the server hears of it as incomplete
                reportIncompleteSMSExtras(Arrays.toString(intent.getStringArrayExtra("session_messages")));
            }
        }
    }

    /**
     * Posts the raw session messages together with the user ID and the current ticket reference
     * and provider ID. Failures are only logged, with no manual resend.
     */
    private void reportIncompleteSMSExtras(final String extras) {

        Log.i(TAG, "reportIncompleteSMSExtras()");

        try {

            String url;

            // An empty configured URL falls back to a built-in default; each of the three requests
            // follows this pattern.
            if (AppController.getInstance().getURL("URL_INCOMPLETE_USSD_SMS").equals("")) {

                url = "https://apps.ticketpay.example/app/ussd_hover_incomplete_sms.php";

            } else {

                url = AppController.getInstance().getURL("URL_INCOMPLETE_USSD_SMS");
            }

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.w(TAG, "response -> " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(TAG, "reportIncompleteSMSExtras() volley -> " + error.toString());
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    // Volley calls getParams when it builds the body, so these static fields are
                    // read at send time, not when the request is queued.
                    Map<String, String> params = new HashMap<String, String>();

                    params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                    params.put("provider_id", String.valueOf(USSDPayActivity.providerId));
                    params.put("reference", USSDPayActivity.ticketReference);
                    params.put("extras", extras);

                    return params;
                }
            };

            // Volley's own retry policy applies to each request, on top of any manual resends in
            // the error listeners.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    AppConstants.VALUE_VOLLEY_TIME_OUT,
                    AppConstants.VALUE_VOLLEY_RETRIES,
                    AppConstants.VALUE_VOLLEY_MULTIPLIER));

            request.setShouldCache(false);

            AppController.getInstance().addToRequestQueue(request);

        } catch (NullPointerException npex) {

            Log.e(TAG, "reportIncompleteSMSExtras() NPEX -> " + npex.toString());

        } catch (Exception ex) {

            Log.e(TAG, "reportIncompleteSMSExtras() -> " + ex.toString());
        }
    }

    /**
     * Drops every comma and then everything from the first dot on, truncating rather than
     * rounding: "1,250.99" gives "1250". A string with no dot comes back with only its commas
     * removed.
     */
    private String trimAmount(String s) {

        Log.i(TAG, "trimAmount()");

        Log.w(TAG, "amount -> " + s);

        // thousands separators go, so "3,090.00" gives 3090
        s = s.replace(",", "");
        int dot = s.indexOf(".");

        if (dot < 0) {

            return s;
        }

        return s.substring(0, dot);
    }

    /**
     * Posts a ticket purchase: the provider's payment reference, the ticket reference from the pay
     * screen, the trimmed amount as price, the provider ID and the response text as extras.
     */
    private void completeSMSTransaction(final String ticketReference, final String providerReference,
                                        final int providerId, final String amount, final String response) {

        Log.i(TAG, "completeSMSTransaction()");

        try {

            String url;

            if (AppController.getInstance().getURL("URL_COMPLETE_TICKET_PAYMENT").equals("")) {

                url = "https://apps.ticketpay.example/app/complete_ticket_payment_ussd.php";

            } else {

                url = AppController.getInstance().getURL("URL_COMPLETE_TICKET_PAYMENT");
            }

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.w(TAG, "completeSMSTransaction() response -> " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(TAG, "completeSMSTransaction() volley -> " + error.toString());

                    // Each network failure resends with the same arguments while retries is below
                    // 2, giving at most two manual resends per broadcast, or fewer if a transfer
                    // already used some.
                    if (retries < 2) {

                        Log.w(TAG, "retry");

                        retries++;

                        // The resend builds a new request, so Volley's retry policy applies to it
                        // again.
                        completeSMSTransaction(ticketReference, providerReference, providerId, amount, response);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("provider_reference", providerReference);
                    params.put("reference", ticketReference);
                    params.put("price", amount);
                    params.put("provider_id", String.valueOf(providerId));
                    params.put("extras", response);

                    return params;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(
                    AppConstants.VALUE_VOLLEY_TIME_OUT,
                    AppConstants.VALUE_VOLLEY_RETRIES,
                    AppConstants.VALUE_VOLLEY_MULTIPLIER));

            request.setShouldCache(false);

            AppController.getInstance().addToRequestQueue(request);

        } catch (Exception ex) {

            Log.e(TAG, "completeSMSTransaction() -> " + ex.toString());
        }
    }

    /**
     * Posts a ticket transfer with the paid fee, the recipient and ticket reference taken from
     * TransferTicketFragment, the user ID and the device IMEI. The reference sent here is the
     * fragment's, not the payment reference.
     */
    private void completeTicketTransfer(final String providerRef, final String fee, final String response) {

        Log.i(TAG, "completeTicketTransfer()");

        try {

            Log.i(TAG, "recipient -> " + TransferTicketFragment.recipient);
            Log.i(TAG, "reference -> " + TransferTicketFragment.reference);
            Log.i(TAG, "provider id -> " + USSDPayActivity.providerId);
            Log.i(TAG, "provider reference -> " + providerRef);
            Log.i(TAG, "transfer fee -> " + fee);
            Log.i(TAG, "response -> " + response);

            String url;

            if (AppController.getInstance().getURL("URL_COMPLETE_TICKET_TRANSFER").equals("")) {

                url = "https://apps.ticketpay.example/app/complete_ticket_transfer.php";

            } else {

                url = AppController.getInstance().getURL("URL_COMPLETE_TICKET_TRANSFER");
            }

            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.i(TAG, "completeTicketTransfer() response -> " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.e(TAG, "completeTicketTransfer() volley -> " + error.toString());

                    if (retries < 2) {

                        Log.w(TAG, "retry " + retries);

                        retries++;

                        // Resends draw on the same retries counter as purchases.
                        completeTicketTransfer(providerRef, fee, response);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {

                    Map<String, String> params = new HashMap<String, String>();

                    params.put("provider_reference", providerRef);
                    params.put("recipient", TransferTicketFragment.recipient);
                    params.put("reference", TransferTicketFragment.reference);
                    params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                    params.put("transfer_fee", fee);
                    params.put("provider_id", String.valueOf(USSDPayActivity.providerId));
                    params.put("imei", AppController.getInstance().getDeviceImei());
                    params.put("extras", response);

                    return params;
                }
            };

            request.setRetryPolicy(new DefaultRetryPolicy(
                    AppConstants.VALUE_VOLLEY_TIME_OUT,
                    AppConstants.VALUE_VOLLEY_RETRIES,
                    AppConstants.VALUE_VOLLEY_MULTIPLIER));

            request.setShouldCache(false);

            AppController.getInstance().addToRequestQueue(request);

        } catch (NullPointerException npex) {

            // Only failures while building or queuing the request land in these catches; network
            // errors reach the error listener instead.
            Log.e(TAG, "completeTicketTransfer() NPEX -> " + npex.toString());

        } catch (IllegalStateException isex) {

            Log.e(TAG, "completeTicketTransfer() ILLEGAL -> " + isex.toString());

        } catch (Exception ex) {

            Log.e(TAG, "completeTicketTransfer() -> " + ex.toString());

        }
    }
}
