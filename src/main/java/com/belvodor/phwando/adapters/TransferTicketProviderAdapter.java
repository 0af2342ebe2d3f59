/*
 * Lists payment providers as rows for moving a ticket to another recipient, and sends a tap on a
 * row into that provider's transfer flow. Binding stores each provider's ID as the view ID of its
 * button and row layout, and onClick reads it back to choose a branch. For IDs 2, 3, 4 and 7,
 * transferViaUSSD builds a dialog from the remote fee and account; Proceed copies the reference
 * and account to the clipboard and passes a Bundle to payViaUSSD, which either starts
 * USSDPayActivity or dials a tel: URI. The progress indicator of TransferTicketFragment is
 * switched on at every tap and switched off on cancel, on a missing account or on the
 * unsupported-provider branch.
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

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.snackbar.Snackbar;
import com.gallemex.sdk.api.Hover;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.payment.provider.PaymentProvider;
import com.belvodor.phwando.ui.activities.TicketsActivity;
import com.belvodor.phwando.ui.activities.payment.USSDPayActivity;
import com.belvodor.phwando.ui.fragments.TransferTicketFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The adapter is itself the click listener for every row, so one instance serves all rows and the
 * provider is known only from the clicked view's ID.
 */
public class TransferTicketProviderAdapter extends RecyclerView.Adapter<TransferTicketProviderAdapter.MyViewHolder> implements View.OnClickListener {

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private NetworkImageView imgProviderLogo;
        private Button btnProceed;
        private LinearLayout llView;
        /** The row layout's button text colours, put back when a recycled row is bound. */
        private ColorStateList textColors;

