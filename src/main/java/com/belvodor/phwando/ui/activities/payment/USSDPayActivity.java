/*
 * Starts a USSD payment session for the payment described in the launching intent and reports its
 * outcome to a backend. onCreate takes the extras bundle, and makeUSSDPayment builds a
 * HoverParameters launch intent chosen by provider id and starts it for result. onActivityResult
 * then posts either the joined USSD replies and session uuid, or the error text, through
 * AppController's shared Volley queue, and sends the user to TicketsActivity with a message
 * bundle. paymentBundle is state shared by these steps: each request's form fields read
 * "reference" from it at send time. The permission helpers check, explain with an indefinite
 * snackbar, or request runtime permissions, and onRequestPermissionsResult routes each answer back
 * to them.
 */
package com.belvodor.phwando.ui.activities.payment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.gallemex.sdk.api.HoverParameters;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.ui.activities.TicketsActivity;

import java.util.HashMap;
import java.util.Map;

public class USSDPayActivity extends AppCompatActivity {
    private static String TAG = USSDPayActivity.class.getSimpleName();
    /**
     * Request code given to startActivityForResult for the session; onActivityResult never
     * compares it, so only the result code decides the outcome.
     */
    private static final int REQUEST_HOVER = 0;

    private CoordinatorLayout coordinatorUSSD;
    /**
     * Request codes for the three runtime permission prompts; onRequestPermissionsResult matches
     * on them, so each must stay distinct from the others.
     */
    private static final int BIND_SERVICE_PERMISSION = 5154;
    private static final int READ_PHONE_PERMISSION = 3223;
    private static final int SYSTEM_WINDOW_PERMISSION = 6769;

