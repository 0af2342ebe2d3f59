/*
 * Runs the app's main screen: a two-page tabbed pager with an events list at index 0 and a
 * calendar at index 1, a toolbar with search and an overflow menu, and a floating add-event button
 * whose visibility depends on a Remote Config flag and the selected tab. onCreate wires the views,
 * shows the terms dialog on first run, subscribes topics, creates the notification channel and
 * sends Volley POSTs that report operator, device model and app version; it then routes any push
 * bundle to a message dialog, and onNewIntent does the same for later intents. Each onResume
 * refreshes the messaging token and posts it to the server. The user-info QR path derives an AES
 * key from a stored string, encrypts the generated user info to Base64 and renders it as a QR code
 * in a dialog.
 */
package com.belvodor.phwando.ui.activities;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.sumimakito.awesomeqr.AwesomeQRCode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jaredrummler.android.device.DeviceName;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.user.UserInfo;
import com.belvodor.phwando.services.firebase.PhwandoMessaging;
import com.belvodor.phwando.ui.fragments.CalendarFragment;
import com.belvodor.phwando.ui.fragments.EventsFragment;
import com.belvodor.phwando.util.connection.ConnectionUtils;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static com.belvodor.phwando.app.AppConstants.VALUE_VOLLEY_MULTIPLIER;
import static com.belvodor.phwando.app.AppConstants.VALUE_VOLLEY_RETRIES;
import static com.belvodor.phwando.app.AppConstants.VALUE_VOLLEY_TIME_OUT;

