/*
 * Shows a dialog that lists payment providers for reserving one ticket. A caller creates it with
 * newInstance, which stores the ticket in a static field. Once the view exists, onViewCreated
 * fills the header from that ticket, finds the list and the spinner, shows the spinner and sends a
 * POST for the providers. sortProviders parses the reply into PaymentProvider objects and hands
 * them to ReservePaymentProviderAdapter, and both the reply and the error path end with
 * isProgressLoading(false). The widget fields are static so the static isProgressLoading can reach
 * them, and they point at the views of the instance whose view was created last.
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
import com.belvodor.phwando.adapters.ReservePaymentProviderAdapter;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.payment.provider.PaymentProvider;
import com.belvodor.phwando.model.ticket.ticketcount.TicketCountEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReserveTicketFragment extends DialogFragment {
    private static String TAG = ReserveTicketFragment.class.getSimpleName();
    /**
     * Shared by every instance and read in onViewCreated. It is not kept in the fragment's
     * arguments, so it holds whatever ticket newInstance received last.
     */
    public static TicketCountEvent ticketCount;

    private static RecyclerView providerRecycler;
    private static ProgressBar progressPaymentProviders;
    private ArrayList<PaymentProvider> providersList;

    /**
     * The fragment itself carries no arguments, so the ticket reaches the view only through the
     * static field set here.
     */
    public static ReserveTicketFragment newInstance(TicketCountEvent ticket) {
        ReserveTicketFragment fragment = new ReserveTicketFragment();
        ticketCount = ticket;
        Log.w(TAG,"newInstance() ticket type: " + ticket.getTicketType());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bottom_sheet_pay_ticket, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both view lookups must finish before isProgressLoading(true), because that method
        // dereferences the two static widgets. If either is missing, the NullPointerException is
        // caught below and no request is sent.
        try {

            TextView ticketHeader = getView().findViewById(R.id.txtTicketHeader);
            // For example, type "VIP" and price "50" give two lines, "Ticket Type: VIP" and
            // "Ticket Price: 50".
            ticketHeader.setText(String.format("Ticket Type: %s\nTicket Price: %s", ticketCount.getTicketType(), ticketCount.getTicketPrice()));
            providerRecycler = getView().findViewById(R.id.recycler_provider);
            // 1. get a reference to recyclerView
            // 2. set layout manager
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            providerRecycler.setLayoutManager(layoutManager);

            progressPaymentProviders = getView().findViewById(R.id.progressPaymentProviders);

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
        // Uses the address configured under URL_GET_PAYMENT_PROVIDERS, and falls back to the
        // built-in address when that lookup returns an empty string.
        String URL = AppController.getInstance().getURL("URL_GET_PAYMENT_PROVIDERS").equals("") ? "https://apps.ticketing.example/phwando/get_payment_providers.php" : AppController.getInstance().getURL("URL_GET_PAYMENT_PROVIDERS");
        // Volley delivers these callbacks on the main thread, so they can change the views
        // directly.
        StringRequest responseProviders = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {

                // An empty body leaves the recycler without an adapter. The spinner is still
                // hidden afterwards, so an empty reply also ends the loading state.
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
                        // Reached once Volley gives up after the retries set below. Hiding the
                        // spinner then reveals an empty list.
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
        // Timeout, retry count and backoff multiplier come from AppConstants. Caching is off, so
        // each opening of the dialog fetches a fresh list from the server.
        AppController.getInstance().addToRequestQueue(responseProviders);
    }

    /**
     * Expects a JSON array of objects, each with an integer provider_id and the string keys
     * provider, img_url, link, hex_code, code and ussd_id. A missing key or a non-object element
     * throws, and the catch only logs it, so no adapter is set and one bad entry hides the whole
     * list. An empty array "[]" gives an adapter with no rows.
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

            // The adapter is built only after the loop has finished, so it receives the complete
            // list.
            ReservePaymentProviderAdapter providerAdapter = new ReservePaymentProviderAdapter(getActivity(), providersList);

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

    /**
     * Passing true hides the list and shows the spinner, and passing false does the reverse. Both
     * static widgets must already be assigned by onViewCreated.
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


}
