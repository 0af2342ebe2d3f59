/*
 * Lists the payment providers as tappable rows and runs a chosen provider's payment flow for the
 * ticket being bought. A tap on a row or its button carries the provider id as the view id into
 * onClick, which posts that id to the commission endpoint with Volley. parseCommission picks the
 * commission entries whose bounds fit the ticket price and sends the charged amount to one
 * per-provider method. Those methods open a confirmation dialog, copy the reference and account to
 * the clipboard, then hand off to payWithUSSD, which opens the Hover screen or dials the code. The
 * progress state and the pay sheet live in static fields of PayTicketFragment and TicketsActivity,
 * so those must be set before a row is tapped.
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

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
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
import com.belvodor.phwando.model.ticket.ticket.TicketEvent;
import com.belvodor.phwando.ui.activities.QRViewActivity;
import com.belvodor.phwando.ui.activities.TicketsActivity;
import com.belvodor.phwando.ui.activities.payment.USSDPayActivity;
import com.belvodor.phwando.ui.fragments.PayTicketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The adapter is the click listener for every row, and rows tell it apart only by the view id that
 * onBindViewHolder sets to the provider id.
 */
public class PayPaymentProviderAdapter extends RecyclerView.Adapter<PayPaymentProviderAdapter.MyViewHolder> implements View.OnClickListener {

    /**
     * Cast to Activity by both snackbar helpers and used to start activities and build dialogs, so
     * it should be an Activity; any other Context makes the snackbar cast throw, and that is
     * caught and only logged.
     */
    private Context mContext;
    /**
     * Shared with getProvider, which searches this same list by provider id when a payment flow
     * reaches the USSD step.
     */
    private ArrayList<PaymentProvider> providerArrayList;
    /**
     * Its reference labels each mobile-money payment, and payWithPhwandoCash turns the whole
     * ticket into the QR payload.
     */
    private TicketEvent myTicket;

    private static String TAG = PayPaymentProviderAdapter.class.getSimpleName();

    private static int PAYPAL_REQUEST = 1963;
    /**
     * Read only by payWithUSSD to choose between the Hover screen and plain dialing.
     */
    private FirebaseRemoteConfig remoteConfig;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private Button btnProceed;
        private NetworkImageView imgProviderLogo;
        private LinearLayout llView;
        /** The row layout's button text colours, put back when a recycled row is bound. */
        private ColorStateList textColors;

