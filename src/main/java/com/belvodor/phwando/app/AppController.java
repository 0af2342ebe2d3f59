package com.belvodor.phwando.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belvodor.phwando.R;
import com.belvodor.phwando.util.database.PrefManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The application: one Volley queue and image loader, Firebase with Remote Config (its defaults in
 * res/xml/remote_config_defaults.xml hold every URL the app calls), analytics and the preferences.
 */
public class AppController extends Application {

    private static final String TAG = AppController.class.getSimpleName();

    /** The last ticket-count reply of getTicketCount (a JSON array); null while none or failed. */
    public static String ticketCountResponse;
    /** Counted down when the reply of the latest getTicketCount call, or its error, is in. */
    private static CountDownLatch ticketCountReply;

    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private FirebaseRemoteConfig mRemoteConfig;
    private Map<String, String> mDefaults;
    private FirebaseAnalytics mFirebaseAnalytics;
    private GoogleSignInClient mGoogleSignInClient;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        FirebaseApp.initializeApp(this);
        mRemoteConfig = FirebaseRemoteConfig.getInstance();
        mDefaults = DefaultsXmlParser.getDefaultsFromXml(this, R.xml.remote_config_defaults);
        mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public PrefManager getPrefManager() {
        return new PrefManager(this);
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return mRemoteConfig;
    }

    /**
     * The Remote Config string for the key, its default while Remote Config has not taken the
     * defaults in yet; "" when it has none, so callers use their fallback.
     */
    public String getRemoteConfigValue(String key) {
        String value = mRemoteConfig.getString(key);
        return value.isEmpty() && mDefaults.containsKey(key) ? mDefaults.get(key) : value;
    }

    /** The URL the settings give for the key; "" when they give none. */
    public String getURL(String key) {
        return getRemoteConfigValue(key);
    }

    public void logFirebaseEvent(String name, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, value);
        mFirebaseAnalytics.logEvent(name, bundle);
    }

    /** Keeps the QR encryption key that Remote Config holds, for use when it can't be reached. */
    public void saveAESKey() {
        if (!getAESKey().equals("")) getPrefManager().setAESKey(getAESKey());
    }

    public String getAESKey() {
        return getRemoteConfigValue(AppConstants.TAG_KEY_AES);
    }

    public GoogleSignInClient getGoogleSignInClient() {
        if (mGoogleSignInClient == null) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, options);
        }
        return mGoogleSignInClient;
    }

    public String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The device id when the phone state can be read, else the Android id; never throws. */
    @SuppressWarnings("deprecation")
    public String getDeviceImei() {
        try {
            String imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (imei != null) return imei;
        } catch (Exception e) {
            Log.w(TAG, "getDeviceImei() -> " + e);
        }
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    /**
     * Fetches the event's ticket types into ticketCountResponse (null when the call failed). The
     * returned latch opens once this call's reply or error is in; an earlier call's late reply is
     * not kept.
     */
    public CountDownLatch getTicketCount(final String eventId) {
        ticketCountResponse = null;
        final CountDownLatch reply = ticketCountReply = new CountDownLatch(1);
        StringRequest request = new StringRequest(Request.Method.POST, getURL("URL_GET_TICKET_COUNT"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (reply == ticketCountReply) ticketCountResponse = response;
                        reply.countDown();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getTicketCount() -> " + error);
                        if (reply == ticketCountReply) ticketCountResponse = null;
                        reply.countDown();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("event_id", eventId);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT, AppConstants.VALUE_VOLLEY_RETRIES, AppConstants.VALUE_VOLLEY_MULTIPLIER));
        request.setShouldCache(false);
        addToRequestQueue(request);
        return reply;
    }
}
