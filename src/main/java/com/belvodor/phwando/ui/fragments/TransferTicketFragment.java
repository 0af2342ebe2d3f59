/*
 * Shows a dialog that lists payment providers for transferring a ticket, identified by a
 * reference, to a recipient. newInstance puts both strings in the fragment's arguments and in
 * static fields. onViewCreated reads them back from the arguments, writes the header, finds the
 * list and the spinner, shows the spinner and POSTs for the providers. sortProviders parses the
 * JSON reply into PaymentProvider objects and gives them to TransferTicketProviderAdapter,
 * together with this dialog's reference and recipient. isProgressLoading is static and works on
 * the static widget fields, which hold the views of the instance whose view was created last.
 */
package com.belvodor.phwando.ui.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belvodor.phwando.R;
import com.belvodor.phwando.adapters.TransferTicketProviderAdapter;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.payment.provider.PaymentProvider;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferTicketFragment extends DialogFragment {
    private static String TAG = TransferTicketFragment.class.getSimpleName();
    /**
     * Both are set by newInstance and again from the fragment's arguments when its view is
     * created, so they hold the ticket of the dialog shown last, also after a restore.
     * SMSPaymentListener reads them; the header and the adapter take the fragment's own pair.
     */
    public static String reference;
    public static String recipient;

    private static RecyclerView providerRecycler;
    private static ProgressBar progressPaymentProviders;
    private ArrayList<PaymentProvider> providersList;

    /**
     * Keeping the pair in the arguments lets the system rebuild the fragment with the same ticket
     * after a configuration change or a process restore. The static fields alone would not survive
     * a process restore.
     */
    public static TransferTicketFragment newInstance(String ticketRef, String toRecipient) {
        TransferTicketFragment fragment = new TransferTicketFragment();
        reference = ticketRef;
        recipient = toRecipient;
        Bundle args = new Bundle();
        args.putString("reference", ticketRef);
        args.putString("recipient", toRecipient);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passing true hides the list and shows the spinner, and passing false does the reverse. Both
     * static widgets must be assigned first, or this throws a NullPointerException.
     */
    public static void isProgressLoading(boolean state) {
        if (state) {
            providerRecycler.setVisibility(View.GONE);
            progressPaymentProviders.setVisibility(View.VISIBLE);
        } else {
            progressPaymentProviders.setVisibility(View.GONE);
            providerRecycler.setVisibility(View.VISIBLE);
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_pay_ticket, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {

            // requireArguments throws IllegalStateException when the fragment was built without
            // arguments. The generic catch below then logs it, and the dialog stays without header
            // text or provider list.
            reference = requireArguments().getString("reference");
            recipient = requireArguments().getString("recipient");
            TextView ticketHeader = getView().findViewById(R.id.txtTicketHeader);
            // For example, reference "T123" and recipient "0999" give "Transfer ticket Ref T123 to
            // recipient 0999". A null value prints as "null".
            ticketHeader.setText(String.format(Locale.getDefault(),"Transfer ticket Ref %s to recipient %s", reference, recipient));
            providerRecycler = getView().findViewById(R.id.recycler_provider);
            // 1. get a reference to recyclerView
            // 2. set layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            providerRecycler.setLayoutManager(layoutManager);

            progressPaymentProviders = getView().findViewById(R.id.progressPaymentProviders);

            // The lookups above must come first, because isProgressLoading dereferences both
            // widgets.
            isProgressLoading(true);
            getProviders();

        } catch (NullPointerException npe) {
            Log.e(TAG, "onViewCreated() NullPointer -> " + npe.toString());
        } catch (Exception e) {
            Log.e(TAG, "onViewCreated() -> " + e.toString());
        }

    }

    private void getProviders() {
        Log.i(TAG,"getProviders(");
        // An empty result from the configured-address lookup selects the built-in address instead.
        String URL = AppController.getInstance().getURL("URL_GET_PAYMENT_PROVIDERS").equals("") ? "https://apps.ticketing.example/phwando/get_payment_providers.php" : AppController.getInstance().getURL("URL_GET_PAYMENT_PROVIDERS");
        StringRequest responseProviders = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {

                // An empty body sets no adapter. Hiding the spinner after both branches still ends
                // the loading state.
                if (!json.equals("")) {
                    sortProviders(json);
                } else {
                    Log.e(TAG,"No payment providers returned");
                }
                isProgressLoading(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached after the retries from AppConstants run out, and the list is then shown
                // empty.
                Log.e(TAG, error.toString());
                isProgressLoading(false);
            }
        });

        //Setting retry policy
        responseProviders.setRetryPolicy(new DefaultRetryPolicy(
                AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        //Disable caching
        responseProviders.setShouldCache(false);
        // Caching is disabled, so every opening of the dialog asks the server again.
        AppController.getInstance().addToRequestQueue(responseProviders);
    }

    /**
     * Each array element must be an object with an integer provider_id and the string keys
     * provider, img_url, link, hex_code, code and ussd_id. One missing key or non-object element
     * throws, only a log entry is written and no adapter is set. An empty array "[]" produces an
     * adapter with no rows.
     */
    private void sortProviders(String json) {
        providersList = new ArrayList<>();
        try {
            JSONArray result = new JSONArray(json);
            for (int i = 0; i < result.length();i++) {
                JSONObject object = (JSONObject) result.get(i);
                PaymentProvider provider = new PaymentProvider();
                provider.setProviderId(object.getInt("provider_id"));
                provider.setProvider(object.getString("provider"));
                provider.setImgURL(object.getString("img_url"));
                provider.setLink(object.getString("link"));
                provider.setHexCode(object.getString("hex_code"));
                provider.setUssdCode(object.getString("code"));
                provider.setUssdId(object.getString("ussd_id"));
                providersList.add(provider);
            }

            // The adapter gets this dialog's own reference and recipient.
            TransferTicketProviderAdapter providerAdapter = new TransferTicketProviderAdapter(getActivity(), providersList,
                    requireArguments().getString("reference"), requireArguments().getString("recipient"));

            // Replaces any earlier adapter on the shared static recycler.
            providerRecycler.setAdapter(providerAdapter);

        } catch (JSONException jsnex) {
            Log.e(TAG,"sortProviders(): json -> " + jsnex.toString());
        } catch (Exception e) {
            Log.e(TAG,"sortProviders(): " + e.toString());
        } finally {
            // update UI here
            isProgressLoading(false);

        }


    }



}
