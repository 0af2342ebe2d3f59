/*
 * Drives ticket reservation and payment from a list of payment providers shown as rows, each
 * tinted with its provider's colour and logo. A click on a row or its button starts a reservation
 * POST, and the view's id, set to the provider id during binding, decides the path. One id
 * reserves and only shows a confirmation; the other handled ids reserve, store the returned
 * reference, fetch commission bands, and hand the chosen band to a per-provider step: a
 * payment-instructions dialog leading to USSD payment, or a QR-details request. The flow shares
 * static state with ReserveTicketFragment and EventsAdapter, whose selected ticket count and open
 * fragment must be set before any click.
 */
package com.belvodor.phwando.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.gallemex.sdk.api.Hover;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.payment.provider.Commission;
import com.belvodor.phwando.model.payment.provider.PaymentProvider;
import com.belvodor.phwando.ui.activities.QRViewActivity;
import com.belvodor.phwando.ui.activities.payment.USSDPayActivity;
import com.belvodor.phwando.ui.fragments.ReserveTicketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is also the click listener for every row and button it binds, so all clicks land in
 * onClick and are told apart only by view id.
 */
public class ReservePaymentProviderAdapter extends RecyclerView.Adapter<ReservePaymentProviderAdapter.MyViewHolder> implements View.OnClickListener {

    /**
     * Log tag used by every log call in the adapter, built from the simple class name.
     */
    private static String TAG = ReservePaymentProviderAdapter.class.getSimpleName();
    /**
     * Used for inflating dialogs, starting activities, reading resources and the clipboard;
     * showSnackBar and showErrorSnackBar also cast it to Activity, so it must be an Activity for
     * those to show anything.
     */
    private Context mContext;
    /**
     * The caller's list is kept by reference, not copied, so getItemCount, binding and getProvider
     * all read whatever the list holds at that moment.
     */
    private ArrayList<PaymentProvider> providersList;
    /**
     * Cached in the constructor from AppController and read later by payWithUSSD to choose between
     * the in-app USSD screen and the phone dialer.
     */
    private FirebaseRemoteConfig remoteConfig;
    private ArrayList<Commission> commissionList;
    /**
     * Reservation reference written by reserveTicketProvider on a successful reply and read later
     * by parseCommission; it is adapter-wide, so a newer reservation replaces the value an older
     * one left.
     */
    private String reference;

    /**
     * Holds the three views of one row_payment_provider row; the button and the outer layout both
     * receive the adapter as click listener during binding.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        private Button btnProceed;
        private NetworkImageView imgProviderLogo;
        private LinearLayout llView;
        /** The row layout's button text colours, put back when a recycled row is bound. */
        private ColorStateList textColors;