        public MyViewHolder(View view) {
            super(view);
            btnProceed = view.findViewById(R.id.btnProceed);
            // Taken as soon as the row is inflated, before any bind has recoloured the button, so
            // it keeps the layout's own colours.
            textColors = btnProceed.getTextColors();
            imgProviderLogo = view.findViewById(R.id.img_provider_logo);
            llView = view.findViewById(R.id.ll_layout);
        }
    }

    public PayPaymentProviderAdapter(Context mContext, ArrayList<PaymentProvider> providerArrayList, TicketEvent myTicket) {

        this.mContext = mContext;
        this.providerArrayList = providerArrayList;
        this.myTicket = myTicket;

        // Hover is set up again each time an adapter is built, with the app name and launcher icon
        // as its branding, so it is ready before any USSD hand-off.
        Hover.initialize(mContext);
        Hover.setBranding(mContext.getString(R.string.app_name), R.mipmap.ic_launcher, mContext);

        Log.i(TAG, "hover init");

        // Taken from the shared AppController, so this adapter reads the same remote values as the
        // rest of the app.
        remoteConfig = AppController.getInstance().getRemoteConfig();

    }

    @Override
    public PayPaymentProviderAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_payment_provider, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        try {

            // Reads the holder's current position rather than the position argument; if the holder
            // is not yet laid out the lookup throws and the catch below skips the bind.
            PaymentProvider provider = providerArrayList.get(holder.getAdapterPosition());

            holder.btnProceed.setText(String.format("Proceed with %s", provider.getProvider()));
            // a recycled row may come from a white-texted or disabled provider
            holder.btnProceed.setTextColor(holder.textColors);
            holder.btnProceed.setEnabled(true);
            holder.btnProceed.setAlpha(1f);
            holder.imgProviderLogo.setAlpha(1f);
            // Color.parseColor throws on a malformed hex code; the catch then leaves the rest of
            // this row unbound, including the click ids.
            holder.btnProceed.setBackgroundColor(Color.parseColor(provider.getHexCode()));

            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            // Starts the fetch with the launcher icon as placeholder and error image, then the
            // NetworkImageView is given the same URL and loader.
            imageLoader.get(provider.getImgURL(), ImageLoader.getImageListener(holder.imgProviderLogo, R.mipmap.ic_launcher, R.mipmap.ic_launcher));

            // get network image
            holder.imgProviderLogo.setImageUrl(provider.getImgURL(), imageLoader);
            holder.imgProviderLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Both the button and the whole row route to onClick, and each gets the provider id as
            // its view id so onClick can branch on v.getId().
            holder.btnProceed.setOnClickListener(this);
            holder.btnProceed.setId(provider.getProviderId());
            holder.llView.setOnClickListener(this);
            holder.llView.setId(provider.getProviderId());

            // Provider id 1 gets a disabled, half-transparent button and logo, but the row layout
            // keeps its listener, so tapping the row still reaches onClick and its not-implemented
            // branch.
            if (provider.getProviderId() == 1 ) {

                holder.btnProceed.setTextColor(Color.WHITE);

                holder.btnProceed.setEnabled(false);
                holder.btnProceed.setAlpha(.5f);
                holder.imgProviderLogo.setAlpha(.5f);

            }

            // These ids get white text over their brand colour; all others keep the colours
            // restored from textColors above.
            if (provider.getProviderId() == 1 || provider.getProviderId() == 4 || provider.getProviderId() == 7 || provider.getProviderId() == 5 || provider.getProviderId() == 6) {
                holder.btnProceed.setTextColor(Color.WHITE);
            }

        } catch (Exception e) {
            // Any bind failure is only logged, so a bad provider shows a partly filled row instead
            // of crashing the list.
            Log.e(TAG, "onBindViewHolder() -> " + e.toString());
        }

    }

    @Override
    public int getItemCount() {
        // The list is used as given and never copied, so changes made by its owner appear only
        // after the owner notifies the adapter.
        return providerArrayList.size();
    }

    private void showSnackBar(String message) {

        Log.i(TAG, "showSnackBar()");

        try {
            // android.R.id.content is the activity's root content view, so the snackbar attaches
            // to whatever screen mContext is.
            Snackbar.make(((Activity) mContext).findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "showSnackBar() -> " + e.toString());
        }

    }

    private void showErrorSnackBar(String message) {

        try {

            // Same as showSnackBar but with the message text turned red, found through the
            // Material snackbar_text view id.
            Snackbar snackbarError = Snackbar.make(((Activity) mContext).findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            //noinspection deprecation
            View sbView = snackbarError.getView();
            //noinspection deprecation
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snackbarError.show();

        } catch (Exception e) {
            Log.e(TAG, "showErrorSnackBar() -> " + e.toString());
        }

    }

    @Override
    public void onClick(View v) {

        Log.i(TAG, "Button ID " + v.getId());

        // Progress is turned on before the branch so a tap always shows loading; every path that
        // does not reach the network turns it off again.
        PayTicketFragment.isProgressLoading(true);

        switch (v.getId()) {

            // Ids 2 through 7 go to the server for a commission; id 6 passes here but has no case
            // in parseCommission and ends at its not-implemented default.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:

                getCommission(v.getId());

                break;

            default:

                // Id 1 and any unknown id end here: progress off, the pay sheet closed, and a
                // plain snackbar instead of the red one.
                PayTicketFragment.isProgressLoading(false);

                TicketsActivity.payTicketFragment.dismiss();

                showSnackBar(mContext.getString(R.string.string_provider_not_implemented));

                break;

        }

    }

    private void getCommission(final int providerId) {

        // The endpoint comes from AppController and falls back to the built-in URL when that value
        // is empty, so the request always has a target.
        StringRequest postRequest = new StringRequest(Request.Method.POST, AppController.getInstance().getURL("URL_GET_COMMISSION").equals("") ? "https://apps.example/get_ticket_commission.php" : AppController.getInstance().getURL("URL_GET_COMMISSION"),

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            // Volley delivers this callback on the main thread, so the dialogs and
                            // snackbars opened downstream can touch views directly.
                            if (!response.equals("")) {
                                parseCommission(response);
                            } else {
                                // An empty body counts as a failed lookup: progress stops and the
                                // red failure snackbar shows.
                                PayTicketFragment.isProgressLoading(false);
                                showErrorSnackBar(mContext.getString(R.string.string_ticket_commission_failed));
                            }

                        } catch (Exception e) {
                            // Anything thrown by parseCommission outside its own catches lands
                            // here and gives the same failure message.
                            PayTicketFragment.isProgressLoading(false);
                            showErrorSnackBar(mContext.getString(R.string.string_ticket_commission_failed));
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.e(TAG, "getCommission().onErrorResponse() volley -> " + error.toString());
                        PayTicketFragment.isProgressLoading(false);

                        // Errors whose text names a JSONException get the commission-failed
                        // message; every other Volley error, such as a timeout or no connection,
                        // is reported as a timeout.
                        if (error.toString().contains("JSONException")) {
                            showErrorSnackBar(mContext.getString(R.string.string_ticket_commission_failed));
                        } else {
                            showErrorSnackBar(mContext.getString(R.string.string_time_out));
                        }

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                // The provider id is the only form field, so the server answers with that
                // provider's commission rows.
                params.put("provider_id", String.valueOf(providerId));

                return params;
            }
        };

        // disable caching
        postRequest.setShouldCache(false);

        // time out settings
        postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT, AppConstants.VALUE_VOLLEY_RETRIES, AppConstants.VALUE_VOLLEY_MULTIPLIER));

        //Adding request to the queue
        AppController.getInstance().addToRequestQueue(postRequest);

    }

    private void parseCommission(String response) {

        Commission commission = new Commission();


        try {

            // The body must be a JSON array of commission objects; anything else throws
            // JSONException and ends in the red failure snackbar.
            JSONArray jsonArrayResponse = new JSONArray(response);

            if (jsonArrayResponse.length() > 0) {

                // Every entry is checked and the loop does not stop at a match, so each entry
                // whose range fits the price starts its own payment flow.
                for (int i = 0; i < jsonArrayResponse.length(); i++) {

                    JSONObject jsonCurrentCommission = (JSONObject) jsonArrayResponse.get(i);

                    Commission currentCommission = new Commission();

                    // This temporary object exists only to ask isCommission whether the ticket
                    // price falls in this entry's bounds.
                    currentCommission.setCommission(jsonCurrentCommission.getDouble("commission"));
                    currentCommission.setCommissionId(jsonCurrentCommission.getInt("commission_id"));
                    currentCommission.setProviderId(jsonCurrentCommission.getInt("provider_id"));
                    currentCommission.setLowerBound(jsonCurrentCommission.getInt("lower_bound"));
                    currentCommission.setUpperBound(jsonCurrentCommission.getInt("upper_bound"));

                    // The price comes from the static PayTicketFragment.ticket, not from myTicket,
                    // so that field must be set before the response arrives.
                    if (currentCommission.isCommission(PayTicketFragment.ticket.getPrice())) {

                        // The matched entry is read a second time as strings and parsed, so a
                        // field sent in a form that getString cannot turn into a number throws
                        // here and is caught below.
                        commission.setCommission(Double.parseDouble(jsonCurrentCommission.getString("commission")));
                        commission.setCommissionId(Integer.parseInt(jsonCurrentCommission.getString("commission_id")));
                        commission.setProviderId(Integer.parseInt(jsonCurrentCommission.getString("provider_id")));
                        commission.setLowerBound(Integer.parseInt(jsonCurrentCommission.getString("lower_bound")));
                        commission.setUpperBound(Integer.parseInt(jsonCurrentCommission.getString("upper_bound")));

                        // proceed with purchase
                        switch (commission.getProviderId()) {

                            // Each case passes calculateCommission's result as the amount to
                            // charge; with the price and this entry's commission, that int is what
                            // the dialog shows and the USSD step receives.
                            case 2:
                                payWithAirtelMoney(myTicket.getReference(), commission.calculateCommission(PayTicketFragment.ticket.getPrice()), commission.getProviderId());
                                break;

                            case 3:
                                payWithTNMMpamba(myTicket.getReference(), commission.calculateCommission(PayTicketFragment.ticket.getPrice()), commission.getProviderId());
                                break;

                            case 4:
                                payWithMo626(myTicket.getReference(), commission.calculateCommission(PayTicketFragment.ticket.getPrice()), commission.getProviderId());
                                break;

                            case 5:
                                payWithPhwandoCash(myTicket, commission.calculateCommission(PayTicketFragment.ticket.getPrice()), commission.getProviderId());
                                break;

                            case 7:
                                payWithFDHMobile(myTicket.getReference(), commission.calculateCommission(PayTicketFragment.ticket.getPrice()), commission.getProviderId());
                                break;

                            default:

                                // Provider 6, and any id the server returns without a case here,
                                // ends with progress off, the sheet closed and a red
                                // not-implemented message.
                                PayTicketFragment.isProgressLoading(false);

                                TicketsActivity.payTicketFragment.dismiss();

                                showErrorSnackBar(mContext.getString(R.string.string_provider_not_implemented));
                                break;
                        }

                    }

                }
            }

        } catch (JSONException e) {
            // A malformed body is logged and reported; the finally block below still closes the
            // sheet.
            Log.e(TAG, "parseCommission() JSON -> " + e.toString());
            showErrorSnackBar(mContext.getString(R.string.string_ticket_commission_failed));
        } catch (Exception e) {
            Log.e(TAG, "parseCommission() " + e.toString());
            showErrorSnackBar(mContext.getString(R.string.string_ticket_commission_failed));
        } finally {

            // Runs on success as well as on failure, so the pay sheet closes even while a provider
            // dialog is opening on top of it; the null check skips this when the sheet was never
            // created.
            if (TicketsActivity.payTicketFragment != null) {
                PayTicketFragment.isProgressLoading(false);
                TicketsActivity.payTicketFragment.dismiss();
            }
        }

    }

    /**
     * Shows the ticket as a QR code instead of charging anything; the price and provider id are
     * accepted but not read.
     */
    private void payWithPhwandoCash(TicketEvent myTicket, int price, int provider_id) {

        Log.i(TAG, "payWithPhwandoCash()");

        try {

            JSONArray ticketArray = new JSONArray();

            // The ticket object is wrapped in a one-element array because QRViewActivity receives
            // it in the same "response" shape as a server reply.
            JSONObject ticketObject = myTicket.generateTicketObject();

            ticketArray.put(ticketObject);

            Bundle bundleTicket = new Bundle();
            bundleTicket.putString("response", ticketArray.toString());

            Intent intent = new Intent(mContext, QRViewActivity.class);
            intent.putExtra("bundle", bundleTicket);
            mContext.startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "showUserTicket() qr -> " + e.toString());
            showErrorSnackBar(mContext.getString(R.string.string_qr_code_no_generate));
        }

    }

    /**
     * Asks for confirmation, copies the reference and account, then goes to the USSD step for this
     * provider.
     */
    private void payWithMo626(final String reference, final int finalPrice, final int provider_id) {

        Log.i(TAG, "payWithMo626()");

        Log.w(TAG, "reference: " + reference);
        Log.w(TAG, "final price: " + finalPrice);

        // The account number comes from remote config, with the built-in constant used when the
        // remote value is empty.
        final String ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_NBM_ACCOUNT).equals("") ? AppConstants.KEY_PROVIDER_NBM_ACCOUNT : AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_NBM_ACCOUNT);
        Log.i(TAG, "Mo626 Account -> " +  ACCOUNT);

        // The amount is formatted with String.valueOf, so it shows as a whole number, e.g. MK
        // 1500.
        String message_confirm_mo = String.format(Locale.getDefault(), "The total cost of %s ticket (Ref: %s) is MK %s.\nProceed to Mo626 and \"Send Money Within NBM\" to %s \n\nAccount Number and reference copied to clipboard\n\nNB: Full amount must be paid to redeem the ticket\nYour PIN may be requested in order to complete this transaction", PayTicketFragment.ticket.getTicketType(), reference, String.valueOf(finalPrice), ACCOUNT);

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.string_message_pay_mo_626))
                .setIcon(R.drawable.ic_nbm)
                .setMessage(message_confirm_mo)
                .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // The clip text reads, for reference R1 and account 555, "Reference  R1 ;
                        // Account  555", with two spaces after each label.
                        ClipData clip = ClipData.newPlainText(mContext.getString(R.string.string_ticket_reference_number), "Reference " + " " + reference + " ; Account " + " " + ACCOUNT);
                        clipboard.setPrimaryClip(clip);

                        // getProvider finds this provider's USSD data in the list; Cancel skips
                        // this step and nothing is paid.
                        payWithUSSD(getProvider(provider_id), ACCOUNT, finalPrice, reference);

                    }
                })
                .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();

    }

    /**
     * Works like payWithMo626, with its own remote account key, title, icon and message.
     */
    private void payWithFDHMobile(final String reference, final int finalPrice, final int provider_id) {

        Log.i(TAG, "payWithFDHMobile()");

        Log.w(TAG, "reference: " + reference);
        Log.w(TAG, "final price: " + finalPrice);

        // Same remote-value-then-constant fallback as the other providers, using this provider's
        // keys.
        final String ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_FDH_ACCOUNT).equals("") ? AppConstants.KEY_PROVIDER_FDH_ACCOUNT : AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_FDH_ACCOUNT);
        Log.i(TAG, "FDH Account -> " +  ACCOUNT);

        String message_confirm_fdh = String.format(Locale.getDefault(), "The total cost of %s ticket (Ref: %s) is MK %s.\n\nProceed to FDH Mobile Banking and \"Transfers\" to %s \n\nReference and Account Number copied to clipboard\n\nNB: Full amount must be paid to redeem the ticket\nYour PIN may be requested in order to complete this transaction", PayTicketFragment.ticket.getTicketType(), reference, String.valueOf(finalPrice), ACCOUNT);

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.string_message_pay_fdh))
                .setIcon(R.drawable.ic_fdh)
                .setMessage(message_confirm_fdh)
                .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(mContext.getString(R.string.string_ticket_reference_number), "Reference " + " " + reference + " ; Account " + " " + ACCOUNT);
                        clipboard.setPrimaryClip(clip);

                        payWithUSSD(getProvider(provider_id), ACCOUNT, finalPrice, reference);

                    }
                })
                .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();

    }

    // this method is hidden from user-view
    @Deprecated
    private void payWithPayPal(final String reference, final int price, final int provider_id, final String ticketType) {

        // Nothing in parseCommission's switch calls this method.
        Log.i(TAG, "payWithPayPal()");

        // Starts at 720 and is replaced by the remote rate only when the fetch task reports
        // success at the moment it is checked.
        int converted_value_mwk = 720;

        try {

            if (AppController.getInstance().getRemoteConfig().fetchAndActivate().isSuccessful()) {
                // A remote value that is not a whole number throws NumberFormatException, which
                // the outer catch logs, so no dialog appears.
                converted_value_mwk = Integer.parseInt(AppController.getInstance().getRemoteConfigValue("VALUE_USD_MWK_RATE"));
            } else {
                Log.w(TAG, "payWithPayPal() using benchmark USD rate");
            }

            Log.w(TAG, "converted -> " + Commission.convertToUSD(price, converted_value_mwk));

            // The USD figure comes from Commission.convertToUSD with the charged amount and the
            // rate; the MWK amount is formatted with %d, so it stays a whole number.
            String message_confirm_paypal = String.format(Locale.getDefault(), "Ticket price is USD %.2f exchanged at MWK %d per dollar for amount MWK %d after applicable fees", Commission.convertToUSD(price, converted_value_mwk), converted_value_mwk, price);

            final Intent intentPayPal = new Intent(mContext, USSDPayActivity.class);
            Bundle extras = new Bundle();
            extras.putString("reference", reference);
            extras.putDouble("price", price);
            extras.putInt("provider_id", provider_id);
            extras.putString("ticket_type", ticketType);
            // Everything USSDPayActivity needs rides in one "bundle" extra, with the USD amount
            // stored next to the local price.
            extras.putInt("provider_id", provider_id);

            extras.putString("extras", message_confirm_paypal);
            extras.putDouble("price_usd", Commission.convertToUSD(price, converted_value_mwk));

            intentPayPal.putExtra("bundle", extras);

            String message_confirm_paypal_message = String.format(Locale.getDefault(), "The total cost of %s ticket (Ref: %s) is USD %.2f exchanged at MWK %d per dollar for amount MWK %d\n\nProceed to pay via the PayPal app\n\nNB: Paying with PayPal attracts a processing fee that varies according to amount", ticketType, reference, Commission.convertToUSD(price, converted_value_mwk), converted_value_mwk, price);

            new AlertDialog.Builder(mContext)
                    .setTitle(mContext.getString(R.string.string_message_pay_paypal))
                    .setIcon(R.drawable.ic_paypal)
                    .setMessage(message_confirm_paypal_message)
                    .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Proceed opens the pay screen; the dialog itself is not dismissed
                            // here.
                            mContext.startActivity(intentPayPal);
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();

        } catch (Exception e) {
            Log.e(TAG, "payWithPayPal() -> " + e.toString());
        }

    }

    /**
     * Same confirm, copy and USSD sequence as the other mobile-money methods, using this
     * provider's remote account key.
     */
    private void payWithTNMMpamba(final String reference, final int finalPrice, final int provider_id) {

        Log.i(TAG, "purchaseTicketTNM()");

        Log.w(TAG, "reference: " + reference);
        Log.w(TAG, "final price: " + finalPrice);

        // Falls back to the built-in account constant when the remote value is empty.
        final String ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_TNM_ACCOUNT).equals("") ? AppConstants.KEY_PROVIDER_TNM_ACCOUNT : AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_TNM_ACCOUNT);
        Log.i(TAG, "TNM Account -> " +  ACCOUNT);


        String message_confirm_tnm = String.format(Locale.getDefault(), "The total cost of %s ticket (Ref: %s) is MK %s.\nProceed to TNM Mpamba and \"Send Money to Wallet\" %s \n\nWallet Number copied to clipboard\n\nNB: Full amount must be paid to redeem the ticket\nYour PIN may be requested in order to complete this transaction", PayTicketFragment.ticket.getTicketType(), reference, String.valueOf(finalPrice), ACCOUNT);

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.string_message_pay_tnm))
                .setIcon(R.drawable.ic_tnm_mpamba)
                .setMessage(message_confirm_tnm)
                .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(mContext.getString(R.string.string_ticket_reference_number), "Reference " + " " + reference + " ; Account " + " " + ACCOUNT);
                        clipboard.setPrimaryClip(clip);

                        // PROCEED TO USSD
                        payWithUSSD(getProvider(provider_id), ACCOUNT, finalPrice, reference);
                    }
                })
                .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();


    }

    /**
     * Same flow as the other mobile-money methods; on Proceed it copies to the clipboard and goes
     * straight to payWithUSSD.
     */
    private void payWithAirtelMoney(final String reference, final int finalPrice, final int provider_id) {

        Log.i(TAG, "payWithAirtelMoney()");

        Log.w(TAG, "reference: " + reference);
        Log.w(TAG, "final price: " + finalPrice);

        // The remote account value, or the built-in constant when that value is empty, is both
        // shown in the message and copied.
        final String ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_AIRTEL_ACCOUNT).equals("") ? AppConstants.KEY_PROVIDER_AIRTEL_ACCOUNT : AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_AIRTEL_ACCOUNT);
        Log.i(TAG, "Airtel Account -> " +  ACCOUNT);

        String message_confirm_airtel = String.format(Locale.getDefault(), "The total cost of %s ticket (Ref: %s) is MK %s  \n\nProceed to Airtel Money and \"Send Money to Phone Number\" %s.\n\nReference and phone number has been copied to clipboard.\n\nNB: Full amount must be paid to redeem the ticket\nYour PIN may be requested in order to complete this transaction", PayTicketFragment.ticket.getTicketType(), reference, String.valueOf(finalPrice), ACCOUNT);

        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.string_message_pay_airtel))
                .setIcon(R.drawable.ic_airtel_money)
                .setMessage(message_confirm_airtel)
                .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(mContext.getString(R.string.string_ticket_reference_number), "Reference " + " " + reference + " ; Account " + " " + ACCOUNT);
                        clipboard.setPrimaryClip(clip);

                        // The account and amount shown in the dialog are the ones handed to the
                        // USSD step.
                        payWithUSSD(getProvider(provider_id), ACCOUNT, finalPrice, reference);

                    }
                })
                .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();


    }

    // pays through the Hover USSD screen, or dials the provider's USSD code directly
    private void payWithUSSD(final PaymentProvider paymentProvider, final String account, final int price, String reference) {

        // Hover stays the default: only a remote value containing "false" and not "true" switches
        // to plain dialing, and a config read that throws leaves it on.
        boolean isUSSDHover = true;

        Log.i(TAG, "payWithUSSD()");

        // hover option from remote config, Hover is used unless it is set to false
        try {
            // The test is a substring test, so "true" is checked first and wins if a value somehow
            // contains both words.
            if (remoteConfig.getString("KEY_PAY_USSD_WITH_HOVER").contains("true")) {
                isUSSDHover = true;
                Log.i(TAG, "isUSSDHover true");
            } else if (remoteConfig.getString("KEY_PAY_USSD_WITH_HOVER").contains("false")) {
                isUSSDHover = false;
                Log.i(TAG, "isUSSDHover false");
            }
        } catch (Exception e) {
            Log.e(TAG, "payWithUSSD() config -> " + e.toString());
        } finally {

            // Sits in finally so a payment launch is attempted even when the config read fails.
            try {

                if (isUSSDHover) {

                    // USSDPayActivity gets the price as a string, plus the provider's USSD id and
                    // colour, all inside one "bundle" extra.
                    Bundle bundle = new Bundle();
                    bundle.putString("reference", reference);
                    bundle.putString("price", String.valueOf(price));
                    bundle.putString("account", account);
                    bundle.putString("ussd_id", paymentProvider.getUssdId());
                    bundle.putInt("provider_id", paymentProvider.getProviderId());
                    bundle.putString("hex_code", paymentProvider.getHexCode());

                    Log.w(TAG, "truncated price -> " + String.valueOf(price));
                    Log.w(TAG, "ussd uid -> " + paymentProvider.getUssdId());

                    // direct user to HoverActivity
                    Intent intent = new Intent(mContext, USSDPayActivity.class);
                    intent.putExtra("bundle", bundle);
                    mContext.startActivity(intent);

                } else {
                    // using normal dialing
                    String code = paymentProvider.getUssdCode();
                    Log.i(TAG, "USSD Code -> " + code);
                    // The code is wrapped as "*" + code + "%23", where %23 is the URL-encoded '#',
                    // so code 123 dials *123#; ACTION_CALL needs the call permission, and without
                    // it the SecurityException below is logged.
                    mContext.startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:*" + code + "%23")));
                }

            } catch (SecurityException s) {
                // Every launch failure is only logged, so the user sees no message if neither
                // Hover nor dialing starts.
                Log.e(TAG, "Could not dial USSD code: " + s.toString());
            } catch (ActivityNotFoundException s) {
                Log.e(TAG, "Could not dial USSD code: " + s.toString());
            } catch (Exception s) {
                Log.e(TAG, "Could not dial USSD code: " + s.toString());
            }


        }

    }

    /**
     * Returns the first provider in the list with this id.
     */
    private PaymentProvider getProvider(int providerId) {

        // When no provider matches, a new default PaymentProvider is returned rather than null, so
        // callers go on with its empty fields.
        PaymentProvider paymentProvider = new PaymentProvider();

        for (int i = 0; i < providerArrayList.size(); i++) {
            if (providerArrayList.get(i).getProviderId() == providerId) {
                paymentProvider = providerArrayList.get(i);
                break;
            }
        }

        return paymentProvider;
    }

}
