package com.gallemex.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import unnamed.PromptState;

/**
 * The SDK's calls to its API (the hsdk_*_endpoint strings), made from its Workers: each blocks on
 * a Volley RequestFuture until the answer, an error or the timeout.
 */
public final class ApiClient {

    private static final String TAG = "ApiClient";
    private static final int TIMEOUT_SECONDS = 30;
    private static ApiClient instance;

    private final Context context;
    private final RequestQueue queue;

    private ApiClient(Context c) {
        context = c.getApplicationContext();
        queue = Volley.newRequestQueue(context);
    }

    public static synchronized ApiClient getInstance(Context c) {
        if (instance == null) instance = new ApiClient(c);
        return instance;
    }

    /** The API key that Hover.initialize saved. */
    public String getToken() {
        return PromptState.getSavedString(context);
    }

    public static boolean hasInternet(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static JSONArray getActions(Context c, String url) throws TimeoutException, ExecutionException, InterruptedException {
        try {
            return new JSONArray(send(c, Request.Method.GET, url, null));
        } catch (JSONException e) {
            throw new ExecutionException(e);
        }
    }

    /** A GET that carries the device's details as the query parameter device_info. */
    public static String get(Context c, String url, JSONObject deviceInfo) throws TimeoutException, ExecutionException, InterruptedException {
        String withInfo = Uri.parse(url).buildUpon().appendQueryParameter("device_info", String.valueOf(deviceInfo)).build().toString();
        return send(c, Request.Method.GET, withInfo, null);
    }

    public static String postForString(Context c, String url, JSONObject body) throws TimeoutException, ExecutionException, InterruptedException {
        return send(c, Request.Method.POST, url, body);
    }

    public static JSONObject postForJson(Context c, String url, JSONObject body) throws TimeoutException, ExecutionException, InterruptedException, JSONException {
        return new JSONObject(send(c, Request.Method.POST, url, body));
    }

    public static void logError(Context c, Exception e) {
        Log.e(TAG, "request failed", e);
        ErrorTracker.reportException(c, e);
    }

    /** Logs the failed request with the HTTP status when the server answered one. */
    public static void reportRequestError(Context c, Exception e) {
        VolleyError error = e.getCause() instanceof VolleyError ? (VolleyError) e.getCause() : null;
        if (error != null && error.networkResponse != null) Log.e(TAG, "HTTP " + error.networkResponse.statusCode);
        logError(c, e);
    }

    private static String send(Context c, int method, String url, final JSONObject body) throws TimeoutException, ExecutionException, InterruptedException {
        RequestFuture<String> future = RequestFuture.newFuture();
        // a JSON body when there is one; Volley sends none for null
        Request<String> request = new StringRequest(method, url, future, future) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body == null ? null : body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_SECONDS * 1000, 0, 1f));
        request.setShouldCache(false);
        future.setRequest(getInstance(c).queue.add(request));
        return future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