    /**
     * Extras passed in under the key "bundle"; makeUSSDPayment reads the payment fields from it,
     * and each request's getParams reads "reference" from it again when Volley builds the body.
     */
    private Bundle paymentBundle;
    /**
     * Static, so the values written by makeUSSDPayment outlive this instance and stay readable
     * through the class after finish().
     */
    public static String ticketReference;
    public static int providerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ussd_pay);

        try {

            // This coordinator is the view that every rationale snackbar attaches to.
            coordinatorUSSD = findViewById(R.id.coordinator_ussd_pay);

            // If the extra is missing, paymentBundle is null and makeUSSDPayment throws a
            // NullPointerException, which the catch below logs; the activity then stays open with
            // no session started.
            paymentBundle = getIntent().getBundleExtra("bundle");
            // A recreated activity's session is already running; its result comes back here.
            if (savedInstanceState == null) makeUSSDPayment();


        } catch (SecurityException e) {
            Log.e(TAG, "onCreate() SECURITY -> " + e.toString());
            e.printStackTrace();
        } catch (NullPointerException e) {
            Log.e(TAG, "onCreate() NPEX -> " + e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "onCreate() -> " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each branch handles one prompt's answer. A grant re-runs the matching check, which now
        // finds the permission held, logs that and returns true. A denial or a cancelled dialog
        // shows a rationale snackbar whose Allow button asks again.
        switch (requestCode) {
            case BIND_SERVICE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkBindServicePermission();
                } else {
                    //show action for user to allow
                    showBindServicePermissionRationale();
                }
                return;
            }
            case READ_PHONE_PERMISSION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkReadPhoneStatePermission();
                } else {
                    //show action for user to allow
                    showReadPhoneStatePermissionRationale();
                }
                return;
            }
            case SYSTEM_WINDOW_PERMISSION:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSystemWindowPermission();
                } else {
                    //show action for user to allow
                    showSystemWindowRationale();
                }
                return;
            }
        }

    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        Log.w(TAG, "onActivityResult()");
        // A session that ends without result data is read as one with no extras.
        if (data == null) data = new Intent();

        switch (result) {
            case Activity.RESULT_OK:

                // If the messages extra is missing, the for-each loop below throws a
                // NullPointerException, which the catch takes, so nothing is posted and the user
                // is not moved on.
                String[] ussdMessages = data.getStringArrayExtra("ussd_messages");
                String uuid = data.getStringExtra("uuid");

                try {

                    // Replies are concatenated with no separator; for example, "Step 1" and "Done"
                    // become "Step 1Done".
                    StringBuilder dump = new StringBuilder();
                    for (String s : ussdMessages) {
                        dump.append(s);
                    }

                    // The POST is only queued here and its response callback just logs, so the
                    // screen change below does not wait for the server.
                    recordTransactionDetails(dump.toString(), uuid);

                    Bundle bundle = new Bundle();
                    bundle.putString("messagetype", "tp");
                    bundle.putString("text", getString(R.string.string_ussd_pay_wait));
                    // SINGLE_TOP lets a TicketsActivity already at the top of the task receive
                    // this bundle instead of a new copy being created.
                    startActivity(new Intent(this, TicketsActivity.class)
                            .putExtra("bundle", bundle)
                            .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    // Closing here removes the finished payment screen, so going back from the
                    // tickets screen does not return to it.
                    finish();

                } catch (Exception x) {
                    // The catch keeps a malformed result from crashing the activity, but it also
                    // skips the navigation and finish() above.
                    Log.e(TAG, "onActivityResult() record -> " + x.toString());
                }
                break;
            case Activity.RESULT_CANCELED:

                Log.e(TAG, "ussd error -> " +
                        data.getStringExtra("error"));
                // The error extra is appended as is; when it is absent, Java string concatenation
                // renders it as "null", giving the failed text followed by " : null".
                Bundle bundle = new Bundle();
                bundle.putString("messagetype", "tpf");
                bundle.putString("text", getString(R.string.string_ussd_pay_failed) + " : "
                        + data.getStringExtra("error"));
                startActivity(new Intent(this, TicketsActivity.class).putExtra("bundle", bundle));

                if (result == Activity.RESULT_CANCELED) {

                        // With no error text from the session, a fixed string resource is posted
                        // instead, so a request carrying the user id and reference is still sent.
                        if (data.getStringExtra("error") != null) {

                            recordTransactionErrorDetails(data.getStringExtra("error"));
                        }else{
                            recordTransactionErrorDetails(getString(R.string.string_error_ussd_no_error_extras));
                            Log.e(TAG,"empty extras, could not log ussd hover error transaction");
                        }

                } else {
                    Log.e(TAG, "null bundle");
                }

                // The queued request's anonymous class keeps a reference to this activity, so its
                // getParams can still read paymentBundle after finish().
                finish();

                break;
        }
    }


    /**
     * Array variant: joins the strings with no separator into dump, then posts the same fields as
     * the String overload, and on a successful response it also finishes the activity. A null
     * array throws a NullPointerException from the loop before any request is built.
     */
    private void recordTransactionErrorDetails(final String[] dunna) {

        final StringBuilder dump = new StringBuilder();
        for (String s : dunna) {
            dump.append(s);
        }

        // The URL comes from AppController's configuration; when that lookup returns an empty
        // string, the built-in address is used instead.
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST,
                        AppController.getInstance().getURL("URL_USSD_CHECKOUT_ERROR").equals("") ?
                                "https://apps.vendor.example/ussd/ussd_hover_checkout_error.php" :
                                AppController.getInstance().getURL("URL_USSD_CHECKOUT_ERROR"),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(TAG, "recordTransactionErrorDetails() response -> " + response);
                                finish();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, "recordTransactionErrorDetails()volley -> " + error.toString());
                            }
                        }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("userid", AppController.getInstance()
                                .getPrefManager().getUserId());

                        params.put("dump", dump.toString());
                        params.put("reference", paymentBundle.getString("reference"));

                        return params;
                    }

                };

        // Timeout, retry count and backoff multiplier come from AppConstants; each retry sends the
        // same form fields again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));

        // With caching off, the request goes straight to Volley's network dispatcher instead of
        // first checking its cache.
        stringRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(stringRequest);
    }


    /**
     * String variant used by the cancel path in onActivityResult; it posts the error text as dump
     * along with the user id and reference. Its response only logs, so unlike the array variant it
     * never calls finish().
     */
    private void recordTransactionErrorDetails(final String dump) {

        StringRequest stringRequest =
                new StringRequest(Request.Method.POST,
                        AppController.getInstance().getURL("URL_USSD_CHECKOUT_ERROR").equals("") ?
                                "https://apps.vendor.example/ussd/ussd_hover_checkout_error.php" :
                                AppController.getInstance().getURL("URL_USSD_CHECKOUT_ERROR"),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(TAG, "recordTransactionErrorDetails() response -> " + response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, "recordTransactionErrorDetails()volley -> " + error.toString());
                            }
                        }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("userid", AppController.getInstance()
                                .getPrefManager().getUserId());
                        params.put("dump", dump);
                        params.put("reference", paymentBundle.getString("reference"));

                        return params;
                    }

                };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));

        stringRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the payment fields from paymentBundle and starts the USSD session for result. It
     * throws a NullPointerException when paymentBundle is null, and onCreate catches it.
     */
    private void makeUSSDPayment() throws NullPointerException {

        String action = paymentBundle.getString("ussd_id");
        Log.w(TAG, "makeUSSDPayment() action ID -> " + action);


        // Kept in the static field; of the provider branches below, only id 4 also passes it to
        // the session as an extra.
        ticketReference = paymentBundle.getString("reference");
        String price = paymentBundle.getString("price");
        String account = paymentBundle.getString("account");

        // getInt yields 0 when "provider_id" is missing, which matches no case, so the default
        // branch logs and no session starts while the activity stays open.
        providerId = paymentBundle.getInt("provider_id");
        String hexCode = paymentBundle.getString("hex_code");


        // Header and processing message are set once on the shared builder; each branch then adds
        // the action, extras and a provider style before building the launch intent.
        HoverParameters.Builder builder = new HoverParameters.Builder(this);
        builder.setHeader(getString(R.string.hover_header)).initialProcessingMessage(getString(R.string.hover_processing));

        // Provider ids: 2 Airtel, 4 TNM 626, 3 Mpamba, 7 FDH
        switch (providerId) {
            case 2:

                startActivityForResult(
                        builder.request(action)
                                .extra("account", account)
                                .extra("price", price)
                                .style(R.style.ProviderAirtel)
                                .buildIntent(), REQUEST_HOVER);
                break;
            case 4:

                startActivityForResult(
                        builder.request(action)
                                .extra("account", account)
                                .extra("price", price)
                                .extra("reference", ticketReference)
                                .style(R.style.ProviderMo626)
                                .buildIntent(), REQUEST_HOVER);

                break;
            case 3:

                startActivityForResult(builder.request(action)
                        .extra("account", account)
                        .extra("price", price)
                        .style(R.style.ProviderMpamba)
                        .buildIntent(), REQUEST_HOVER);
                break;

            case 7:

                startActivityForResult(builder.request(action)
                        .extra("account", account)
                        .extra("price", price)
                        .style(R.style.ProviderFDH)
                        .buildIntent(), REQUEST_HOVER);

                break;
            default:
                Log.e(TAG, "payment provider not yet implemented");
                break;
        }
    }

    /**
     * Success report: posts the joined USSD replies, the session uuid and the reference to the
     * checkout address, using the same configured-or-built-in URL rule as the error reports but
     * with its own key. Its callbacks only log, so a failed post is not shown to the user and is
     * not retried beyond the retry policy.
     */
    private void recordTransactionDetails(final String dump, final String uuid) {

        StringRequest request =
                new StringRequest(Request.Method.POST,
                        AppController.getInstance().getURL("URL_USSD_CHECKOUT").equals("") ?
                                "https://apps.vendor.example/ussd/ussd_hover_checkout.php" :
                                AppController.getInstance().getURL("URL_USSD_CHECKOUT"),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.i(TAG, "recordTransactionDetails() response -> " + response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(TAG, "recordTransactionDetails()volley -> " + error.toString());
                            }
                        }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("userid", AppController.getInstance()
                                .getPrefManager().getUserId());

                        params.put("dump", dump);
                        params.put("uuid", uuid);
                        params.put("reference", paymentBundle.getString("reference"));

                        return params;
                    }

                };

        request.setRetryPolicy(new DefaultRetryPolicy(
                AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));

        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(request);
    }


    /**
     * Runs the three checks in order and ignores their results; each check that finds its
     * permission missing either shows a rationale or issues its own request.
     */
    private void checkAllRequiredPermissions(){

        checkSystemWindowPermission();
        checkBindServicePermission();
        checkReadPhoneStatePermission();
    }

    /**
     * Returns true when READ_PHONE_STATE is already held. Otherwise it shows the rationale if the
     * system reports the user declined before, or asks directly, and returns false. The answer
     * then arrives in onRequestPermissionsResult under READ_PHONE_PERMISSION.
     */
    private boolean checkReadPhoneStatePermission() {
        Log.w(TAG, "checkReadPhoneStatePermission()");
        if(ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){

            // The activity can make read phone state request
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_PHONE_STATE)) {

                showReadPhoneStatePermissionRationale();
            } else {

                ActivityCompat
                        .requestPermissions(this,
                                new String[] {Manifest.permission.READ_PHONE_STATE},
                                READ_PHONE_PERMISSION);
            }

            return false;

        } else {
            Log.w(TAG, "checkReadPhoneStatePermission() accepted");
            return true;
        }
    }

    /**
     * The snackbar is indefinite, so it stays until Allow is tapped; tapping re-requests the
     * permission and dismisses the bar, and the new answer returns through
     * onRequestPermissionsResult.
     */
    private void showReadPhoneStatePermissionRationale(){

        Log.w(TAG, "showReadPhoneStatePermissionRationale()");
        // This snack-bar will provide the reason for question
        final Snackbar snackbar = Snackbar.make(coordinatorUSSD,
                (R.string.string_read_phone_permission_rationale),
                Snackbar.LENGTH_INDEFINITE);

        snackbar
                .setAction(R.string.string_allow, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        ActivityCompat
                                .requestPermissions(USSDPayActivity.this,
                                        new String[] {Manifest.permission.READ_PHONE_STATE},
                                        READ_PHONE_PERMISSION);

                        snackbar.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same check, explain-or-request and return-false pattern for BIND_ACCESSIBILITY_SERVICE, with
     * a direct request routed under BIND_SERVICE_PERMISSION.
     */
    private boolean checkBindServicePermission(){
        Log.w(TAG, "checkBindServicePermission()");
        if(ContextCompat.
                checkSelfPermission(this,
                         Manifest.permission.BIND_ACCESSIBILITY_SERVICE) != PackageManager.PERMISSION_GRANTED){

            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.BIND_ACCESSIBILITY_SERVICE)) {

                showReadPhoneStatePermissionRationale();
            } else {

                ActivityCompat
                        .requestPermissions(this,
                                new String[] {Manifest.permission.BIND_ACCESSIBILITY_SERVICE},
                                BIND_SERVICE_PERMISSION);
            }

            return false;

        } else {
            Log.w(TAG, "checkBindServicePermission() accepted");
            return true;
        }
    }

    /**
     * Rationale for the accessibility binding; its Allow action re-requests under
     * BIND_SERVICE_PERMISSION, so a further denial lands back in this method through
     * onRequestPermissionsResult.
     */
    private void showBindServicePermissionRationale(){

        Log.w(TAG, "showBindServicePermissionRationale()");
        // This snack-bar will provide the reason for question
        final Snackbar snackbar = Snackbar.make(coordinatorUSSD,
                (R.string.string_bind_service_permission_rationale),
                Snackbar.LENGTH_INDEFINITE);

        snackbar
                .setAction(R.string.string_allow, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        ActivityCompat
                                .requestPermissions(USSDPayActivity.this,
                                        new String[] {Manifest.permission.BIND_ACCESSIBILITY_SERVICE},
                                        BIND_SERVICE_PERMISSION);

                        snackbar.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same pattern for SYSTEM_ALERT_WINDOW; a direct request uses SYSTEM_WINDOW_PERMISSION, and
     * the denial branch for that code in onRequestPermissionsResult calls
     * showSystemWindowRationale.
     */
    private boolean checkSystemWindowPermission(){
        Log.w(TAG, "checkSystemWindowPermission()");
        if(ContextCompat.
                checkSelfPermission(this,
                        Manifest.permission.SYSTEM_ALERT_WINDOW) != PackageManager.PERMISSION_GRANTED){

            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this,
                            Manifest.permission.SYSTEM_ALERT_WINDOW)) {

                showReadPhoneStatePermissionRationale();
            } else {

                ActivityCompat
                        .requestPermissions(this,
                                new String[] {Manifest.permission.SYSTEM_ALERT_WINDOW},
                                SYSTEM_WINDOW_PERMISSION);
            }

            return false;

        } else {
            Log.w(TAG, "checkSystemWindowPermission() accepted");
            return true;
        }
    }

    /**
     * Overlay rationale; the request code passed to requestPermissions in the Allow action decides
     * which branch of onRequestPermissionsResult receives the answer.
     */
    private void showSystemWindowRationale(){

        Log.w(TAG, "showSystemWindowRationale()");
        // This snack-bar will provide the reason for question
        final Snackbar snackbar = Snackbar.make(coordinatorUSSD,
                (R.string.string_bind_service_permission_rationale),
                Snackbar.LENGTH_INDEFINITE);

        snackbar
                .setAction(R.string.string_allow, new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        ActivityCompat
                                .requestPermissions(USSDPayActivity.this,
                                        new String[] {Manifest.permission.SYSTEM_ALERT_WINDOW},
                                        BIND_SERVICE_PERMISSION);

                        snackbar.dismiss();
                    }
                })
                .show();
    }
}
