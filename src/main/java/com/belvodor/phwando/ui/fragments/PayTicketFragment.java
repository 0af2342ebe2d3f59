/*
 * Shows a dialog with the chosen ticket's type and price and a list of payment providers fetched
 * from the server. newInstance stores the ticket in a static field that onViewCreated and the
 * provider adapter read, so the last call to newInstance decides what every instance shows.
 * onViewCreated binds the views, shows the progress bar and calls getProviders, whose POST answer
 * goes to sortProviders. Each answer or failure of that request ends with
 * isProgressLoading(false).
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
import com.belvodor.phwando.adapters.PayPaymentProviderAdapter;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.payment.provider.PaymentProvider;
import com.belvodor.phwando.model.ticket.ticket.TicketEvent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayTicketFragment extends DialogFragment {

    private static String TAG = PayTicketFragment.class.getSimpleName();

    /**
     * Static, so it is shared by all instances and kept after the dialog closes; only newInstance
     * sets it.
     */
    public static TicketEvent ticket;
    /**
     * The recycler and progress bar are static so the static isProgressLoading can reach them;
     * they hold the views of the most recently created dialog.
     */
    private static RecyclerView providerRecycler;
    private ArrayList<PaymentProvider> providersList;

    private static ProgressBar progressPaymentProviders;

    /**
     * The ticket goes into the static field rather than the fragment's arguments, and it is
     * assigned before the log line reads its reference.
     */
    public static PayTicketFragment newInstance(TicketEvent ticketsObj){
        PayTicketFragment fragment = new PayTicketFragment();

        ticket = ticketsObj;

        Log.w(TAG, "newInstance() ticket ref: "+ticketsObj.getReference());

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

        try{
            /**Show ticket type and prices*/
            TextView txtHeader = getView().findViewById(R.id.txtTicketHeader);
            // The \n puts type and price on two lines. A null ticket throws here and is caught by
            // the NullPointerException branch, leaving the dialog without a list.
            txtHeader.setText(String.format("Ticket Type: %s\nTicket Price: %s", ticket.getTicketType(), ticket.getPrice()));

            providerRecycler = getView().findViewById(R.id.recycler_provider);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            providerRecycler.setLayoutManager(layoutManager);

            progressPaymentProviders = getView().findViewById(R.id.progressPaymentProviders);
            // The progress bar must be bound before this call, since isProgressLoading
            // dereferences both static views.
            isProgressLoading(true);

            /**Show all payment providers*/
            getProviders();
        }catch (NullPointerException npe){
            Log.e(TAG, "onViewCreated() NullPointer -> "+npe.toString());
        }catch (Exception e){
            Log.e(TAG, "onViewCreated() -> "+e.toString());
        }
    }

    private void getProviders(){
        StringRequest request = new StringRequest(Request.Method.POST, (AppController.getInstance().getURL("URL_GET_PAYMENT_PROVIDERS").equals(""))?
                "https://api.events.example/phwando/get_payment_providers.php" : AppController.getInstance().getURL("URL_GET_PAYMENT_PROVIDERS"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // An empty body hides the progress bar and leaves the recycler visible
                        // with no adapter, so the dialog shows an empty list.
                        if(!response.equals("")) {
                            sortProviders(response);
                        }else{
                            Log.e(TAG, "No payment providers returned");

                            isProgressLoading(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.toString());

                isProgressLoading(false);
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT, AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Parses the provider array. A missing key stops parsing and sets no adapter, and the finally
     * block still hides the progress bar.
     */
    private void sortProviders(String response){
        providersList = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(response);
            for(int i = 0; i < array.length(); i++){
                JSONObject object = (JSONObject) array.get(i);

                PaymentProvider parsedProvider = new PaymentProvider();
                parsedProvider.setProviderId(object.getInt("provider_id"));
                parsedProvider.setProvider(object.getString("provider"));
                parsedProvider.setImgURL(object.getString("img_url"));
                parsedProvider.setLink(object.getString("link"));
                parsedProvider.setHexCode(object.getString("hex_code"));
                // The JSON key "code" fills the USSD code field.
                parsedProvider.setUssdCode(object.getString("code"));
                parsedProvider.setUssdId(object.getString("ussd_id"));

                providersList.add(parsedProvider);
            }

            // The ticket passed here is the static one set by newInstance.
            PayPaymentProviderAdapter adapter = new PayPaymentProviderAdapter(getActivity(), providersList, ticket);
            providerRecycler.setAdapter(adapter);
        }catch (JSONException je){
            Log.e(TAG, "sortProviders(): json -> "+je.toString());
        }catch (Exception e){
            Log.e(TAG, "sortProviders(): "+e.toString());
        }finally {
            isProgressLoading(false);
        }
    }

    /**
     * Switches between the progress bar and the list, never showing both at once. It throws if
     * called before onViewCreated has bound the static views.
     */
    public static void isProgressLoading(boolean isLoading){
        if(isLoading){
            providerRecycler.setVisibility(View.GONE);
            progressPaymentProviders.setVisibility(View.VISIBLE);
        }else{
            progressPaymentProviders.setVisibility(View.GONE);
            providerRecycler.setVisibility(View.VISIBLE);
        }
    }
}