        public MyViewHolder(View view) {
            super(view);
            btnProceed = view.findViewById(R.id.btnProceed);
            // Read before any binding changes the button, so it holds the layout's own colours.
            textColors = btnProceed.getTextColors();
            imgProviderLogo = view.findViewById(R.id.img_provider_logo);
            llView = view.findViewById(R.id.ll_layout);
        }
    }

    /**
     * Holds AppConstants.DEFAULT until transferViaUSSD resolves a provider's account.
     * transferViaUSSD compares it with DEFAULT to choose between the dialog and the "not
     * available" snackbar. The field lives across taps, so it keeps the last resolved account.
     */
    private String ACCOUNT = AppConstants.DEFAULT;
    /**
     * Whole-currency fee printed with %d as "MK 170" by default. It is replaced by the remote
     * config value whenever that value is non-empty.
     */
    private int transferFee = 170;
    private Context mContext;
    private ArrayList<PaymentProvider> providersList;
    /**
     * Used unchanged for the adapter's lifetime in the dialog text, the clipboard text and the
     * USSD bundle.
     */
    private String reference;
    /**
     * Only shown in the dialog message, never sent in the bundle.
     */
    private String recipient;
    private static String TAG = TransferTicketProviderAdapter.class.getSimpleName();

    /**
     * showSnackBar casts the context to Activity, so an Activity must be passed for the snackbar
     * to appear. Otherwise the cast fails and is only logged.
     */
    public TransferTicketProviderAdapter(Context mContext, ArrayList<PaymentProvider> providersList, String reference, String recipient) {
        this.mContext = mContext;
        this.providersList = providersList;
        this.reference = reference;
        this.recipient = recipient;

        //initialize the Hover SDK used for the USSD overlays
        Hover.initialize(mContext);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_payment_provider, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
            try {
                // The provider is looked up by the holder's current adapter position rather than
                // the position argument.
                PaymentProvider paymentProvider = providersList.get(holder.getAdapterPosition());
                String title = String.format("Proceed with %s", paymentProvider.getProvider());

                holder.btnProceed.setText(title);
                // a recycled row may come from a white-texted or disabled provider
                holder.btnProceed.setTextColor(holder.textColors);
                holder.btnProceed.setEnabled(true);
                holder.btnProceed.setAlpha(1f);
                // Color.parseColor accepts "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException otherwise. The catch below then logs it, and the logo,
                // listeners and IDs of that row keep whatever a previous bind left.
                holder.btnProceed.setBackgroundColor(Color.parseColor(paymentProvider.getHexCode()));

                ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                // The listener shows the launcher icon while loading and on error. setImageUrl
                // then binds the same URL to the NetworkImageView.
                imageLoader.get(paymentProvider.getImgURL(), ImageLoader.getImageListener(holder.imgProviderLogo, R.mipmap.ic_launcher, R.mipmap.ic_launcher));
                holder.imgProviderLogo.setImageUrl(paymentProvider.getImgURL(), imageLoader);
                holder.imgProviderLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);

                holder.btnProceed.setOnClickListener(this);
                // The provider ID replaces the view's resource ID, and onClick relies on it.
                // Button and layout get the same ID, so either tap routes identically.
                holder.btnProceed.setId(paymentProvider.getProviderId());
                holder.llView.setOnClickListener(this);
                holder.llView.setId(paymentProvider.getProviderId());

                //white button text for these providers
                if(paymentProvider.getProviderId() == 1
                        || paymentProvider.getProviderId() == 4
                        || paymentProvider.getProviderId() == 7
                        || paymentProvider.getProviderId() == 5
                        || paymentProvider.getProviderId() == 6
                        || paymentProvider.getProviderId() == 8){

                    // Overrides the layout colours restored above. The reset before it is what
                    // keeps other providers from inheriting white text on recycled rows.
                    holder.btnProceed.setTextColor(Color.WHITE);
                }

                //disable providers 1 and 5
                if(paymentProvider.getProviderId() == 1
                        || paymentProvider.getProviderId() == 5){

                    // Only the button is disabled. llView keeps its listener and ID, so a tap on
                    // the row area of provider 1 or 5 still reaches onClick, which sends those IDs
                    // to its default branch.
                    holder.btnProceed.setEnabled(false);
                    holder.btnProceed.setAlpha(.5f);
                }

            } catch (Exception e) {
                // Any failure in binding is logged, and the row stays partly bound.
                Log.e(TAG, "onBindViewHolder() -> " + e.toString());
            }
    }

    @Override
    public int getItemCount() {
        return providersList.size();
    }

    @Override
    public void onClick(View v) {

        // The progress indicator is turned on before routing. The not-implemented branch turns it
        // back off and closes the transfer fragment; a cancelled transfer dialog or a missing
        // account turns it off too.
        TransferTicketFragment.isProgressLoading(true);
        // The ID set in onBindViewHolder, equal to PaymentProvider.getProviderId() of the tapped
        // row.
        int providerId = v.getId();

        // IDs 2, 3, 4, 6 and 7 are forwarded unchanged to transferTicket. Every other ID, such as
        // 1, 5 or 8, falls to default, which undoes the progress state set above.
        switch (providerId) {

            case 2:
                transferTicket(v.getId());
                break;

            case 3:
                transferTicket(v.getId());
                break;

            case 4:
                transferTicket(v.getId());
                break;

            case 7:
                transferTicket(v.getId());
                break;

            case 6:
                transferTicket(v.getId());
                break;

            default:
                TransferTicketFragment.isProgressLoading(false);

                // onClick has no try block, so this expects TicketsActivity.transferTicketFragment
                // to be set when a row is tapped.
                TicketsActivity.transferTicketFragment.dismiss();
                showSnackBar(mContext.getString(R.string.string_provider_not_implemented));
        }

    }

    //show snackbar with message
    private void showSnackBar(String message) {
        Log.i(TAG, "showSnackBar()");

        try{
            // The snackbar is anchored to the Activity's content root. A non-Activity context or a
            // missing view is caught and only logged.
            Snackbar.make(((Activity) mContext).findViewById(android.R.id.content),
                    message, Snackbar.LENGTH_LONG)
                    .show();

        } catch (Exception e){
            Log.e(TAG, "showSnackBar()");
        }
    }

    //transfer ticket
    private void transferTicket(int providerId){
        Log.i(TAG, "transferTicket()");
        try{

            // IDs 2, 3, 4 and 7 take the USSD dialog path. ID 6 goes to a method that only logs.
            switch (providerId) {

                case 2:
                    transferViaUSSD(2);
                    break;

                case 3:
                    transferViaUSSD(3);
                    break;

                case 4:
                    transferViaUSSD(4);
                    break;

                case 7:
                    transferViaUSSD(7);
                    break;

                case 6:
                    transferViaPayPal();
                    break;

                default:
                    TransferTicketFragment.isProgressLoading(false);

                    TicketsActivity.transferTicketFragment.dismiss();
                    showSnackBar(mContext.getString(R.string.string_provider_not_implemented));
            }

        } catch (Exception e){
            Log.e(TAG, "transferTicket() -> " + e.toString());
        }
    }


    //dialog with details for mobile ussd transfer
    private void transferViaUSSD(final int providerId){
        Log.i(TAG, "transferViaUSSD()");

        try{
            String alertMessage = AppConstants.DEFAULT;
            // If no listed provider has this ID, getProvider returns an empty PaymentProvider
            // instead of null.
            PaymentProvider provider = getProvider(providerId);

            String title = AppConstants.DEFAULT;
            int providerIcon = 0;

            //getting transfer fee from remote config
            if(!AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_VALUE_TRANSFER_FEE).equals(""))
                transferFee = Integer.parseInt(AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_VALUE_TRANSFER_FEE));

            //get account numbers for all providers depending on network selection
            switch(providerId){

                // Each case takes the account from remote config when non-empty, else the built-in
                // constant. It then sets the icon, message and title for that provider.
                case 2:
                    ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_AIRTEL_ACCOUNT).equals("")?
                            AppConstants.KEY_PROVIDER_AIRTEL_ACCOUNT :
                            AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_AIRTEL_ACCOUNT);

                    providerIcon = R.drawable.ic_airtel_money;
                    // For reference "AB12", recipient "0999" and the default fee, the message
                    // begins "The transfer fee for ticket (Ref: AB12) to recipient 0999 is MK
                    // 170". Locale.getDefault() controls how %d renders its digits.
                    alertMessage = String.format(Locale.getDefault(), "The transfer fee for ticket (Ref: %s) to recipient %s is MK %d  \n\nProceed to Airtel Money and \"Send Money to Phone Number\" %s.\n\nReference and phone number has been copied to clipboard.\n\nNB: Full amount must be paid to transfer ticket\nYour PIN may be requested in order to complete this transaction", reference, recipient, transferFee, ACCOUNT);
                    title = mContext.getString(R.string.string_message_transfer_airtel);
                    break;

                case 3:
                    ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_TNM_ACCOUNT).equals("")?
                            AppConstants.KEY_PROVIDER_TNM_ACCOUNT :
                            AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_TNM_ACCOUNT);

                    providerIcon = R.drawable.ic_tnm_mpamba;
                    alertMessage = String.format(Locale.getDefault(), "The transfer fee for ticket (Ref: %s) to recipient %s is MK %d.\nProceed to TNM Mpamba and \"Send Money to Wallet\" %s \n\nWallet Number copied to clipboard\n\nNB: Full amount must be paid to transfer ticket\nYour PIN may be requested in order to complete this transaction", reference, recipient, transferFee, ACCOUNT);
                    title = mContext.getString(R.string.string_message_transfer_tnm);
                    break;

                case 4:
                    ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_NBM_ACCOUNT).equals("")?
                            AppConstants.KEY_PROVIDER_NBM_ACCOUNT :
                            AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_NBM_ACCOUNT);

                    providerIcon = R.drawable.ic_nbm;
                    alertMessage = String.format(Locale.getDefault(), "The transfer fee for ticket (Ref: %s) to recipient %s is MK %d.\nProceed to Mo626 and \"Send Money Within NBM\" to %s \n\nAccount Number and reference copied to clipboard\n\nNB: Full amount must be paid to transfer ticket\nYour PIN may be requested in order to complete this transaction", reference, recipient, transferFee, ACCOUNT);
                    title = mContext.getString(R.string.string_message_transfer_mo_626);
                    break;

                case 7:
                    ACCOUNT = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_FDH_ACCOUNT).equals("")?
                            AppConstants.KEY_PROVIDER_FDH_ACCOUNT :
                            AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_KEY_PROVIDER_FDH_ACCOUNT);

                    providerIcon = R.drawable.ic_fdh;
                    alertMessage = String.format(Locale.getDefault(), "The transfer fee for ticket (Ref: %s) to recipient %s is MK %d.\n\nProceed to FDH Mobile Banking and \"Transfers\" to %s \n\nReference and Account Number copied to clipboard\n\nNB: Full amount must be paid to transfer ticket\nYour PIN may be requested in order to complete this transaction", reference, recipient, transferFee, ACCOUNT);
                    title = mContext.getString(R.string.string_message_transfer_fdh);
                    break;

                // An unmatched ID leaves title, icon and message at their defaults and ACCOUNT at
                // its last value.
                default:
                    break;
            }

            //show dialog to continue with transfer
            if(!ACCOUNT.equals(AppConstants.DEFAULT)){

                // Proceed, Cancel and a back-press or outside-tap cancel are the three ways out.
                // The latter two switch the progress indicator off.
                new AlertDialog.Builder(mContext)
                        .setTitle(title)
                        .setIcon(providerIcon)
                        .setMessage(alertMessage)
                        .setPositiveButton(mContext.getString(R.string.string_proceed), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog is closed before the clipboard write and the activity
                                // launch.
                                dialog.dismiss();

                                //copy reference and account to clipboard
                                ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                // With reference "AB12" the clip reads "Reference  AB12 ; Account
                                // " followed by the account, with two spaces after each label.
                                ClipData clip = ClipData.newPlainText(mContext.getString(R.string.string_ticket_reference_number), "Reference  " + reference + " ; Account  " + ACCOUNT);
                                clipboard.setPrimaryClip(clip);

                                //make transaction
                                payViaUSSD(provider, getUSSDIntentBundle(provider, reference, ACCOUNT, transferFee));
                            }
                        })
                        .setNegativeButton(mContext.getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                            // Cancel switches the progress indicator off directly. A back-press or
                            // outside tap reaches the same result through the cancel listener.
                            public void onClick(DialogInterface dialog, int which) {
                                TransferTicketFragment.isProgressLoading(false);
                                dialog.dismiss();
                            }
                        })
                        .setOnCancelListener(dialog -> TransferTicketFragment.isProgressLoading(false))
                        .create()
                        .show();
            } else{
                // Reached when ACCOUNT was never set from DEFAULT, for example when
                // transferViaUSSD gets an ID outside 2, 3, 4 and 7.
                Log.e(TAG, "transferViaUSSD() -> default account number");
                TransferTicketFragment.isProgressLoading(false);
                showSnackBar(mContext.getString(R.string.string_provider_account_not_available));
            }

        } catch (Exception e){
            // A non-numeric remote fee throws NumberFormatException from Integer.parseInt, which
            // lands here before any dialog is built.
            Log.e(TAG, "transferViaUSSD() -> " + e.toString());
        }
    }

    //method to create an intent with USSD payload
    private Bundle getUSSDIntentBundle(PaymentProvider provider, String userReference, String merchantAccount, int merchantAmount) {
        // Carries the payment details to USSDPayActivity under the "bundle" extra.
        Bundle bundle = new Bundle();

        bundle.putString("reference", userReference);
        // The int fee is stored as text, so 170 becomes "170".
        bundle.putString("price", String.valueOf(merchantAmount));
        bundle.putString("account", merchantAccount);

        bundle.putString("ussd_id", provider.getUssdId());
        bundle.putInt("provider_id", provider.getProviderId());
        bundle.putString("hex_code", provider.getHexCode());

        Log.w(TAG, "truncated price -> " + String.valueOf(merchantAmount));
        Log.w(TAG, "ussd uid -> " + provider.getUssdId());

        return bundle;
    }

    //complete ussd transaction
    private void payViaUSSD(PaymentProvider provider, Bundle bundle) {

        // Defaults to the USSDPayActivity route when the flag is absent, contains neither word, or
        // cannot be read.
        boolean isUSSDHover = true;

        try {
            //check remote config value for ussd switch
            if (AppController.getInstance().getRemoteConfig().getString("KEY_PAY_USSD_WITH_HOVER").contains("true")) {
                // The match uses contains, not equality, and "true" is tested first. A value
                // containing both words therefore takes this branch, and "TRUE" matches neither.
                isUSSDHover = true;
                Log.i(TAG, "isUSSDHover true");

            } else if (AppController.getInstance().getRemoteConfig().getString("KEY_PAY_USSD_WITH_HOVER").contains("false")) {
                isUSSDHover = false;
                Log.i(TAG, "isUSSDHover false");
            }

        } catch (Exception e) {
            Log.e(TAG, "payWithUSSD() config -> " + e.toString());
        } finally {

            // Running the launch in finally means the transfer still starts when reading the
            // remote flag throws.
            try {

                if (isUSSDHover) {
                    // USSDPayActivity receives the whole bundle under the single extra key
                    // "bundle".
                    Intent intent = new Intent(mContext, USSDPayActivity.class);
                    intent.putExtra("bundle", bundle);
                    mContext.startActivity(intent);

                } else {

                    //get ussd to be dialed
                    String USSD = provider.getUssdCode();
                    Log.i(TAG, "USSD Code -> " + USSD);

                    // With a USSD code of "211" the URI is "tel:*211%23", which dials *211#. The #
                    // is percent-encoded as %23 because a raw # would end the number as a URI
                    // fragment.
                    Intent intent = new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:*" + USSD + "%23"));
                    // ACTION_CALL dials at once and needs the CALL_PHONE permission. Without it
                    // startActivity throws the SecurityException caught below.
                    mContext.startActivity(intent);
                }

            } catch (SecurityException ex){
                Log.e(TAG, "payWithUSSD() SECURITY -> " + ex.toString());
            } catch (ActivityNotFoundException av){
                // Thrown when no installed activity handles the intent. It is only logged, like
                // the other launch failures.
                Log.e(TAG, "payWithUSSD() Activity -> " + av.toString());
            } catch (Exception e) {
                Log.e(TAG, "payWithUSSD() -> " + e.toString());
            }
        }
    }

    //paypal payments, not yet implemented
    private void transferViaPayPal() {
        // Provider 6 reaches this through transferTicket, and the method only logs.
        Log.i(TAG, "transferViaPayPal()");
    }

    //get a particular provider
    private PaymentProvider getProvider(int providerID){

        // This empty provider is what callers receive when nothing matches. Its fields are
        // whatever PaymentProvider's no-argument constructor leaves.
        PaymentProvider paymentProvider = new PaymentProvider();

        for(int i = 0; i < providersList.size(); i++){

            // Linear scan that stops at the first match, so with duplicate IDs the earliest entry
            // in the list wins.
            if(providersList.get(i).getProviderId() == providerID){

                paymentProvider = providersList.get(i);
                break;
            }
        }

        return paymentProvider;
    }

}