        /**
         * Captures the button's text colours right after lookup, before any binding changes them,
         * so the layout's own colours can be put back on reuse.
         */
        public MyViewHolder(View view) {
            super(view);
            btnProceed = view.findViewById(R.id.btnProceed);
            textColors = btnProceed.getTextColors();
            imgProviderLogo = view.findViewById(R.id.img_provider_logo);
            llView = view.findViewById(R.id.ll_layout);
        }
    }


    /**
     * Hover is set up here, once per adapter, before any payment can reach payWithUSSD; the
     * branding passes the app name and launcher icon.
     */
    public ReservePaymentProviderAdapter(Context mContext, ArrayList<PaymentProvider> providersList) {
        this.mContext = mContext;
        this.providersList = providersList;

        Hover.initialize(mContext);
        Hover.setBranding(mContext.getString(R.string.app_name), R.mipmap.ic_launcher, mContext);
        Log.i(TAG, "hover init");

        // Read once here; payWithUSSD uses this cached instance rather than asking AppController
        // again.
        remoteConfig = AppController.getInstance().getRemoteConfig();
    }

    /**
     * Inflates one row per call; RecyclerView reuses the returned holder for other positions,
     * which is why binding resets the text colour.
     */
    @NonNull
    @Override
    public ReservePaymentProviderAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the row's layout params be resolved.
        View itemView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.row_payment_provider, parent, false);
        return new ReservePaymentProviderAdapter.MyViewHolder(itemView);
    }

    /**
     * Fills a row from the provider at its current position and tags both clickable views with the
     * provider id. Any exception, such as one from an unparsable hex colour, is logged and skips
     * the remaining steps of that row only.
     */
    @Override
    public void onBindViewHolder(@NonNull ReservePaymentProviderAdapter.MyViewHolder holder, int position) {
        try {

            // Reads the holder's current adapter position rather than the position argument, so
            // the provider matches where the holder now sits.
            PaymentProvider provider = providersList.get(holder.getAdapterPosition());
            String title = String.format("Proceed with %s", provider.getProvider());
            holder.btnProceed.setText(title);
            // a recycled row may come from a white-texted provider
            holder.btnProceed.setTextColor(holder.textColors);
            // parseColor accepts forms such as "#RRGGBB"; a value it cannot parse throws, and the
            // catch below leaves the logo, listeners and ids of that row unset.
            holder.btnProceed.setBackgroundColor(Color.parseColor(provider.getHexCode()));

            // The listener from getImageListener shows the launcher icon while loading and on
            // error; setImageUrl then binds the same URL through the same loader to the
            // NetworkImageView.
            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            imageLoader.get(provider.getImgURL(), ImageLoader.getImageListener(holder.imgProviderLogo, R.mipmap.ic_launcher,
                    R.mipmap.ic_launcher));
            holder.imgProviderLogo.setImageUrl(provider.getImgURL(), imageLoader);
            holder.imgProviderLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // setId replaces the layout id with the provider id so onClick can route by v.getId();
            // the button and the row layout share that id and lead to the same path.
            holder.btnProceed.setOnClickListener(this);
            holder.btnProceed.setId(provider.getProviderId());

            holder.llView.setOnClickListener(this);
            holder.llView.setId(provider.getProviderId());

            // Provider ids 1, 4, 5, 6, 7 and 8 get white button text; every other id keeps the
            // layout colours restored a few lines earlier.
            if(provider.getProviderId() == 1
                    || provider.getProviderId() == 4
                    || provider.getProviderId() == 7
                    || provider.getProviderId() == 5
                    || provider.getProviderId() == 8
                    || provider.getProviderId() == 6) {
                holder.btnProceed.setTextColor(Color.WHITE);
            }

        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder() -> " + e.toString());
        }
    }

    /**
     * Shows a long plain snackbar on the activity's content root; if mContext is not an Activity
     * the cast throws and only a log line results.
     */
    private void showSnackBar(String message) {
        Log.i(TAG, "showSnackBar()");
        try {
            Snackbar.make(((Activity) mContext).findViewById(android.R.id.content), message,
                    Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "showSnackBar()");
        }
    }

    /**
     * Same as showSnackBar but tints the snackbar's message text red before showing it.
     */
    private void showErrorSnackBar(String message) {
        Log.i(TAG, "showErrorSnackBar()");
        try {
            Snackbar snackbar = Snackbar.make(((Activity) mContext).findViewById(android.R.id.content), message,
                    Snackbar.LENGTH_LONG);
            // snackbar_text is the message TextView inside the Material snackbar layout; if it
            // cannot be found, the colour call throws and the snackbar is not shown.
            TextView tvResult = snackbar.getView().findViewById(R.id.snackbar_text);
            tvResult.setTextColor(Color.RED);
            snackbar.show();
        } catch (Exception e) {
            Log.e(TAG, "showErrorSnackBar()");
        }
    }

    /**
     * One row per provider in the shared list; a list that is empty gives an empty RecyclerView.
     */
    @Override
    public int getItemCount() {
        return providersList.size();
    }


    /**
     * Routes a click by the provider id that binding set on the view. Id 1 takes the
     * reservation-only path, ids 2 to 7 take the reservation then commission path, and any other
     * id (for example 8) turns the progress off, dismisses the fragment and reports the provider
     * as not implemented.
     */
    @Override
    public void onClick(View v) {
        Log.i(TAG, "Button ID " + v.getId());
        // Progress is switched on before dispatch; each later success or failure path is what
        // switches it off again.
        ReserveTicketFragment.isProgressLoading(true);
        switch (v.getId()) {
            case 1:
                reserveTicketPhwando();
                break;
            case 2:
                reserveTicketProvider(v.getId());
                break;
            case 3:
                reserveTicketProvider(v.getId());
                break;
            case 4:
                reserveTicketProvider(v.getId());
                break;
            case 5:
                reserveTicketProvider(v.getId());
                break;
            case 6:
                reserveTicketProvider(v.getId());
                break;
            case 7:
                reserveTicketProvider(v.getId());
                break;
            default:
                ReserveTicketFragment.isProgressLoading(false);
                // Relies on the static fragment reference in EventsAdapter being set; if it is
                // null this throws inside the click handler.
                EventsAdapter.reserveTicketFragment.dismiss();
                showSnackBar(mContext.getString(R.string.string_provider_not_implemented));
                break;
        }
    }

    /**
     * Reserves the selected ticket and, on a reply whose second element contains "success", shows
     * the confirmation dialog; there is no payment or commission step on this path.
     */
    private void reserveTicketPhwando() {
        // getURL is called twice: once to test for an empty string and once to use the value; an
        // empty result selects the built-in default endpoint.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_RESERVE_TICKET").equals("")?
                        "https://api.tickets.example/reserve_ticket.php" : AppController.getInstance().getURL("URL_RESERVE_TICKET"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.w(TAG, "response: " + response);
                            EventsAdapter.reserveTicketFragment.dismiss();

                            // The reply is expected to be a JSON array whose element at index 1 is
                            // a status message; for example ["0", "Ticket reserve success"] leads
                            // to the success dialog because the message contains "success".
                            JSONArray responseArray = new JSONArray(response);
                            String message = responseArray.getString(1);

                            if (message.contains("success")) {
                                showReserveTicketSuccess();
                            } else {
                                EventsAdapter.reserveTicketFragment.dismiss();
                                showErrorSnackBar(message);
                            }

                        } catch (JSONException e) {
                            // A reply that is not a JSON array, or has no element at index 1,
                            // lands here and shows the generic reservation-failed message.
                            Log.e(TAG, "onBindViewHolder() reserve ticket json -> " + e.toString());
                            showErrorSnackBar(mContext.getString(R.string.string_ticket_reserve_failed));
                        } catch (Exception e) {
                            Log.e(TAG, "onBindViewHolder() reserve ticket -> " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "onBindViewHolder() volley -> " + error.toString());
                // Network errors, including a timeout after the retries set below, turn the
                // progress off and show the time-out message whatever the actual error was.
                ReserveTicketFragment.isProgressLoading(false);
                showErrorSnackBar(mContext.getString(R.string.string_time_out));
            }
        }) {

            // Volley calls this when building the POST body, so the user id and ticket count id
            // are read at send time, not when the request object is made.
            @Override
            protected Map<String, String> getParams() {
                // Posting params to reserve ticket url
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                // Reads the static ticketCount on ReserveTicketFragment; it must be set before the
                // request is sent, otherwise this throws while the body is being built.
                params.put("ticket_count_id", String.valueOf(ReserveTicketFragment.ticketCount.getTicketCountId()));
                params.put("pay_status", "reserved");

                return params;
            }

        };

        int socketTimeout = AppConstants.VALUE_VOLLEY_TIME_OUT;
        // DefaultRetryPolicy uses the timeout for the first attempt, retries up to the given
        // count, and multiplies the timeout by one plus the multiplier after each failure.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, AppConstants.VALUE_VOLLEY_RETRIES, AppConstants.VALUE_VOLLEY_MULTIPLIER);
        strReq.setRetryPolicy(policy);
        // Caching is off so each reservation POST always reaches the server rather than being
        // answered from Volley's cache.
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Turns the progress off and shows a dialog with the reserved title and a warning message; its
     * single neutral button just closes the dialog.
     */
    private void showReserveTicketSuccess() {
        ReserveTicketFragment.isProgressLoading(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.string_ticket_reserved_success))
                .setMessage(mContext.getString(R.string.string_ticket_reservation_warning))
                .setIcon(R.drawable.ic_warning)
                .setNeutralButton(mContext.getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * First step of the paid path: reserves the ticket, keeps the reference from the reply, then
     * calls getCommission with the same provider id. Every failure branch turns progress off,
     * dismisses the fragment and shows an error snackbar.
     */
    private void reserveTicketProvider(int providerId) {
        Log.i(TAG, "reserveTicketProvider()");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_RESERVE_TICKET").equals("") ?
                        "https://api.tickets.example/reserve_ticket.php" : AppController.getInstance().getURL("URL_RESERVE_TICKET"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.w(TAG, "response: " + response);

                        JSONArray responseArray;
                        String message;

                        // An empty body is handled separately because new JSONArray("") would
                        // throw; the result is the same failure message either way.
                        if (!response.equals("")) {
                            try {
                                responseArray = new JSONArray(response);
                                message = responseArray.getString(1);
                                if (message.contains("success")) {
                                    // Element 2 of the reply holds the reservation reference, e.g.
                                    // for ["0", "reserve success", "REF42"] the field becomes
                                    // "REF42"; it must be stored before getCommission, because
                                    // parseCommission reads the field rather than a parameter.
                                    reference = responseArray.getString(2); //reference
                                    Log.w(TAG, "reserveTicketProvider() reference: " + reference);
                                    // The fragment stays open and the progress stays on while the
                                    // commission request runs; parseCommission closes them later.
                                    getCommission(providerId);
                                } else {
                                    ReserveTicketFragment.isProgressLoading(false);
                                    EventsAdapter.reserveTicketFragment.dismiss();
                                    // Shows the server's own message text from element 1, not a
                                    // local string.
                                    showErrorSnackBar(responseArray.getString(1));
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "reserveTicketProvider().onResponse() json -> " + e.toString());
                                ReserveTicketFragment.isProgressLoading(false);
                                EventsAdapter.reserveTicketFragment.dismiss();
                                showErrorSnackBar(mContext.getString(R.string.string_ticket_reserve_failed));
                            } catch (Exception e) {
                                Log.e(TAG, "reserveTicketProvider().onResponse() -> " + e.toString());
                                ReserveTicketFragment.isProgressLoading(false);
                                EventsAdapter.reserveTicketFragment.dismiss();
                                showErrorSnackBar(mContext.getString(R.string.string_ticket_reserve_failed));
                            }
                        } else {
                            Log.e(TAG, "reserveTicketProvider() response -> " + response);
                            ReserveTicketFragment.isProgressLoading(false);
                            EventsAdapter.reserveTicketFragment.dismiss();
                            showErrorSnackBar(mContext.getString(R.string.string_ticket_reserve_failed));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "reserveTicketProvider().onErrorResponse() volley -> " + error.toString());
                // Unlike the other failure branches here, this one leaves the fragment open and
                // only turns the progress off.
                ReserveTicketFragment.isProgressLoading(false);
                showErrorSnackBar(mContext.getString(R.string.string_time_out));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to reserve ticket url
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                params.put("ticket_count_id", String.valueOf(ReserveTicketFragment.ticketCount.getTicketCountId()));
                params.put("pay_status", "reserved");

                return params;
            }

        };

        // Same retry policy and caching setting as the reservation-only request.
        int socketTimeout = AppConstants.VALUE_VOLLEY_TIME_OUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, AppConstants.VALUE_VOLLEY_RETRIES, AppConstants.VALUE_VOLLEY_MULTIPLIER);
        strReq.setRetryPolicy(policy);
        strReq.setShouldCache(false);

        // Adding request to reserve ticket request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Shows the payment instructions for provider id 3 with the reference and commission-adjusted
     * price; Proceed copies a reference and account line to the clipboard and then starts USSD
     * payment for the same provider.
     */
    private void purchaseTicketTNM(String reference, int finalPrice, int providerId) {
        Log.i(TAG, "purchaseTicketTNM()");
        Log.w(TAG, "reference: " + reference);
        Log.w(TAG, "final price: " + finalPrice);

        // The receiving account comes from remote config, and an empty string there falls back to
        // the built-in constant; the value is fetched twice, once to test and once to use.
        String ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_TNM_ACCOUNT).equals("") ? AppConstants.KEY_PROVIDER_TNM_ACCOUNT : AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_TNM_ACCOUNT);
        Log.i(TAG, "TNM Account -> " + ACCOUNT);

        // Arguments fill the four %s slots in order: ticket type, reference, price and account;
        // the price is converted with String.valueOf first, so it prints as a whole number.
        String message = String.format("The total cost of %s ticket (Ref: %s) is MK %s.\nProceed to TNM Mpamba and \"Send Money to Wallet\" %s \n\nWallet Number copied to clipboard\n\nNB: Full amount must be paid to redeem the ticket\nYour PIN may be requested in order to complete this transaction",
                ReserveTicketFragment.ticketCount.getTicketType(), reference, String.valueOf(finalPrice), ACCOUNT);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.string_message_pay_tnm))
                .setIcon(R.drawable.ic_tnm_mpamba)
                .setMessage(message)
                .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //copy reference and account number to clipboard
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clipboard text joins reference and account with two spaces after
                        // each label, e.g. "Reference  REF42 ; Account  " followed by the account
                        // value.
                        String clip = "Reference  " + reference + " ; Account  " + ACCOUNT;
                        ClipData clipData = ClipData.newPlainText(mContext.getString(R.string.string_ticket_reference_number), clip);
                        clipboard.setPrimaryClip(clipData);
                        // getProvider looks the provider up again by id to get its USSD id, code
                        // and colour for the payment screen.
                        payWithUSSD(getProvider(providerId), ACCOUNT, finalPrice, reference);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same dialog, clipboard and USSD flow as purchaseTicketTNM, but for provider id 7 with its
     * own account keys, title, icon and instruction text.
     */
    private void purchaseTicketFDH(String reference, int finalPrice, int providerId) {
        Log.i(TAG, "purchaseTicketFDH()");
        Log.w(TAG, "reference: " + reference);
        Log.w(TAG, "final price: " + finalPrice);

        // Remote config value first, constant when the value is an empty string.
        String ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_FDH_ACCOUNT).equals("") ? AppConstants.KEY_PROVIDER_FDH_ACCOUNT : AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_FDH_ACCOUNT);
        Log.i(TAG, "FDH Account -> " + ACCOUNT);

        String message = String.format("The total cost of %s ticket (Ref: %s) is MK %s.\n\nProceed to FDH Mobile Banking and \"Transfers\" to %s \n\nReference and Account Number copied to clipboard\n\nNB: Full amount must be paid to redeem the ticket\nYour PIN may be requested in order to complete this transaction",
                ReserveTicketFragment.ticketCount.getTicketType(), reference, String.valueOf(finalPrice), ACCOUNT);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.string_message_pay_fdh))
                .setIcon(R.drawable.ic_fdh)
                .setMessage(message)
                .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //copy reference and account number to clipboard
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        String clip = "Reference  " + reference + " ; Account  " + ACCOUNT;
                        ClipData clipData = ClipData.newPlainText(mContext.getString(R.string.string_ticket_reference_number), clip);
                        clipboard.setPrimaryClip(clipData);
                        payWithUSSD(getProvider(providerId), ACCOUNT, finalPrice, reference);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as purchaseTicketTNM for provider id 4, using its own account keys, title, icon
     * and wording.
     */
    private void purchaseTicketMo626(String reference, int finalPrice, int providerId) {
        Log.i(TAG, "purchaseTicketMo626()");
        Log.w(TAG, "reference: " + reference);
        Log.w(TAG, "final price: " + finalPrice);

        // Account lookup uses the NBM remote config key and constant, with the same empty-string
        // fallback.
        String ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_NBM_ACCOUNT).equals("") ? AppConstants.KEY_PROVIDER_NBM_ACCOUNT : AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_NBM_ACCOUNT);
        Log.i(TAG, "Mo626 Account -> " + ACCOUNT);

        String message = String.format("The total cost of %s ticket (Ref: %s) is MK %s.\nProceed to Mo626 and \"Send Money Within NBM\" to %s \n\nAccount Number and reference copied to clipboard\n\nNB: Full amount must be paid to redeem the ticket\nYour PIN may be requested in order to complete this transaction",
                ReserveTicketFragment.ticketCount.getTicketType(), reference, String.valueOf(finalPrice), ACCOUNT);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.string_message_pay_mo_626))
                .setIcon(R.drawable.ic_nbm)
                .setMessage(message)
                .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //copy reference and account number to clipboard
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        String clip = "Reference  " + reference + " ; Account  " + ACCOUNT;
                        ClipData clipData = ClipData.newPlainText(mContext.getString(R.string.string_ticket_reference_number), clip);
                        clipboard.setPrimaryClip(clipData);
                        payWithUSSD(getProvider(providerId), ACCOUNT, finalPrice, reference);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as purchaseTicketTNM for provider id 2; the Proceed handler here does not call
     * dialog.dismiss itself and relies on the dialog closing after a button press.
     */
    private void purchaseTicketAirtel(String reference, int finalPrice, int providerId) {
        Log.i(TAG, "purchaseTicketAirtel()");
        Log.w(TAG, "reference: " + reference);
        Log.w(TAG, "final price: " + finalPrice);

        // The value here is shown to the user as a phone number, with the usual empty-string
        // fallback to the constant.
        String ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_AIRTEL_ACCOUNT).equals("") ? AppConstants.KEY_PROVIDER_AIRTEL_ACCOUNT : AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_AIRTEL_ACCOUNT);
        Log.i(TAG, "Airtel Account -> " + ACCOUNT);

        String message = String.format("The total cost of %s ticket (Ref: %s) is MK %s  \n\nProceed to Airtel Money and \"Send Money to Phone Number\" %s.\n\nReference and phone number has been copied to clipboard.\n\nNB: Full amount must be paid to redeem the ticket\nYour PIN may be requested in order to complete this transaction",
                ReserveTicketFragment.ticketCount.getTicketType(), reference, String.valueOf(finalPrice), ACCOUNT);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.string_message_pay_airtel))
                .setIcon(R.drawable.ic_airtel_money)
                .setMessage(message)
                .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //copy reference and phone number to the clipboard
                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Same clipboard text format as the other provider dialogs.
                        String clip = "Reference  " + reference + " ; Account  " + ACCOUNT;
                        ClipData clipData = ClipData.newPlainText(mContext.getString(R.string.string_ticket_reference_number), clip);
                        clipboard.setPrimaryClip(clipData);
                        payWithUSSD(getProvider(providerId), ACCOUNT, finalPrice, reference);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Converts the MWK price to USD at a remote-config rate, falling back to 720, and offers to
     * open USSDPayActivity with the converted amounts in a bundle. Nothing in the shown code calls
     * this method.
     */
    @Deprecated
    private void purchaseTicketPayPal(String reference, int price, int providerId, String ticketType) {
        Log.i(TAG, "purchaseTicketPayPal()");
        // benchmark MWK per USD rate, used when remote config is unavailable
        int mwkPerUsd = 720;
        // Any exception, including a non-numeric rate string, lands in the catch at the end and no
        // dialog is shown.
        try {
            // fetchAndActivate returns a Task, and isSuccessful is read at once without waiting,
            // so the remote rate is used only when that task already reports success at this
            // moment.
            if(AppController.getInstance().getRemoteConfig().fetchAndActivate().isSuccessful()) {
                mwkPerUsd = Integer.parseInt(AppController.getInstance().getRemoteConfigValue("VALUE_USD_MWK_RATE"));
            } else {
                Log.w(TAG, "purchaseTicketPayPal() using benchmark USD rate");
            }

            Log.w(TAG, "converted -> " + Commission.convertToUSD(price, mwkPerUsd));
            // Locale.getDefault() controls the decimal mark of the %.2f USD value, e.g. a comma
            // instead of a dot in some locales.
            String message = String.format(Locale.getDefault(),
                    "Ticket price is USD %.2f exchanged at MWK %d per dollar for amount MWK %d after applicable fees",
                    Commission.convertToUSD(price, mwkPerUsd), mwkPerUsd, price);
            // The intent is built before the dialog so the Proceed handler only has to start it;
            // the price goes in as a double even though it arrives as an int.
            Intent intentPayPal = new Intent(mContext, USSDPayActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("reference", reference);
            bundle.putDouble("price", price);
            bundle.putInt("provider_id", providerId);
            bundle.putString("ticket_type", ticketType);
            bundle.putInt("provider_id", providerId);
            bundle.putString("extras", message);
            bundle.putDouble("price_usd", Commission.convertToUSD(price, mwkPerUsd));
            intentPayPal.putExtra("bundle", bundle);

            String title;
            title = String.format(Locale.getDefault(),
                    "The total cost of %s ticket (Ref: %s) is USD %.2f exchanged at MWK %d per dollar for amount MWK %d\n\nProceed to pay via the PayPal app\n\nNB: Paying with PayPal attracts a processing fee that varies according to amount",
                    ticketType, reference, Commission.convertToUSD(price, mwkPerUsd), mwkPerUsd, price);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getString(R.string.string_message_pay_paypal))
                    .setIcon(R.drawable.ic_paypal)
                    .setMessage(title)
                    .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts USSDPayActivity carrying the bundle built above; Cancel only
                            // closes the dialog.
                            mContext.startActivity(intentPayPal);
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, "payWithPayPal() -> " + e.toString());
        }
    }

    /**
     * Starts the payment either inside the app through USSDPayActivity or through the phone's
     * dialer with the provider's USSD code. The choice comes from the remote config flag; launch
     * failures are logged and nothing is shown to the user.
     */
    private void payWithUSSD(PaymentProvider paymentProvider, String account, int price, String reference) {
        Log.i(TAG, "payWithUSSD()");
        // Defaults to the in-app screen; the flag is flipped only when the config string contains
        // "false" and not "true", so a missing or unexpected value keeps the in-app path.
        boolean isUSSDHover = true;
        try {
            // contains is used rather than equals, so a value such as "true " still counts; "true"
            // is checked first and wins if both words appear.
            if (remoteConfig.getString("KEY_PAY_USSD_WITH_HOVER").contains("true")) {
                isUSSDHover = true;
                Log.i(TAG, "isUSSDHover true");
            } else if (remoteConfig.getString("KEY_PAY_USSD_WITH_HOVER").contains("false")) {
                isUSSDHover = false;
                Log.i(TAG, "isUSSDHover false");
            }
        } catch (Exception e) {
            Log.e(TAG, "payWithUSSD() config -> " + e.toString());
        }

        try {
            if (isUSSDHover) {
                //Phwando app to handle USSD code call transaction
                Bundle bundle = new Bundle();
                // USSDPayActivity reads these keys from the "bundle" extra; the price is passed as
                // a string here, unlike the double used in purchaseTicketPayPal.
                bundle.putString("reference", reference);
                bundle.putString("price", String.valueOf(price));
                bundle.putString("account", account);
                bundle.putString("ussd_id", paymentProvider.getUssdId());
                bundle.putInt("provider_id", paymentProvider.getProviderId());
                bundle.putString("hex_code", paymentProvider.getHexCode());
                Log.w(TAG, "truncated price -> " + String.valueOf(price));
                Log.w(TAG, "ussd uid -> " + paymentProvider.getUssdId());
                Intent intentUSSD = new Intent(mContext, USSDPayActivity.class);
                intentUSSD.putExtra("bundle", bundle);
                mContext.startActivity(intentUSSD);
            } else {
                //phone handles USSD code call transaction
                String key = paymentProvider.getUssdCode();
                Log.i(TAG, "USSD Code -> " + key);
                // The code is wrapped as "*" + code + "%23"; Uri.parse keeps "%23" encoded, and
                // the dialer decodes it to "#", so a code "211" dials "*211#". ACTION_CALL needs
                // the CALL_PHONE permission, and without it a SecurityException is thrown and
                // caught below.
                Intent intentProvider = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:*" + key + "%23"));
                mContext.startActivity(intentProvider);
            }
        } catch (SecurityException e) {
            // Each catch only logs, so a blocked or failed launch leaves the user on the
            // dialog-free screen with no message.
            Log.e(TAG, "payWithUSSD() SECURITY -> " + e.toString());
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "payWithUSSD() Activity -> " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "payWithUSSD() -> " + e.toString());
        }
    }

    private void payWithPayPal(int providerId, String reference){
        Log.i(TAG, "payWithPayPal()");
    }


    /**
     * Linear search of providersList by id, returning the first match; when no provider has the
     * id, a new empty PaymentProvider is returned, so callers never receive null.
     */
    private PaymentProvider getProvider(int providerId) {
        //fetch the payment provider with the given id
        PaymentProvider paymentProvider = new PaymentProvider();
        for(int i = 0; i < providersList.size(); i++) {
            if(providersList.get(i).getProviderId() == providerId) {
                paymentProvider = providersList.get(i);
                break;
            }
        }

        return paymentProvider;
    }

    /**
     * Second step of the paid path: posts the provider id to the commission endpoint and hands a
     * non-empty reply to parseCommission. Empty replies, exceptions and network errors turn
     * progress off, dismiss the fragment and show the commission-failed message.
     */
    private void getCommission(int providerId) {
        Log.i(TAG, "getCommission()");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_GET_COMMISSION").equals("") ?
                        "https://api.tickets.example/get_ticket_commission.php" : AppController.getInstance().getURL("URL_GET_COMMISSION"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Exceptions thrown by parseCommission itself are caught inside it, so
                        // this catch mainly covers the failure branch's own calls.
                        try {
                            //parse the response into a json array
                            if(response.length() > 0) {
                                parseCommission(response);
                            } else {
                                ReserveTicketFragment.isProgressLoading(false);
                                EventsAdapter.reserveTicketFragment.dismiss();
                                showErrorSnackBar(mContext.getString(R.string.string_ticket_commission_failed));
                            }
                        } catch (Exception e) {
                            ReserveTicketFragment.isProgressLoading(false);
                            EventsAdapter.reserveTicketFragment.dismiss();
                            showErrorSnackBar(mContext.getString(R.string.string_ticket_commission_failed));
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "getCommission().onErrorResponse() volley -> " + error.toString());
                ReserveTicketFragment.isProgressLoading(false);
                EventsAdapter.reserveTicketFragment.dismiss();
                showErrorSnackBar(mContext.getString(R.string.string_time_out));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting params to commission url
                Map<String, String> params = new HashMap<String, String>();
                // Only the provider id is sent; the price band is chosen on the device from the
                // returned rows.
                params.put("provider_id", String.valueOf(providerId));

                return params;
            }

        };

        strReq.setShouldCache(false);
        int socketTimeout = AppConstants.VALUE_VOLLEY_TIME_OUT;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER);
        strReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Reads an array of commission rows, each with string fields for commission, ids and price
     * bounds, and picks rows whose isCommission check passes for the selected ticket price. Each
     * matching row dispatches on that row's provider id: 2, 3, 4 and 7 open payment dialogs, 5
     * requests QR details, and any other id reports the provider as not implemented.
     */
    private void parseCommission(String response) {
        Log.i(TAG, "parseCommission()");
        // One shared object is overwritten for each matching row, so when several rows match, each
        // of them triggers its own dispatch in array order.
        Commission commission = new Commission();
        try {
            JSONArray commissionArray = new JSONArray(response);

            if(commissionArray.length() > 0) {

                for(int i = 0; i < commissionArray.length(); i++) {

                    // Each element must be a JSON object; any other element makes the cast throw,
                    // which ends the loop and shows the commission-failed message.
                    JSONObject object = (JSONObject) commissionArray.get(i);
                    Commission commissionModel = new Commission();
                    commissionModel.setCommission(Double.parseDouble(object.getString("commission")));
                    commissionModel.setCommissionId(Integer.parseInt(object.getString("commission_id")));
                    commissionModel.setProviderId(Integer.parseInt(object.getString("provider_id")));
                    commissionModel.setLowerBound(Integer.parseInt(object.getString("lower_bound")));
                    commissionModel.setUpperBound(Integer.parseInt(object.getString("upper_bound")));

                    // Fields are parsed from strings with parseDouble and parseInt, so a row whose
                    // number is held as text such as "2" still works, while non-numeric text
                    // throws NumberFormatException.
                    if(commissionModel.isCommission(ReserveTicketFragment.ticketCount.getTicketPrice())) {
                        commission.setCommission(Double.parseDouble(object.getString("commission")));
                        commission.setCommissionId(Integer.parseInt(object.getString("commission_id")));
                        commission.setProviderId(Integer.parseInt(object.getString("provider_id")));
                        commission.setLowerBound(Integer.parseInt(object.getString("lower_bound")));
                        commission.setUpperBound(Integer.parseInt(object.getString("upper_bound")));
                        // Dispatch uses the provider id from the server row, not the id that was
                        // clicked; calculateCommission turns the ticket price into the final int
                        // amount passed on, read together with the reference field set during
                        // reservation.
                        switch (commission.getProviderId()) {
                            case 2:
                                purchaseTicketAirtel(reference, commission.calculateCommission(ReserveTicketFragment.ticketCount.getTicketPrice()), 2);
                                break;
                            case 3:
                                purchaseTicketTNM(reference, commission.calculateCommission(ReserveTicketFragment.ticketCount.getTicketPrice()), 3);
                                break;
                            case 4:
                                purchaseTicketMo626(reference, commission.calculateCommission(ReserveTicketFragment.ticketCount.getTicketPrice()), 4);
                                break;
                            case 7:
                                purchaseTicketFDH(reference, commission.calculateCommission(ReserveTicketFragment.ticketCount.getTicketPrice()), 7);
                                break;
                            case 5:
                                purchaseTicketPhwandoCash(reference, commission.calculateCommission(ReserveTicketFragment.ticketCount.getTicketPrice()));
                                break;
                            default:
                                // Any other provider id reaches here; the finally block below
                                // repeats the progress and dismiss calls afterwards.
                                ReserveTicketFragment.isProgressLoading(false);
                                EventsAdapter.reserveTicketFragment.dismiss();
                                showErrorSnackBar(mContext.getString(R.string.string_provider_not_implemented));
                                break;
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "parseCommission() JSON -> " + e.toString());
            showErrorSnackBar(mContext.getString(R.string.string_ticket_commission_failed));
        } catch (Exception e) {
            Log.e(TAG, "parseCommission() " + e.toString());
            showErrorSnackBar(mContext.getString(R.string.string_ticket_commission_failed));
        } finally {
            // Runs on every outcome, including after a dialog has been opened, so the progress is
            // always hidden and the reservation fragment dismissed; if no row matches, this is the
            // only visible effect.
            ReserveTicketFragment.isProgressLoading(false);
            EventsAdapter.reserveTicketFragment.dismiss();
        }
    }

    /**
     * Posts the reservation reference to the QR-details endpoint and opens QRViewActivity with the
     * raw reply; the price argument is accepted but not placed in the request.
     */
    private void purchaseTicketPhwandoCash(String reference, int finalPrice) {
        Log.i(TAG, "purchaseTicketPhwandoCash()");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_GET_TICKET_QR_DETAILS").equals("")?
                        "https://api.tickets.example/get_ticket_qr_details.php" : AppController.getInstance().getURL("URL_GET_TICKET_QR_DETAILS"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Any non-empty body is passed on unparsed; QRViewActivity receives it
                        // under "response" inside the "bundle" extra.
                        if(!response.equals("")) {
                            Log.i(TAG, "purchaseTicketPhwandoCash() response -> " + response);
                            //open the QR view with the ticket details
                            Bundle bundle = new Bundle();
                            bundle.putString("response", response);
                            Intent intentQR = new Intent(mContext, QRViewActivity.class);
                            intentQR.putExtra("bundle", bundle);
                            mContext.startActivity(intentQR);
                        } else {
                            Log.e(TAG, "purchaseTicketPhwandoCash() empty volley response");
                            showErrorSnackBar(mContext.getString(R.string.string_volley_error));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "purchaseTicketPhwandoCash() volley -> " + error.toString());
                showErrorSnackBar(mContext.getString(R.string.string_volley_error));
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The reference parameter comes from the caller, which passes the field value
                // stored during reservation.
                params.put("reference", reference);
                return params;
            }
        };

        // Same timeout, retry count and multiplier as the other requests, with caching off.
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq);
    }

}