/**
 * The activity is its own click listener only for the add-event button; onClick at the bottom
 * handles that one id and ignores any other view.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Used as the log tag here and inside the anonymous Volley, dialog and task callbacks, which
     * read it through the outer class.
     */
    public static String TAG = MainActivity.class.getSimpleName();

    /**
     * Static, so the count is shared by every instance of the activity and survives recreation
     * within the same process; onNewIntent refreshes the events list only while it is still 0,
     * which means only the first new intent in the process lifetime triggers that refresh.
     */
    public static int intentCount = 0;
    /**
     * Holds the last flag result from checkEventAddPermission; when a later Remote Config fetch
     * fails, this stored value alone decides whether the add-event button is shown.
     */
    public static boolean isEventAddEnabled;
    /**
     * TAG_DATETIME is the POST parameter name under which the feedback request sends the timestamp
     * from newDate.
     */
    private final String TAG_DATETIME = "datenow", TAG_FEEDBACK = "feedback";
    /**
     * Assigned in assignResources after the tab listener is registered; it is shown only on tab 0
     * and only when the Remote Config flag reads "success".
     */
    public FloatingActionButton fabAddEvent;
    /**
     * Anchor view for every snackbar in this class, so showMessageSnackBar and showFbpage only
     * work after assignResources has assigned it.
     */
    public CoordinatorLayout coordinatorMain;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Both fragments are created once in assignResources and the same instances are handed to the
     * pager adapter, so refreshEvents and highlightEventDates act on the objects the adapter first
     * received.
     */
    private CalendarFragment calendarFragment;
    private EventsFragment eventsFragment;
    private ViewPagerAdapter adapter;
    private ConnectionUtils connDetector;
    /**
     * Kept in a field so the snackbar's text view can be recoloured red before it is shown.
     */
    private Snackbar messageSnackbar;

    /**
     * Indexes match the pager order set in setupViewPager: entry 0 goes to the events tab and
     * entry 1 to the calendar tab.
     */
    private int[] tabIcons = {
            R.drawable.ic_list,
            R.drawable.ic_calendar
    };


    // Encryption
    private static SecretKeySpec secretKey;
    private static byte[] key;


    // Runtime permissions
    private static final int SMS_PERMISSION = 5757;
    private static final int CALL_PERMISSION = 4444;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The UI setup, first-run dialog, topic subscription and channel creation share one try,
        // so an exception in assignResources skips everything after it in this block and is only
        // logged.
        try {
            assignResources();
            // A first-run value of 1 shows the terms dialog with an Accept button, and the flag is
            // set to 0 immediately, before the user answers, so the dialog appears on only one
            // launch.
            if (AppController.getInstance().getPrefManager().getFirstRun() == 1) {
                showTermsOfServiceDialog(true);
                AppController.getInstance().getPrefManager().setFirstRun(0);
            }
            // The subscription runs on its own thread, so onCreate does not wait for it.
            subscribeTopics();

            // Android 8.0 and later notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // NotificationChannel exists only from API 26, hence the version guard around this
                // call.
                createNotificationChannel();
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate():" + e.toString());
        }

        // Gather user information
        try {
            // The three reports are independent fire-and-forget POSTs; none waits for another's
            // response, so their order does not matter. Each method also catches its own
            // exceptions, so one failing does not stop the next.
            updateMobileOperator();
            updatePhoneDeviceModel();
            updateAppVersion();
        } catch (Exception e) {
            Log.e(TAG, "onCreate() cannot update mobile operator or device model or app version:" + e.toString());
        }
        try {
            // A notification tapped while the app was not running delivers its data in the
            // "bundle" extra; onNewIntent handles the same extra when the activity already exists.
            if (getIntent().getBundleExtra("bundle") != null) {
                // notification came from device being out of app
                Log.i(TAG, "Received push notification bundle onCreate()");
                Bundle bundle = getIntent().getBundleExtra("bundle");
                // The type is lower-cased so that, for example, "AA" still matches "aa". A missing
                // type makes getString return null and toLowerCase throw, which the catch below
                // logs, so no dialog is shown.
                String messageType = bundle.getString("messagetype").toLowerCase();
                String messageText = bundle.getString("text");

                Log.w(TAG, "bundle text -> " + messageText);
                // Any type other than the three listed falls through the switch, and nothing is
                // shown.
                switch (messageType) {
                    case "aa":
                        showAirtimeMessage(bundle);
                        Log.w(TAG, "onCreate() FCM airtime");
                        break;
                    case "gg":
                        showGenericMessage(bundle);
                        Log.w(TAG, "onCreate() FCM generic");
                        break;
                    case "ll":
                        showLinkMessage(bundle);
                        Log.w(TAG, "onCreate() FCM link");
                        break;
                }

            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate() FCM -> " + e.toString());
        }

    }

    private void updatePhoneDeviceModel() {
        Log.i(TAG, "updatePhoneDeviceModel()");
        try {
            // The device-name lookup reports back through a callback, so the POST is built and
            // queued inside onFinished to carry the resolved names. Its URL comes from getURL and
            // falls back to a built-in address when the configured value is an empty string.
            DeviceName.with(MainActivity.this).request(new DeviceName.Callback() {
                @Override
                public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                    // The library's manufacturer is replaced by the platform Build value when it
                    // is null; the market name and model are sent exactly as returned.
                    final String MANUFACTURER = info.manufacturer != null ? info.manufacturer : Build.MANUFACTURER;  // "Samsung"
                    final String NAME = info.marketName;            // "Galaxy S8+"
                    final String MODEL = info.model;                // "SM-G955W"

                    // Request a string response from the provided URL.
                    StringRequest request = new StringRequest(Request.Method.POST,
                            (AppController.getInstance().getURL("URL_UPDATE_DEVICE_MODEL").equals(""))
                                    ? "https://apps.vendor.example/app/update_device_model.php"
                                    : AppController.getInstance().getURL("URL_UPDATE_DEVICE_MODEL")
                            ,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    Log.i(MainActivity.TAG, "updatePhoneDeviceModel() response -> "
                                            + response);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "updatePhoneDeviceModel() volley -> " + error.toString());

                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            // Volley calls getParams when it builds the request body, so the user
                            // id is read at send time, not when the request is constructed.
                            Map<String, String> params = new HashMap<>();
                            params.put("manufacturer", MANUFACTURER);
                            params.put("model", MODEL);
                            params.put("name", NAME);
                            params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                            return params;
                        }

                    };

                    // Access the RequestQueue through your singleton class.
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            VALUE_VOLLEY_TIME_OUT,
                            VALUE_VOLLEY_RETRIES,
                            VALUE_VOLLEY_MULTIPLIER));
                    // Caching is turned off so each report reaches the server and is not answered
                    // from the local cache.
                    request.setShouldCache(false);
                    // Unlike the operator and token reports, this request is queued without first
                    // checking connectivity, leaving any failure to the retry policy and error
                    // listener.
                    AppController.getInstance().addToRequestQueue(request);

                }
            });
        } catch (Exception e) {
            Log.e(TAG, "updatePhoneDeviceModel() -> " + e.toString());
        }
    }


    private void updateAppVersion() {
        Log.i(TAG, "updateAppVersion()");
        try {
            // The version name logged here is read again inside getParams at send time, so both
            // calls go through AppController.
            Log.i(TAG, "app version -> " + AppController.getInstance().getAppVersionName());

            // Request a string response from the provided URL.
            StringRequest request = new StringRequest(Request.Method.POST,
                    (AppController.getInstance().getURL("URL_UPDATE_APP_VERSION").equals(""))
                            ? "https://apps.vendor.example/app/update_app_version.php"
                            : AppController.getInstance().getURL("URL_UPDATE_APP_VERSION")
                    ,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i(MainActivity.TAG, "updateAppVersion() response -> " + response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "updateAppVersion() volley -> " + error.toString());

                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                    // The server receives the version name together with the user id, so each POST
                    // records which version the user is running.
                    params.put("version_name", AppController.getInstance().getAppVersionName());
                    return params;
                }

            };

            // Set the time out
            request.setRetryPolicy(new DefaultRetryPolicy(
                    VALUE_VOLLEY_TIME_OUT,
                    VALUE_VOLLEY_RETRIES,
                    VALUE_VOLLEY_MULTIPLIER));

            //disable the cache
            request.setShouldCache(false);

            // Add the request to the queue
            AppController.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            Log.e(TAG, "updateAppVersion()");
        }

    }


    private void updateMobileOperator() {
        Log.i(TAG, "updateMobileOperator()");

        try {
            // The operator name is read once, before the request is built, and captured as a final
            // local for getParams.
            TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            final String operatorName = telephonyManager.getNetworkOperatorName();

            // Request a string response from the provided URL.
            StringRequest request = new StringRequest(Request.Method.POST,
                    (AppController.getInstance().getURL("URL_UPDATE_MOBILE_OPERATOR").equals(""))
                            ? "https://apps.vendor.example/app/update_mobile_operator.php"
                            : AppController.getInstance().getURL("URL_UPDATE_MOBILE_OPERATOR")
                    ,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i(MainActivity.TAG, "updateMobileOperator() response -> " + response);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "updateMobileOperator() error -> " + error.toString());
                    // SSL failures get a second log line so they can be told apart from timeouts
                    // and other network errors in the log.
                    if (error.toString().contains("javax.net.ssl.SSLException")) {
                        Log.e(TAG, "updateMobileOperator() SSL Exception");
                    }

                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                    params.put("operator", operatorName);
                    return params;
                }

            };

            //disable the cache
            request.setShouldCache(false);

            // Set the time out
            request.setRetryPolicy(new DefaultRetryPolicy(
                    VALUE_VOLLEY_TIME_OUT,
                    VALUE_VOLLEY_RETRIES,
                    VALUE_VOLLEY_MULTIPLIER));

            // Add the request to the queue
            ConnectionUtils connectionUtils = new ConnectionUtils(this);
            // The report is queued only when ConnectionUtils reports internet access; otherwise it
            // is dropped with a log line and is not retried later.
            if (connectionUtils.hasInternet()) {
                AppController.getInstance().addToRequestQueue(request);
            } else {
                Log.e(TAG, "updateMobileOperator(): no internet");
            }

        } catch (SecurityException e) {
            // A SecurityException from the telephony lookup is caught separately from other
            // exceptions so the two cases are logged differently.
            Log.e(TAG, "updateMobileOperator() Security Exception -> " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "updateMobileOperator() Exception -> " + e.toString());
        }

    }

    private void createNotificationChannel() {
        Log.i(TAG, "createNotificationChannel()");
        // Android 8.0 and later notification channel
        CharSequence name = getString(R.string.app_name);
        String description = getString(R.string.notification_channel_description);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel id is PhwandoMessaging.TAG, so notifications posted with that id land in
        // this channel. IMPORTANCE_HIGH lets them appear as heads-up notifications, and calling
        // this again with the same id leaves an existing channel in place.
        NotificationChannel channel = new NotificationChannel(PhwandoMessaging.TAG, name, importance);
        channel.setDescription(description);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);

    }

    private void subscribeTopics() {
        try {
            // The try around the thread only covers creating and starting it; an exception thrown
            // inside run is not caught here.
            new Thread() {
                @Override
                public void run() {
                    AppController.getInstance().getPrefManager().subscribeTopics();
                }
            }.start();

        } catch (Exception e) {
            Log.e(TAG, "subscribeTopics(): " + e.toString());
        }
    }

    /**
     * The order matters: the fragments must exist before setupViewPager hands them to the adapter,
     * tabs exist only after setupWithViewPager, and icons can be set only after that.
     */
    private void assignResources() {
        eventsFragment = new EventsFragment();
        calendarFragment = new CalendarFragment();
        viewPager = findViewById(R.id.viewpager);

        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Position 1 is the calendar, so the button is hidden there. Going back to the
                // events tab re-runs the Remote Config check instead of simply showing the button
                // again.
                if (tab.getPosition() == 1) {
                    fabAddEvent.setVisibility(View.GONE);
                } else {
                    checkEventAddPermission();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Runs after setupWithViewPager because the tabs are created from the adapter's pages only
        // at that point.
        setupTabIcons();

        fabAddEvent = findViewById(R.id.floating_add_event);
        fabAddEvent.setOnClickListener(this);
        coordinatorMain = findViewById(R.id.main_coordinator);


        // Force overflow menu on all devices
        forceOverFlowMenu();
        setSupportActionBar(findViewById(R.id.main_toolbar));

        // Runs on every creation of the activity; showUserInfoQR later reads a key back through
        // AppController when online.
        AppController.getInstance().saveAESKey();
    }

    /**
     * The page order is fixed here, with events at 0 and calendar at 1; the tab listener,
     * tabIcons, onBackPressed and onRequestPermissionsResult all depend on these indexes. Titles
     * are empty because the tabs show icons.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(eventsFragment, "");
        adapter.addFragment(calendarFragment, "");
        viewPager.setAdapter(adapter);
    }

    /**
     * getTabAt can return null, and calling setIcon on it throws; the catch then tries plain text
     * labels, and if the tabs are still missing the inner catch only logs.
     */
    private void setupTabIcons() {
        try {
            tabLayout.getTabAt(0).setIcon(tabIcons[0]);
            tabLayout.getTabAt(1).setIcon(tabIcons[1]);

        } catch (NullPointerException e) {
            try {
                tabLayout.getTabAt(0).setText("Events");
                tabLayout.getTabAt(1).setText("Calendar");
                Log.e(TAG, "setupTabIcons(): " + e.toString());
            } catch (NullPointerException ee) {
                Log.e(TAG, "setupTabIcons() inner: " + ee.toString());
            }
        }
    }

    /**
     * Shows the feedback dialog
     */
    private void showFeedbackDialog() {
        // show dialog with feedback information and submission form
        final DialogPlus feedback = DialogPlus.newDialog(this)
                .setExpanded(true)
                .setHeader(R.layout.dialog_header)
                .setContentHolder(new ViewHolder(R.layout.dialog_feedback))
                .setGravity(Gravity.TOP)
                .setCancelable(true)
                .setFooter(R.layout.dialog_footer)
                .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .create();
        // The buttons are looked up on the dialog after it has been created and shown; the submit
        // and cancel handlers below capture the dialog so they can dismiss it.
        feedback.show();

        // view declarations
        final Button submitButton = (Button) feedback.findViewById(R.id.btnSubmit);
        final Button cancelButton = (Button) feedback.findViewById(R.id.btnCancel);

        // Submit hides the keyboard, then checks connectivity. The dialog is dismissed only when
        // online, so when offline the typed feedback stays in place for another attempt.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();

                connDetector = new ConnectionUtils(getApplicationContext());
                if (connDetector.hasInternet()) {
                    feedback.dismiss();

                    StringRequest request = new StringRequest(StringRequest.Method.POST, AppController.getInstance().getURL("URL_FEEDBACK"), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Any response body that contains "success" anywhere counts as
                            // accepted; every other body shows the same red failure snackbar as a
                            // network error.
                            if (response.contains("success")) {
                                Snackbar.make(coordinatorMain, R.string.string_feedback_success, Snackbar.LENGTH_SHORT).show();
                            } else {
                                messageSnackbar = Snackbar.make(coordinatorMain, R.string.string_feedback_fail, Snackbar.LENGTH_SHORT);
                                TextView tv = messageSnackbar.getView().findViewById(R.id.snackbar_text);
                                tv.setTextColor(Color.RED);
                                messageSnackbar.show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "showFeedbackDialog() volley: " + error.getMessage());
                            messageSnackbar = Snackbar.make(coordinatorMain, R.string.string_feedback_fail, Snackbar.LENGTH_SHORT);
                            TextView tv = messageSnackbar.getView().findViewById(R.id.snackbar_text);
                            tv.setTextColor(Color.RED);
                            messageSnackbar.show();

                        }
                    }) {

                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> params = new HashMap<>();
                            params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                            // The text is read from the dialog's EditText when Volley builds the
                            // body, after the dialog has already been dismissed; the view is still
                            // reachable through the captured dialog reference.
                            params.put("feedback", ((EditText) feedback.findViewById(R.id.txtFeedback)).getText().toString());
                            // The timestamp comes from newDate, in the pattern yyyy-MM-dd HH:mm:ss
                            // using the device clock and default locale.
                            params.put(TAG_DATETIME, newDate());
                            return params;
                        }

                    };

                    // Set the time out
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            VALUE_VOLLEY_TIME_OUT,
                            VALUE_VOLLEY_RETRIES,
                            VALUE_VOLLEY_MULTIPLIER));
                    request.setShouldCache(false);

                    // Add the request to the queue
                    AppController.getInstance().addToRequestQueue(request);
                } else {
                    messageSnackbar = Snackbar.make(coordinatorMain, R.string.string_no_internet, Snackbar.LENGTH_SHORT);
                    TextView tv = messageSnackbar.getView().findViewById(R.id.snackbar_text);
                    tv.setTextColor(Color.RED);
                    messageSnackbar.show();
                }
            }
        });

        // Cancel only hides the keyboard and closes the dialog; nothing is sent.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                feedback.dismiss();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This check runs whenever the menu is created, which sets the add-event button's initial
        // visibility, because no tab-selected callback fires for the tab that is selected at
        // start.
        checkEventAddPermission();

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        // True is still returned without a search item, so the menu is displayed even though
        // search is not configured.
        if (searchMenuItem == null) {
            return true;
        }

        try {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            // The searchable info is taken from SearchActivity's component, so the system search
            // configuration belongs to that activity and not to this one.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(MainActivity.this, SearchActivity.class)));
            searchView.setQueryHint(getString(R.string.hint_search));

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    hideSoftKeyboard();
                    // The add-event flag is checked again on each submitted search, just before
                    // SearchActivity is started.
                    checkEventAddPermission();

                    // Log event
                    AppController.getInstance().logFirebaseEvent("search", query);

                    // Pass query into search activity
                    startActivity(new Intent(MainActivity.this, SearchActivity.class).putExtra("search", query).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    // Returning true marks the submit as handled, so SearchView does not launch
                    // its own search intent. NEW_TASK together with CLEAR_TASK clears the existing
                    // task, including this activity, before SearchActivity starts.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Returning false leaves text changes to SearchView's default handling; no
                    // live filtering happens here.
                    return false;
                }
            });

        } catch (NullPointerException e) {
            Log.e(TAG, "onCreateOptionsMenu(): " + e.toString());
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_about:
                showAboutDialog();
                // Each handled item returns false after starting its action, and unknown ids fall
                // to the default, which returns true.
                return false;
            case R.id.action_email:
                sendEmail();
                return false;
            case R.id.action_events_refresh:
                // Calls refresh on the fragment held in the field, which is the same instance the
                // adapter was given.
                eventsFragment.refreshEvents();
                return false;
            case R.id.action_facebook:
                startActivity(showFbpage());
                return false;
            case R.id.action_feedback:
                showFeedbackDialog();
                return false;
            case R.id.action_locations:
                startActivity(new Intent(this, LocationActivity.class));
                return false;
            case R.id.action_privacy_policy:
                showDataPolicyDialog();
                return false;
            case R.id.action_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                return false;
            case R.id.action_share:
                shareApp();
                return false;
            case R.id.action_terms_of_service:
                showTermsOfServiceDialog(false);
                return false;
            case R.id.action_tickets:
                startActivity(new Intent(MainActivity.this, TicketsActivity.class));
                return false;
            case R.id.action_user_info:
                showUserInfoQR();
                return false;
            case R.id.action_sign_out:
                // Firebase is signed out first, then Google access is revoked. Local preferences
                // are cleared and the login screen is opened only in onComplete, which runs
                // whether the revoke succeeds or fails.
                FirebaseAuth.getInstance().signOut();
                AppController.getInstance().getGoogleSignInClient().revokeAccess()
                        .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Log.i(TAG, "revoked google access");
                                AppController.getInstance().getPrefManager().clearUserPreferences();
                                // Starting the login screen with NEW_TASK and CLEAR_TASK removes
                                // this activity from the back stack, so pressing back cannot
                                // return to the signed-in screen.
                                startActivity(new Intent(MainActivity.this, LoginActivity.class)
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                                finish();
                            }
                        });
                return false;

            default:
                return true;
        }
    }

    private void showUserInfoQR() {
        Log.i(TAG, "showUserInfoQR()");
        // When online, the key comes from AppController; when offline, the copy stored in
        // preferences is used and a snackbar warns that this key may be out of date.
        try {
            ConnectionUtils connectionUtils = new ConnectionUtils(MainActivity.this);
            if (connectionUtils.hasInternet()) {
                setKey(AppController.getInstance().getAESKey());
            } else {
                setKey(AppController.getInstance().getPrefManager().getAESKey());
                showMessageSnackBar(getString(R.string.string_message_old_aes_key));
            }

            // encrypt returns null if it fails. The QR image is 500 pixels with a 20-pixel margin
            // and the launcher icon at 0.3 scale, and it is rendered asynchronously with the
            // result delivered through the callback.
            new AwesomeQRCode.Renderer().contents(encrypt(UserInfo.generateUserInfo())).size(500)
                    .margin(20).logoScale(0.3f).dotScale(1.0f)
                    .logo(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                    .renderAsync(new AwesomeQRCode.Callback() {
                        @Override
                        public void onRendered(AwesomeQRCode.Renderer renderer, final Bitmap bitmap) {
                            // The render callback may arrive off the main thread, so the dialog is
                            // built inside runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog reuses the ticket QR layout, replacing its
                                    // ticket-type label with the user-info title.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.myDialog));
                                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                                    View linearLayout = inflater.inflate(R.layout.dialog_qr_ticket, null);
                                    builder.setView(linearLayout);

                                    ((TextView) linearLayout.findViewById(R.id.event_ticket_type)).setText(getString(R.string.action_user_info));
                                    ((ImageView) linearLayout.findViewById(R.id.ticket_qr)).setImageBitmap(bitmap);

                                    // Set dismiss button
                                    builder.setNeutralButton(getResources().getString(R.string.string_dismiss), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.create().show();
                                }
                            });
                        }

                        @Override
                        public void onError(AwesomeQRCode.Renderer renderer, Exception e) {
                            // A render failure shows a snackbar and logs the cause; no dialog is
                            // opened.
                            showMessageSnackBar(getString(R.string.string_qr_code_no_generate));
                            Log.e(TAG, "showUserInfoQR() qr -> " + e.toString());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "showUserInfoQR() -> " + e.toString());
        }
    }


    /**
     * The method that generates the AES key
     *
     * @param encryptionKey - the key string the AES key is derived from
     */
    private void setKey(final String encryptionKey) {
        // The string's UTF-8 bytes are hashed with SHA-1, which gives 20 bytes, and only the first
        // 16 are kept, making a 128-bit AES key stored in the static secretKey. If an exception
        // occurs, secretKey keeps its previous value, which is null if setKey never succeeded.
        try {
            MessageDigest sha = null;
            byte[] aesKeyBytes;
            byte[] keyBytes = encryptionKey.getBytes("UTF-8");
            sha = MessageDigest.getInstance("SHA-1");
            aesKeyBytes = sha.digest(keyBytes);
            // Arrays.copyOf to 16 drops the last 4 of the 20 digest bytes, giving the 16-byte
            // length that AES-128 requires.
            aesKeyBytes = Arrays.copyOf(aesKeyBytes, 16);
            secretKey = new SecretKeySpec(aesKeyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "setEncryptionKey() -> " + e.toString());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "setEncryptionKey() -> " + e.toString());
        } catch (Exception e) {
            Log.e(TAG, "setEncryptionKey() -> " + e.toString());
        }
    }


    /**
     * Encrypt a string using AES ECB 128 bit encryption
     *
     * @param strToEncrypt the input string
     * @return encrypted string
     */
    private String encrypt(final String strToEncrypt) {
        try {
            // PKCS5 padding fills the input to whole 16-byte blocks, and an exact multiple gains a
            // full extra block. For example, 20 bytes of input become 32 bytes of ciphertext,
            // which Base64 encodes as 44 characters; the DEFAULT flag also wraps lines at 76
            // characters and ends the output with a newline.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            String base64 = Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")), Base64.DEFAULT);
            return base64;

        } catch (Exception e) {
            Log.e(TAG, "Error while encrypting: " + e.toString());
        }
        // null is returned on any failure, such as init throwing because secretKey was never set;
        // callers get no exception.
        return null;
    }


    /**
     * Shares the app to other users using the share message
     */
    private void shareApp() {
        // The chooser opens first; the share-count POST below is sent whether or not the user
        // completes the share, so it counts chooser openings.
        Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, AppConstants.SHARE_MESSAGE);
        startActivity(Intent.createChooser(shareIntent, "Choose how to share the " + getString(R.string.app_name) + " app"));


        // Request a string response from the provided URL.
        StringRequest request = new StringRequest(Request.Method.POST,
                (AppController.getInstance().getURL("URL_SHARE_COUNT")),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "shareApp() response: " + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "shareApp(): " + error.toString());
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                return params;
            }

        };

        // Access the RequestQueue through your singleton class.
        request.setRetryPolicy(new DefaultRetryPolicy(
                VALUE_VOLLEY_TIME_OUT,
                VALUE_VOLLEY_RETRIES,
                VALUE_VOLLEY_MULTIPLIER));
        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(request);
    }


    /**
     * Displays the data privacy dialog
     */
    private void showDataPolicyDialog() {
        Log.d(TAG, "showDataPolicyDialog()");
        // Read More does not open a browser directly; it starts WebViewActivity with a bundle
        // naming a URL key and a title.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Welcome to "
                + getString(R.string.app_name)
                + ". All data is subject to Example Technologies (parent company) data privacy policy. Enjoy the app and submit feedback. Read More?")
                .setTitle(getString(R.string.app_name))
                .setNegativeButton(getString(R.string.string_dismiss), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.string_read_more), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The bundle carries the key name "URL_PRIVACY_POLICY", not an
                            // address, so the receiving activity has to resolve it.
                            startActivity(new Intent(MainActivity.this, WebViewActivity.class)
                                    .putExtra("bundle", getPolicyBundle()));
                        } catch (ActivityNotFoundException e) {
                            // No web browser installed
                            showMessageSnackBar(getString(R.string.string_no_browser_found));
                            Log.e(TAG, "showDataPolicyDialog(): " + e.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "showDataPolicyDialog(): " + e.toString());
                            showMessageSnackBar(getString(R.string.string_no_browser_found));
                        } finally {
                            // The finally block closes the dialog whether the launch worked,
                            // failed to find an activity or threw anything else.
                            dialog.dismiss();
                        }
                    }
                });

        builder.show();


    }

    /**
     * Displays the terms of service dialog
     */
    private void showTermsOfServiceDialog(boolean isAccept) {
        Log.d(TAG, "showTermsOfServiceDialog()");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // With isAccept true, the first-run wording and an Accept button are used, and Accept only
        // dismisses the dialog; no answer is recorded anywhere. With false, the shorter menu
        // wording and a Dismiss button are used, and both variants get Read More.
        if (isAccept) {
            builder.setMessage("Welcome to "
                    + getString(R.string.app_name)
                    + ". All users and their data are subject to Phwando App Terms of Service . Enjoy the app and submit feedback.\n" +
                    "Please Accept or Read More online")
                    .setNegativeButton(getString(R.string.string_accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

        } else {
            builder.setMessage("All users and their are subject to Phwando App Terms of Service. Read More?")
                    .setNegativeButton(getString(R.string.string_dismiss), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

        }
        builder.setTitle(getString(R.string.string_terms_of_service))
                .setPositiveButton(getString(R.string.string_read_more), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            startActivity(new Intent(MainActivity.this, WebViewActivity.class)
                                    .putExtra("bundle", getTermsOfServiceBundle()));
                        } catch (ActivityNotFoundException e) {
                            // No web browser installed
                            showMessageSnackBar(getString(R.string.string_no_browser_found));
                            Log.e(TAG, "showTermsOfServiceDialog(): " + e.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "showTermsOfServiceDialog(): " + e.toString());
                            showMessageSnackBar(getString(R.string.string_no_browser_found));
                        } finally {
                            dialog.dismiss();
                        }
                    }
                });

        builder.show();


    }

    /**
     * WebViewActivity reads the "url_tag" and "title" keys from this bundle; the terms bundle
     * below uses the same two keys.
     */
    private Bundle getPolicyBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("url_tag", "URL_PRIVACY_POLICY");
        bundle.putString("title", getString(R.string.string_privacy_policy));
        return bundle;
    }

    private Bundle getTermsOfServiceBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("url_tag", "URL_TERMS_OF_SERVICE");
        bundle.putString("title", getString(R.string.string_terms_of_service));
        return bundle;
    }


    /**
     * Shows a dialog with information about the app and its status
     */
    private void showAboutDialog() {
        try {
            String message = String.format(Locale.getDefault(), "%s developed by Example Technologies." +
                            "\nRights reserved. %s %d\n %s\n\n%s version %s\n\nLogged in as: %s",
                    getString(R.string.app_name), "©",
                    Calendar.getInstance().get(Calendar.YEAR),
                    AppConstants.DEVELOPER_PHONE,
                    getString(R.string.app_name),
                    AppController.getInstance().getAppVersionName(),
                    AppController.getInstance().getPrefManager().getEmail());

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage(message)
                    .setNeutralButton(getString(R.string.string_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.string_whatsapp_us), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed before the messaging intent starts; a
                            // SecurityException from that launch is only logged.
                            try {
                                dialog.dismiss();
                                sendWhatsAppIntent();
                            } catch (SecurityException e) {
                                Log.e(TAG, "Could not call developer: " + e.toString());
                            }
                        }
                    })
                    .show();

        } catch (Exception e) {
            Log.e(TAG, "showAboutDialog() -> " + e.toString());
        }
    }


    /**
     * Starts a new email intent
     * to Phwando admin
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.phwando_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        try {
            // The recipient comes from a string resource, and a missing email app is reported
            // through a snackbar.
            startActivity(Intent.createChooser(emailIntent, "Email " + getString(R.string.app_name) + " ..."));
        } catch (ActivityNotFoundException ex) {
            showMessageSnackBar(getString(R.string.string_email_client_not_found));
            Log.e(TAG, "sendEmail() :No email clients -> " + ex.toString());
        }
    }


    /**
     * Hides the soft keyboard
     */
    private void hideSoftKeyboard() {
        try {
            // The window token of the focused view is used, so when nothing has focus nothing is
            // hidden.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if (view != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "hideSoftKeyboard(): " + e.toString());
        }
    }


    /**
     * Attempt to send WhatsApp
     * to Phwando admin
     */
    private void sendWhatsAppIntent() {
        Log.i(TAG, "sendWhatsAppIntent()");

        PackageManager pm = getPackageManager();
        try {
            String whatsAppNumber;

            // A non-empty WHATSAPP_NUMBER value from Remote Config overrides the built-in
            // developer number; an empty value falls back to the constant.
            if (AppController.getInstance().getRemoteConfigValue("WHATSAPP_NUMBER").equals("")) {
                whatsAppNumber = AppConstants.DEVELOPER_PHONE;
            } else {
                whatsAppNumber = AppController.getInstance().getRemoteConfigValue("WHATSAPP_NUMBER");
            }

            // An smsto: URI with ACTION_SENDTO addresses a message to that number; once the
            // package is set below, the intent is restricted to that app.
            Uri uri = Uri.parse("smsto:" + whatsAppNumber);
            Intent whatsAppIntent = new Intent(Intent.ACTION_SENDTO, uri);
            Log.i(TAG, "Same WhatsApp group -> " + whatsAppNumber);

            // Throws NameNotFoundException when WhatsApp is not installed
            pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
            // The package is set only after getPackageInfo succeeds; if the app is missing,
            // getPackageInfo throws NameNotFoundException before any launch, and a snackbar is
            // shown instead.
            whatsAppIntent.setPackage("com.whatsapp");
            whatsAppIntent.putExtra(Intent.EXTRA_TEXT, "Hi Phwando App Team. I have a query.");
            startActivity(Intent.createChooser(whatsAppIntent, "Get in touch with Phwando App Team"));

        } catch (PackageManager.NameNotFoundException e) {
            showMessageSnackBar(getString(R.string.string_whatsapp_not_installed));
        }
    }


    /**
     * Forces an overflow menu on devices with a physical menu button
     */
    private void forceOverFlowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // sHasPermanentMenuKey is a private static field, so it is made accessible and set to
            // false; the toolbar then behaves as if the device had no menu key and shows the
            // overflow button. A missing field throws and is only logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.e(TAG, "forceOverFlowMenu() " + e.toString());
        }
    }


    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        // On the calendar page, when CalendarFragment reports the calendar as not visible, back
        // restores the fragment's layout instead of leaving; in every other case the default back
        // behaviour applies.
        int currentItem = viewPager.getCurrentItem();
        if (currentItem == 1) {
            if (!CalendarFragment.isCalendarVisible) {
                ((CalendarFragment) adapter.getItem(currentItem)).restoreLayoutParams();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // The token refresh is started on every resume, before super.onResume.
        refreshToken();
        super.onResume();
    }

    /**
     * The event cards ask for the SMS permissions on this activity; the answer goes to the list
     * of the tab that shows them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The target fragment is picked by the current page index at the time the result arrives,
        // so if the user has switched tabs, the fragment now shown receives it.
        adapter.getItem(viewPager.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void refreshToken() {
        // Without Play Services, nothing is refreshed or sent, and hasPlayServices may show its
        // error dialog on each resume.
        if (hasPlayServices(this)) {

            new Thread() {
                @Override
                public void run() {
                    // sync the firebase messaging
                    new PhwandoMessaging().getCurrentFCMtoken();
                }
            }.start();

            // The two threads run independently; sendRegistrationToken reads whatever token the
            // preferences hold when it runs and does not wait for the first thread.
            new Thread() {
                @Override
                public void run() {
                    sendRegistrationToken();
                }
            }.start();

        } else {
            Log.w(TAG, "No Google Play Services Installed");
        }
    }

    private void sendRegistrationToken() {
        Log.i(TAG, "sendRegistrationToken()");
        // The token endpoint falls back to a built-in address when the configured URL is an empty
        // string.
        StringRequest request = new StringRequest(Request.Method.POST,
                (AppController.getInstance().getURL("URL_FCM").equals("")) ? "https://apps.vendor.example/app/fcm_token_new.php" : AppController.getInstance().getURL("URL_FCM"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "sendRegistrationToken() " + error.toString());
                // SSL failures get an extra log line, as in updateMobileOperator.
                if (error.toString().contains("javax.net.ssl.SSLException")) {
                    Log.e(TAG, "sendRegistrationToken() SSL Exception");
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Both values are read from preferences when Volley builds the body, not when this
                // request is constructed.
                params.put("token", AppController.getInstance().getPrefManager().getFCMToken());
                params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                return params;
            }

        };

        // disable the cache
        request.setShouldCache(false);

        // Set the time out
        request.setRetryPolicy(new DefaultRetryPolicy(
                VALUE_VOLLEY_TIME_OUT,
                VALUE_VOLLEY_RETRIES,
                VALUE_VOLLEY_MULTIPLIER));

        // Check for internet
        ConnectionUtils connectionUtils = new ConnectionUtils(MainActivity.this);
        if (connectionUtils.hasInternet()) {
            // An empty stored token or the value "0" counts as no token, and nothing is sent; the
            // request is queued only when online and a token is present.
            if (AppController.getInstance().getPrefManager().getFCMToken().equals("")
                    || AppController.getInstance().getPrefManager().getFCMToken().equals("0")) {
                Log.w(TAG, "Empty registration token");
            } else {
                // Add the request to the queue
                AppController.getInstance().addToRequestQueue(request);
            }
        } else {
            Log.e(TAG, "sendRegistrationToken(): no internet");
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent()");
        // Only refresh the first time
        if (intentCount == 0) {
            // The static counter allows this refresh only once per process, no matter how many
            // intents arrive.
            intentCount++;
            try {
                eventsFragment.refreshEvents();
            } catch (Exception e) {
                Log.e(TAG, "onNewIntent refresh " + e.toString());
            }
        }

        try {
            // The new intent is read directly because getIntent keeps returning the intent that
            // created the activity unless setIntent is called. The routing matches onCreate, and a
            // missing type throws and is logged.
            if (intent.getBundleExtra("bundle") != null) {
                Bundle bundle = intent.getBundleExtra("bundle");
                String messageType = bundle.getString("messagetype").toLowerCase();

                switch (messageType) {
                    case "aa":
                        showAirtimeMessage(bundle);
                        Log.w(TAG, "onNewIntent() airtime");
                        break;
                    case "gg":
                        showGenericMessage(bundle);
                        Log.w(TAG, "onNewIntent() generic");
                        break;
                    case "ll":
                        showLinkMessage(bundle);
                        Log.w(TAG, "onNewIntent() link");
                        break;
                }
            } else {
                Log.w(TAG, "onNewIntent() empty FCM bundle");
            }
        } catch (Exception e) {
            Log.e(TAG, "onNewIntent() " + e.getMessage());
        }


    }


    private void showAirtimeMessage(Bundle bundle) {
        // The dialog takes its body from "content" and the recharge value from "airtime"; either
        // may be null if the push omitted it.
        final String GENERIC_MESSAGE = bundle.getString("content");
        final String AIRTIME = bundle.getString("airtime");

        new AlertDialog.Builder(this)
                .setTitle("Phwando Loyalty Reward")
                .setMessage(GENERIC_MESSAGE)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(getString(R.string.string_recharge), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DIAL only fills in the dialer and the user still places the call,
                        // so no call permission is needed. %23 is the URI-encoded '#'; for
                        // example, airtime "50" becomes tel:*136*50%23.
                        startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:*136*" + AIRTIME + "%23")));
                    }
                })
                .setNegativeButton(getString(R.string.string_dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showGenericMessage(Bundle bundle) {
        // The push's "message" value becomes the dialog title and "content" becomes the body;
        // there is only a single OK button.
        final String GENERIC_TITLE = bundle.getString("message");
        final String GENERIC_MESSAGE = bundle.getString("content");

        new AlertDialog.Builder(this)
                .setTitle(GENERIC_TITLE)
                .setMessage(GENERIC_MESSAGE)
                .setIcon(R.mipmap.ic_launcher)
                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void showLinkMessage(Bundle bundle) {
        final String GENERIC_TITLE = bundle.getString("message");
        final String GENERIC_MESSAGE = bundle.getString("content");
        // The link is captured when the dialog is built; the LINK button is the only button, so
        // otherwise the dialog closes only through back or a touch outside it.
        final String webLink = bundle.getString("link");

        new AlertDialog.Builder(this)
                .setTitle(GENERIC_TITLE)
                .setMessage(GENERIC_MESSAGE)
                .setIcon(R.mipmap.ic_launcher)
                .setNeutralButton("LINK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A missing browser raises ActivityNotFoundException, which is logged
                            // and turned into a snackbar.
                            startActivity(PhwandoMessaging.getWebLinkIntent(webLink));
                        } catch (ActivityNotFoundException ae) {
                            Log.e(TAG, "showLinkMessage(): " + ae.toString());
                            showMessageSnackBar(getString(R.string.string_install_web_browser));
                        }
                    }
                })
                .show();

    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * If it does not, display a dialog that allows users to download the APK from the Google Play Store.
     * Or enable it in the device's system settings.
     */
    private boolean hasPlayServices(Activity mainActivity) {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            // Any result other than SUCCESS returns false. When the user can resolve the error,
            // such as a required update, Play Services shows its own dialog first, with 2404 as
            // the request code.
            int result = googleAPI.isGooglePlayServicesAvailable(mainActivity);

            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(mainActivity, result, 2404).show();
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "hasPlayServices() " + e.toString());
            // An exception during the check also counts as unavailable, so the token is neither
            // refreshed nor sent.
            return false;
        }
    }


    /**
     * Highlights the event dates on the calendar.
     */
    public void highLightCalendar() {
        // Public so that other classes can trigger highlighting; any exception from the calendar
        // fragment is logged and swallowed.
        Log.i(TAG, "highLightCalendar()");
        try {
            calendarFragment.highlightEventDates();
        } catch (Exception e) {
            Log.e(TAG, "highLightCalendar() -> " + e.toString());
        }
    }


    /**
     * Opens the add event screen
     *
     * @param view - the clicked view
     */
    public void addEvent(View view) {
        // Opens the same screen as the add-event button's click in onClick; the unused View
        // parameter lets it serve as a click handler.
        startActivity(new Intent(MainActivity.this, AddEventActivity.class));
    }

    /**
     * Method to open the Facebook page
     *
     * @return - the FB webpage intent
     */
    private Intent showFbpage() {
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Uri uri = Uri.parse(AppController.getInstance().getURL("URL_FACEBOOK"));
        try {
            if (packageManager.getApplicationInfo("com.facebook.katana", 0).enabled) {
                uri = Uri.parse("fb://facewebmodal/f?href=" + AppController.getInstance().getURL("URL_FACEBOOK"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the app is not installed, a snackbar says so, but the returned intent still
            // opens the web address.
            Log.e(TAG, "Facebook app not found " + e.toString());
            Snackbar.make(coordinatorMain, getString(R.string.string_facebook_not_installed), Snackbar.LENGTH_SHORT).show();
        }

        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Shows a snack bar message
     *
     * @param message - the message to display
     */
    private void showMessageSnackBar(String message) {
        // Snackbars here use the long duration and the coordinator as anchor, so assignResources
        // must have run first.
        Snackbar.make(coordinatorMain, message, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Formats the current date for use server side
     *
     * @return - formatted date String
     */
    private String newDate() {
        // A new formatter is made on each call; the pattern always gives 19 characters, such as
        // year-month-day hour:minute:second, in the device's time zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormatter.format(new Date());
    }


    /**
     * Fragments and titles are kept in two lists filled together, so a position indexes the same
     * page in both.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance stored at add time, which is also what onBackPressed and
            // onRequestPermissionsResult cast or call through.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Call order decides page positions; adding after setAdapter would need a
         * notifyDataSetChanged, which this class never calls.
         */
        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    private void checkEventAddPermission() {
        // Remote Config settings are reset to the defaults on each call before fetching.
        final FirebaseRemoteConfig remoteConfig = AppController.getInstance().getRemoteConfig();
        // Remote Config Sync
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // A cache expiration of 0 asks for fresh values on every call. The listeners are bound to
        // this activity, so they are dropped once it stops.
        remoteConfig.fetch(0)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After a successful fetch, the button shows only when tab 0 is
                            // selected and "add_event" equals "success"; on tab 1 the flag is
                            // cleared and the button hidden.
                            remoteConfig.activate();
                            if (tabLayout.getSelectedTabPosition() == 0) {
                                if (remoteConfig.getString("add_event").equals("success")) {
                                    isEventAddEnabled = true;
                                    fabAddEvent.setVisibility(View.VISIBLE);
                                } else {
                                    isEventAddEnabled = false;
                                    fabAddEvent.setVisibility(View.GONE);
                                }
                            } else {
                                isEventAddEnabled = false;
                                fabAddEvent.setVisibility(View.GONE);
                            }
                        }

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Remote Config fetch has failed
                        if (isEventAddEnabled) {
                            fabAddEvent.setVisibility(View.VISIBLE);
                        } else {
                            fabAddEvent.setVisibility(View.GONE);
                        }
                    }
                });

    }


    @Override
    public void onClick(View v) {
        // Only the add-event button's id is handled; clicks from other views fall through the
        // switch and do nothing.
        int id = v.getId();
        switch (id) {
            case R.id.floating_add_event:
                startActivity(new Intent(MainActivity.this, AddEventActivity.class));
                break;
        }

    }
}
