/*
 * Shows the tickets belonging to the stored user id. It fetches them with a Volley POST and keeps
 * the raw JSON in preferences so the list can be rebuilt offline, and each ticket is acted on
 * through tap and long-press dialogs. A paid ticket is shown as a QR code whose content is the
 * ticket's generated string, AES-encrypted with a key taken from AppController or, failing that,
 * from the copy saved in preferences. Reserved tickets open a payment fragment, paid pending
 * tickets can be handed to an email or phone recipient, and the menu offers redemption by a
 * five-character code, help, mail and refresh. When the remote config flag EVENT_WI_FI equals
 * "true", the activity can also scan a Wi-Fi QR code and join that network. Push-notification
 * bundles arriving through onCreate or onNewIntent are mapped by message type to a snackbar or a
 * dialog.
 */
package com.belvodor.phwando.ui.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.sumimakito.awesomeqr.AwesomeQRCode;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.belvodor.phwando.R;
import com.belvodor.phwando.adapters.TicketsAdapter;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.ticket.ticket.TicketEvent;
import com.belvodor.phwando.ui.fragments.PayTicketFragment;
import com.belvodor.phwando.ui.fragments.TransferTicketFragment;
import com.belvodor.phwando.util.connection.ConnectionUtils;
import com.belvodor.phwando.validation.RedeemCodeValidator;
import com.belvodor.phwando.validation.TransferTextValidator;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so the swipe gesture on the list lands in onRefresh. Network
 * replies, scan results and permission results all come back to this same instance, and every
 * ticket handler indexes into myTicketsArray by the position the RecyclerView reports.
 */
public class TicketsActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Static so the static methods setEncryptionKey and encrypt, and the static nested
     * RecyclerTouchListener, can log under the same tag as the instance code.
     */
    private static String TAG = TicketsActivity.class.getSimpleName();
    private RecyclerView ticketRecyclerView;
    /**
     * Replaced by a new list on each parseUserTickets call and handed to the adapter in the same
     * order. Click positions from the RecyclerView are used directly as indexes here, so the two
     * orders must stay the same.
     */
    private ArrayList<TicketEvent> myTicketsArray;
    private CoordinatorLayout ticketsCoordinator;
    private SwipeRefreshLayout ticketsRefreshLayout;
    /**
     * Request codes only need to be distinct from one another, because onRequestPermissionsResult
     * tells the permissions apart by code alone.
     */
    private static final int ACCESS_WIFI_REQUEST = 2017;
    private static final int CHANGE_WIFI_REQUEST = 2019;
    private final String EMAIL_REGEX = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$";
    /**
     * A leading 0 followed by exactly nine digits, ten characters in all when matched whole. For
     * example "0971234567" passes, while "971234567" (nine digits) and "+260971234567" fail.
     */
    private final String PHONE_REGEX = "[0]{1}[0-9]{9}";
    /**
     * Exactly five ASCII letters or digits when matched whole. For example "AB12c" passes, while
     * "AB12" and "AB-12" fail.
     */
    private final String CODE_REGEX = "[A-Za-z0-9]{5}";
    /**
     * Kept as fields because the text validators and the Next button callbacks read them after the
     * dialog-building method has returned. Each new transfer or redemption dialog reassigns them.
     */
    private EditText inputRecipient, txtRedeemCode;
    /**
     * Holds the most recently shown payment dialog. Because it is public static, it can be reached
     * without a reference to this activity and outlives any one instance.
     */
    public static DialogFragment payTicketFragment;
    /**
     * Holds the most recently shown transfer fragment, set in showTicketTransferPaymentFragment.
     * Being public static, it is shared in the same way as payTicketFragment.
     */
    public static TransferTicketFragment transferTicketFragment;
    /**
     * Static key state written only by setEncryptionKey and read by encrypt. Until the first
     * setEncryptionKey call secretKey is null, so Cipher.init throws inside encrypt and encrypt
     * returns null.
     */
    private static SecretKeySpec secretKey;
    private static byte[] key;
    private static final int CHECK_CAMERA_PERMISSION = 2018;
    private static final int READ_PHONE_PERMISSION = 3223;
    private static final int CALL_PERMISSION = 4224;
    private static final int SMS_PERMISSION = 5225;
    /**
     * Starts as AppConstants.DEFAULT and changes only when READ_PHONE_STATE is found granted,
     * either in checkReadPhoneStatePermission or in the permission result. showQRTicketDialog
     * passes whatever value it holds at that moment into generateTicket.
     */
    private static String deviceImei = AppConstants.DEFAULT;

    @Override
    public void onRefresh() {
        try{
             refreshTickets();
        }catch(Exception ee){
            Log.e(TAG, "onRefresh() -> " + ee.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

        // Only the window setup is guarded by this try. If it fails, the failure is logged and
        // reported to the server below, and the finally block still builds the screen either way.
        try {

            // Marks the window as secure, which makes the system block screenshots and display on
            // non-secure screens while ticket QR codes may be visible.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            forceOverFlowMenu();

        } catch (Exception ee) {
            Log.e(TAG, "onCreate() " + ee.toString());

            // Reports the setup failure to a server error endpoint. It sends the user id, the
            // exception text, the app version name and a module label as POST form parameters; the
            // reply and any error are only logged.
            StringRequest mStringRequest = new StringRequest(Request.Method.POST, "https://apps.ticketvendor.example/phwando_organiser/receive_app_error.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i(TAG, "onCreate() volley response -> " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "onCreate() volley -> " + error.toString());
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                    params.put("message", ee.toString());
                    params.put("version_name", AppController.getInstance().getAppVersionName());
                    params.put("module", TAG + " : onCreate()");
                    return params;
                }
            };
            // Timeout, retry count and backoff multiplier all come from AppConstants. Caching is
            // turned off so each report is really sent.
            mStringRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT, AppConstants.VALUE_VOLLEY_RETRIES,AppConstants.VALUE_VOLLEY_MULTIPLIER));
            mStringRequest.setShouldCache(false);
            AppController.getInstance().addToRequestQueue(mStringRequest);
        } finally {
            // initResources must run before refreshTickets, because refreshing uses the refresh
            // layout, the recycler view and the coordinator that snackbars attach to, and all of
            // them are looked up there.
            try {
                Toolbar mToolbar = findViewById(R.id.toolbar_tickets);
                setSupportActionBar(mToolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setTitle(getString(R.string.action_tickets));
                initResources();
                refreshTickets();
                // Runs after refreshTickets has called initRemoteConfig. It copies whatever AES
                // key AppController holds at that moment into preferences for offline QR
                // generation; an empty key is not stored.
                saveOfflineAESKey();

                // The comparison is an exact string match against "true", so any other value,
                // including an empty one, leaves the Wi-Fi permission checks and the Wi-Fi menu
                // item off.
                if (AppController.getInstance().getRemoteConfigValue("EVENT_WI_FI").equals("true")) {
                    Log.i(TAG, "Event Wi-FI Activated");
                    checkCameraPermission();
                    checkAccessWiFiPermission();
                    checkChangeWiFiPermission();
                }

                // A launch from a notification carries a nested Bundle under "bundle" with the
                // keys "messagetype" and "text". A plain launch has no such bundle and skips this
                // step.
                if (getIntent().getBundleExtra("bundle") != null) {
                    Log.i(TAG, "Received push notification bundle onCreate()");
                    Bundle bundle = getIntent().getBundleExtra("bundle");
                    String messagetype = bundle.getString("messagetype");
                    String text = bundle.getString("text");
                    Log.w(TAG, "bundle text -> " + text);


                    // Failure type "tpf" gets the red error snackbar, "ttr" and "tre" get a titled
                    // dialog, and the other listed types get a plain snackbar. Unknown types show
                    // nothing. A missing messagetype makes the switch throw NullPointerException,
                    // which the catch below turns into the load-error snackbar.
                    switch (messagetype) {
                        case "ut":
                            showMessageSnackBar(text);
                            break;
                        case "tt":
                            showMessageSnackBar(text);
                            break;
                        case "tp":
                            showMessageSnackBar(text);
                            break;
                        case "tpf":
                            showErrorSnackbar(text);
                            break;
                        case "tc":
                            showMessageSnackBar(text);
                            break;
                        case "ttr":
                            showMessageDialog(text, getString(R.string.string_ticket_transfer));
                            break;
                        case "tre":
                            showMessageDialog(text, getString(R.string.string_ticket_redemption));
                            break;
                    }
                }
            }catch(SecurityException eSEx){
                Log.e(TAG, "onCreate() : SecurityException -> " +eSEx.toString());
            } catch(NullPointerException NullPtrEx){
                Log.e(TAG, "onCreate() : NullPointerException -> " +NullPtrEx.toString());
                showErrorSnackbar(getString(R.string.string_cannot_load_user_tickets));
            }catch(Exception ee){
                Log.e(TAG, "onCreate(): -> " + ee.toString());
                showErrorSnackbar(getString(R.string.string_cannot_load_user_tickets));
            }
        }
    }

    /**
     * Shows a one-button dialog used for transfer and redemption notifications. The dialog stays
     * open until the user taps Dismiss.
     */
    private void showMessageDialog(String messageToUser, String title){
        Log.i(TAG, "showMessageDialog()");
        new AlertDialog.Builder(TicketsActivity.this)
                .setTitle(title)
                .setMessage(messageToUser)
                .setNeutralButton(getString(R.string.string_dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Runs when the activity already exists and receives a new launch intent. setIntent comes
     * first so that getIntent below returns the new notification bundle and not the one the
     * activity was created with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Log.i(TAG, "onNewIntent()");
        try {
            if (getIntent().getBundleExtra("bundle") != null) {
                Log.i(TAG, "Received push notification bundle");
                Bundle bundle = getIntent().getBundleExtra("bundle");
                String messagetype = bundle.getString("messagetype");
                String text = bundle.getString("text");

                // Same type-to-display mapping as in onCreate. Here a missing messagetype or any
                // other failure is only logged, with no snackbar.
                switch (messagetype) {
                    case "ut":
                        showMessageSnackBar(text);
                        break;

                    case "tt":
                        showMessageSnackBar(text);
                        break;

                    case "tp":
                        showMessageSnackBar(text);
                        break;
                    case "tpf":
                        showErrorSnackbar(text);
                        break;
                    case "tc":
                        showMessageSnackBar(text);
                        break;
                    case "ttr":
                        showMessageDialog(text, getString(R.string.string_ticket_transfer));
                        break;
                    case "tre":
                        showMessageDialog(text, getString(R.string.string_ticket_redemption));
                        break;
                }
            }
        }catch(Exception ee){
            Log.e(TAG, "onNewIntent() -> " + ee.toString());
        }
    }

    /**
     * Has three outcomes: already granted reads the IMEI from AppController into deviceImei;
     * denied with rationale due shows the explanatory snackbar; otherwise it asks the system
     * directly. The result of a direct request comes back through onRequestPermissionsResult under
     * READ_PHONE_PERMISSION.
     */
    private void checkReadPhoneStatePermission(){
        Log.w(TAG,"checkReadPhoneStatePermission()");
        //Checking if the permission was accepted or not and open the Dialog to ask
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            //if the permission was not accepted show to the user why you need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                showReadPhoneStatePermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_PERMISSION);
            }
        } else {
            Log.w(TAG,"checkReadPhoneStatePermission() accepted");
            deviceImei = AppController.getInstance().getDeviceImei();

        }
    }

    /**
     * Indefinite snackbar whose Allow action repeats the READ_PHONE_STATE request and then
     * dismisses itself. It attaches to ticketsCoordinator, so it needs initResources to have run
     * first.
     */
    private void showReadPhoneStatePermissionRationale(){
        Log.w(TAG, "showReadPhoneStatePermissionRationale()");
        final Snackbar snack = Snackbar.make(ticketsCoordinator, R.string.string_read_phone_permission_rationale, Snackbar.LENGTH_INDEFINITE);
        snack.setAction(R.string.string_allow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(TicketsActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_PERMISSION);
                snack.dismiss();

            }
        });

        snack.show();
    }

    /**
     * Only asks for CALL_PHONE or explains why it is needed. In this class the granted branch does
     * nothing beyond logging.
     */
    private void checkCallPermission(){
        Log.w(TAG,"checkCallPermission()");
        //Checking if the permission was accepted or not and open the Dialog to ask
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            //if the permission was not accepted show to the user why you need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                showCallPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, CALL_PERMISSION);
            }
        } else {
            Log.w(TAG,"checkCallPermission() accepted");
        }
    }

    /**
     * Indefinite rationale snackbar; tapping Allow repeats the CALL_PHONE request under
     * CALL_PERMISSION.
     */
    private void showCallPermissionRationale(){
        Log.w(TAG, "showCallPermissionRationale()");
        final Snackbar snack = Snackbar.make(ticketsCoordinator, R.string.string_call_permission_rationale, Snackbar.LENGTH_INDEFINITE);
        snack.setAction(R.string.string_allow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(TicketsActivity.this,new String[]{Manifest.permission.CALL_PHONE},CALL_PERMISSION);
                snack.dismiss();
            }
        });

        snack.show();
    }

    /**
     * Indefinite rationale snackbar; tapping Allow repeats the READ_SMS request under
     * SMS_PERMISSION.
     */
    private void showSMSPermissionRationale(){
        Log.w(TAG, "showSMSPermissionRationale()");
        final Snackbar snack = Snackbar.make(ticketsCoordinator, R.string.string_sms_permission_rationale, Snackbar.LENGTH_INDEFINITE);
        snack.setAction(R.string.string_allow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(TicketsActivity.this, new String[]{Manifest.permission.READ_SMS}, SMS_PERMISSION);
                snack.dismiss();
            }
        });

        snack.show();
    }

    /**
     * Within this class it is called only from the SMS_PERMISSION result branch, where a grant
     * makes it log the accepted state.
     */
    private void checkSMSPermission(){
        Log.w(TAG,"checkSMSPermission()");
        //Checking if the permission was accepted or not and open the Dialog to ask
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            //if the permission was not accepted show to the user why you need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS)) {
                showSMSPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, SMS_PERMISSION);
            }
        } else {
            Log.w(TAG,"checkSMSPermission() accepted");
        }
    }

    /**
     * Returns true only when CAMERA is already granted. A false return means a request or a
     * rationale is already on screen, so scanWiFiQrCode must not open the scanner yet.
     */
    private boolean checkCameraPermission() {
        Log.w(TAG,"checkCameraPermission()");
        //Checking if the permission was accepted or not and open the Dialog to ask
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //if the permission was not accepted show to the user why you need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CHECK_CAMERA_PERMISSION);
            }
            return false;
        } else {
            Log.w(TAG,"checkCameraPermission() accepted");

            return true;
        }
    }

    /**
     * Returns true only when ACCESS_WIFI_STATE is already granted. On false it has already
     * requested the permission or shown the rationale, and connectToWiFi uses that return value as
     * its gate.
     */
    private boolean checkAccessWiFiPermission(){
        Log.w(TAG,"checkAccessWiFiPermission()");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {

            //if the permission was not accepted show to the user why you need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_WIFI_STATE)) {

                showAccessWifiPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_WIFI_STATE}, ACCESS_WIFI_REQUEST);
            }

            return false;
        }else{
            Log.w(TAG,"checkAccessWiFiPermission() accepted");
            return true;
        }
    }

    /**
     * Indefinite snackbar whose Allow action repeats the ACCESS_WIFI_STATE request under
     * ACCESS_WIFI_REQUEST.
     */
    private void showAccessWifiPermissionRationale(){
        Log.w(TAG, "showAccessWifiPermissionRationale()");
        Snackbar.make(ticketsCoordinator, R.string.string_wifi_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.string_allow, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(TicketsActivity.this, new String[]{android.Manifest.permission.ACCESS_WIFI_STATE}, ACCESS_WIFI_REQUEST);
                    }
                })
                .show();
    }

    /**
     * Same contract as checkAccessWiFiPermission, but for CHANGE_WIFI_STATE. connectToWiFi needs
     * both of them to return true before it joins a network.
     */
    private boolean checkChangeWiFiPermission(){
        Log.w(TAG,"checkChangeWiFiPermission()");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {

            //if the permission was not accepted show to the user why you need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CHANGE_WIFI_STATE)) {
                showChangeWifiPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CHANGE_WIFI_STATE}, CHANGE_WIFI_REQUEST);
            }

            return false;
        }else{
            Log.w(TAG,"checkChangeWiFiPermission() accepted");
            return true;
        }
    }

    /**
     * Reuses the Wi-Fi rationale text and repeats the CHANGE_WIFI_STATE request when Allow is
     * tapped.
     */
    private void showChangeWifiPermissionRationale(){
        Log.w(TAG, "showChangeWifiPermissionRationale()");
        final Snackbar snack = Snackbar.make(ticketsCoordinator, R.string.string_wifi_permission_rationale, Snackbar.LENGTH_INDEFINITE);
        snack.setAction(R.string.string_allow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(TicketsActivity.this, new String[]{Manifest.permission.CHANGE_WIFI_STATE}, CHANGE_WIFI_REQUEST);
                snack.dismiss();}
        });
        snack.show();
    }

    /**
     * Shown either when the system says a rationale is due or after the camera request has been
     * denied. Allow repeats the request under CHECK_CAMERA_PERMISSION.
     */
    private void showCameraPermissionRationale(){
        Log.w(TAG, "showCameraPermissionRationale()");
        final Snackbar snack = Snackbar.make(ticketsCoordinator, R.string.string_camera_permission_rationale, Snackbar.LENGTH_INDEFINITE);
        snack.setAction(R.string.string_allow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(TicketsActivity.this, new String[]{Manifest.permission.CAMERA}, CHECK_CAMERA_PERMISSION);
                snack.dismiss();
            }
        });

        snack.show();
    }

    /**
     * Looks up the views every other method relies on, so it has to run before any snackbar,
     * refresh or list update. No adapter is set here; parseUserTickets attaches one on each parse.
     */
    private void initResources(){
        ticketsRefreshLayout = findViewById(R.id.refresh_tickets);
        ticketsRefreshLayout.setOnRefreshListener(this);

        ticketsCoordinator = findViewById(R.id.coordinator_tickets);

        ticketRecyclerView = findViewById(R.id.recycler_tickets);
        ticketRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Taps and long presses reach the handlers below as RecyclerView positions, and those
        // positions index myTicketsArray directly.
        ticketRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(this,ticketRecyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                try {
                    // A paid ticket with event status "checked" first shows a warning that offers
                    // to display the QR anyway. A paid ticket with any other status shows its QR
                    // at once. Any non-paid status takes the reserved path.
                    if(myTicketsArray.get(position).getPayStatus().equals("paid")) {

                        if(myTicketsArray.get(position).getEventStatus().equals("checked")) {

                            new AlertDialog.Builder(TicketsActivity.this)
                                    .setTitle(getString(R.string.string_ticket_already_checked_title))
                                    .setIcon(R.drawable.ic_warning)
                                    .setMessage(getString(R.string.string_ticket_already_checked))
                                    .setPositiveButton(getString(R.string.string_display_ticket), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showQRTicketDialog(position);
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.string_dismiss), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create().show();
                        }else{
                            showQRTicketDialog(position);
                        }
                    }else{//ticket not paid / reserved
                        showReservedTicketConfirmation(position);
                    }
                }catch(Exception ee){
                    // Covers a stale or out-of-range position and null status fields; the user
                    // gets the cannot-generate-ticket snackbar instead of a crash.
                    Log.e(TAG, "showUserTicket: " + ee.toString());
                    showErrorSnackbar(getString(R.string.string_tickets_no_generate));
                }
            }

            // Opens the per-ticket action list. An IndexOutOfBoundsException, for example from a
            // position of -1 when no adapter position is known, is logged with its stack trace.
            @Override
            public void onLongClick(View view, int position) {
                Log.w(TAG, "onLongClick() Recycler");
                try {
                    showTicketOverflowDialog(position);
                } catch(IndexOutOfBoundsException INIOOBEx){
                    Log.e(TAG, "onLongClick() -> showTicketOverflowDialog() INDEX -> " +INIOOBEx.toString());
                    INIOOBEx.printStackTrace();
                }catch(Exception ee){
                    Log.e(TAG, "onLongClick() -> showTicketOverflowDialog() -> " +ee.toString());
                }
            }
        }));
    }

    /**
     * Gives an unpaid ticket two choices: Pay opens PayTicketFragment for this ticket with its
     * reference as the fragment tag, and the negative button still shows the QR code.
     */
    private void showReservedTicketConfirmation(final int position){
        new AlertDialog.Builder(TicketsActivity.this)
                .setTitle(getString(R.string.string_unpaid_ticket))
                .setMessage(getString(R.string.string_unpaid_ticket_message))
                .setIcon(R.drawable.ic_warning)
                .setPositiveButton(getString(R.string.string_pay), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        payTicketFragment = PayTicketFragment.newInstance(myTicketsArray.get(position));
                        payTicketFragment.show(getSupportFragmentManager(), myTicketsArray.get(position).getReference());
                    }
                })
                .setNegativeButton(getString(R.string.string_display_ticket), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showQRTicketDialog(position);
                    }
                }).create().show();
    }

    /**
     * Same payment dialog as the reserved-ticket confirmation, but started from the long-press
     * menu with the ticket object itself. The ticket reference serves as the fragment manager tag.
     */
    private void showPaymentDialog(TicketEvent tc){
        payTicketFragment = PayTicketFragment.newInstance(tc);
        payTicketFragment.show(getSupportFragmentManager(), tc.getReference());
    }

    /**
     * Builds an AES-128 key from any passphrase. The UTF-8 bytes are hashed with SHA-1 into a
     * 20-byte digest, and the first 16 bytes are kept. The same passphrase therefore always yields
     * the same key, which lets a key stored in preferences reproduce the online one.
     */
    public static void setEncryptionKey(String myKey) {
        try {
            key = myKey.getBytes(StandardCharsets.UTF_8);
            MessageDigest shaDigest = MessageDigest.getInstance("SHA-1");
            key = shaDigest.digest(key);
            key = Arrays.copyOf(key, 16);

            secretKey = new SecretKeySpec(key, "AES");
        }catch(NoSuchAlgorithmException NSAEx){
            Log.e(TAG, "setEncryptionKey() -> " + NSAEx.toString());
        }catch(Exception ee){
            Log.e(TAG, "setEncryptionKey() -> " + ee.toString());
        }

    }

    /**
     * Rebuilds the ticket list from a JSON array of objects, whether from the server or from the
     * preference cache. Every listed key must be present, because getString and getInt throw
     * JSONException on a missing key. Parsing stops at the first bad object.
     */
    private void parseUserTickets(String response){
        try{
            myTicketsArray = new ArrayList<>();

            // A new adapter is attached before parsing begins, so a response that fails on its
            // first object leaves an empty list rather than the previous tickets.
            TicketsAdapter myTicketsAdapter = new TicketsAdapter(TicketsActivity.this);
            ticketRecyclerView.setAdapter(myTicketsAdapter);

            JSONArray ticketArray = new JSONArray(response);
            for(int x = 0; x < ticketArray.length(); x++){
                JSONObject ticketObject = (JSONObject)ticketArray.get(x);
                TicketEvent tickets = new TicketEvent();

                tickets.setEndDate(ticketObject.getString("end_date"));
                tickets.setEventId(ticketObject.getString("event_id"));
                tickets.setEventStatus(ticketObject.getString("event_status"));
                tickets.setEventTitle(ticketObject.getString("title"));
                tickets.setLocationName(ticketObject.getString("location_name"));
                tickets.setOrganiserName(ticketObject.getString("organiser_name"));
                tickets.setPayStatus(ticketObject.getString("pay_status"));
                tickets.setPrice(ticketObject.getInt("price"));
                tickets.setTicketId(ticketObject.getString("ticket_id"));
                tickets.setUserName(ticketObject.getString("name"));
                tickets.setUserId(ticketObject.getString("userid"));
                tickets.setTicketType(ticketObject.getString("ticket_type"));
                tickets.setStartDate(ticketObject.getString("start_date"));
                tickets.setReference(ticketObject.getString("reference"));
                tickets.setMode(ticketObject.getString("mode"));
                tickets.setNote(ticketObject.getString("note"));
                myTicketsArray.add(tickets);
                // The adapter is updated inside the loop, so a failure at, say, the third object
                // still shows the first two tickets.
                myTicketsAdapter.updateTicketList(myTicketsArray);

            }
            // CALL_PHONE and READ_PHONE_STATE are requested only when at least one ticket exists;
            // an empty array asks for nothing.
            if(myTicketsArray.size() > 0){
                checkCallPermission();
                checkReadPhoneStatePermission();
            }

        } catch (JSONException jsonExc) {
            Log.e(TAG,"parseUserTickets(): "+ jsonExc.toString());
        }catch(Exception ee){
            Log.e(TAG, "parseUserTickets(): "+ee.toString());
        }
    }

    /**
     * Encrypts with AES in ECB mode with PKCS5 padding using the static secretKey, then
     * Base64-encodes with DEFAULT flags, which adds line breaks and a trailing newline. Any
     * failure, including no key set yet, returns null.
     */
    public static String encrypt(String strToEncrypt)
    {
        try
        {

            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            return Base64.encodeToString(cipher.doFinal(strToEncrypt.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
        }
        catch (Exception ee)
        {
            Log.e(TAG, "Error while encrypting: " + ee.toString());
        }
        return null;
    }

    /**
     * Indefinite snackbar with red message text that stays until OK is tapped. Any failure, such
     * as a call before initResources has set ticketsCoordinator, is logged instead of thrown.
     */
    private void showErrorSnackbar(String message){
        try {
            final Snackbar snack = Snackbar.make(ticketsCoordinator, message, Snackbar.LENGTH_INDEFINITE);
            // snackbar_text is the Material library's id for the snackbar's message TextView.
            // Looking it up is how the text colour is changed.
            TextView textView = snack.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.RED);
            snack.setAction(getString(R.string.string_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snack.dismiss();
                }
            });

            snack.show();
        }catch(Exception ee){
            Log.e(TAG, "showErrorSnackbar() -> " + ee.toString());
        }
    }
    //fetch user tickets
    private void getUserTickets(){

        // Posts the stored user id to the URL configured under URL_GET_USER_TICKETS, or to the
        // built-in address when that lookup returns an empty string. Caching is off so each
        // refresh reaches the server.
        StringRequest getUserTicketRequest = new StringRequest(Request.Method.POST, AppController.getInstance().getURL("URL_GET_USER_TICKETS").equals("") ? "https://apps.ticketvendor.example/phwando/get_user_tickets.php" : AppController.getInstance().getURL("URL_GET_USER_TICKETS"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A non-empty body is saved to preferences before parsing, so the offline path in
                // refreshTickets later reparses exactly what was last received. An empty body
                // counts as no tickets and leaves the cache as it was.
                if(!response.equals("")){
                    AppController.getInstance().getPrefManager().setTickets(response);
                    parseUserTickets(response);
                }else{
                    showMessageSnackBar(getString(R.string.string_no_tickets_found));
                }
                // Both the success and error listeners stop the spinner that refreshTickets
                // started, so it cannot spin forever after a reply.
                setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setRefreshing(false);
                Log.e(TAG,"getUserTickets(): "+error.toString());
                showErrorSnackbar(getString(R.string.string_tickets_unsuccesful));
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                return params;
            }
        };

        getUserTicketRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,AppConstants.VALUE_VOLLEY_RETRIES,AppConstants.VALUE_VOLLEY_MULTIPLIER));
        getUserTicketRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(getUserTicketRequest);
    }

    //Initialize remote config variables
    private void initRemoteConfig() throws FirebaseRemoteConfigException {
        // Declared to throw FirebaseRemoteConfigException so that refreshTickets can tell
        // remote-config failures apart, although all its catch branches end the same way.
        AppController.getInstance().saveAESKey();
    }

    /**
     * Online, it starts the spinner, refreshes the remote config key and fires the ticket request;
     * the spinner is stopped by that request's listeners. Offline, it reparses the cached JSON. An
     * exception on the online path stops the spinner and shows the generic ticket error.
     */
    private void refreshTickets(){
        ConnectionUtils util = new ConnectionUtils(getApplicationContext());
        boolean hasErrorOccurred = false;
        if(util.hasInternet()) {
            try{
                setRefreshing(true);

                initRemoteConfig();
                getUserTickets();

            } catch (FirebaseRemoteConfigException FCREx) {
                Log.e(TAG, "refreshTickets() remote config -> " + FCREx.toString());
                hasErrorOccurred = true;

            }catch (NullPointerException NPEx){
                Log.e(TAG, "refreshTickets() null pointer -> " + NPEx.toString());
               hasErrorOccurred = true;
            }catch(Exception ee){
                Log.e(TAG, "refreshTickets() -> " + ee.toString());
                hasErrorOccurred = true;
            }
        }else{
            // There is no request to wait for offline, so the spinner is stopped here before the
            // cache is read.
            setRefreshing(false);

            // offline: show the cached tickets if there are any
            if(AppController.getInstance().getPrefManager().getTickets().equals(AppConstants.DEFAULT)){
                // Reached while the ticket cache still holds AppConstants.DEFAULT, the value this
                // code treats as nothing ever cached.
                showErrorSnackbar(getString(R.string.string_no_internet));
            }else{
                parseUserTickets(AppController.getInstance().getPrefManager().getTickets());
                showErrorSnackbar(getString(R.string.string_no_internet_tickets));
            }
        }

        // Set only by the catches on the online path. Exceptions thrown later inside the Volley
        // listeners do not reach here.
        if(hasErrorOccurred){
            setRefreshing(false);
            showErrorSnackbar(getString(R.string.string_error_tickets));
        }
    }

    /**
     * Picks an encryption key, encrypts the ticket's generated string and renders it as a QR image
     * off the main thread, then shows it in a dialog. Returns early with an error snackbar when no
     * key can be found.
     */
    private void showQRTicketDialog(final int position){
        Log.i(TAG, "showQRTicketDialog()");
        try{

            checkReadPhoneStatePermission();
            ConnectionUtils utils = new ConnectionUtils(this);
            if(utils.hasInternet()) {
                // Online, AppController's current key is preferred. Only an empty one falls back
                // to the stored copy, and then the user is told an old key is in use. Offline, the
                // stored copy is the only option.
                if(!AppController.getInstance().getAESKey().equals("")){
                    setEncryptionKey(AppController.getInstance().getAESKey());
                }else{
                    // The literal "aes_key" is treated as no key ever saved. In that case no QR is
                    // produced, because it could not be encrypted.
                    if(AppController.getInstance().getPrefManager().getAESKey().equals("aes_key")){
                        showErrorSnackbar(getString(R.string.string_no_encryption_key_returned));
                        return;
                    }else{
                        setEncryptionKey(AppController.getInstance().getPrefManager().getAESKey());
                        showMessageSnackBar(getString(R.string.string_message_old_aes_key));
                    }
                }
            }else{
                //no internet
                if(AppController.getInstance().getPrefManager().getAESKey().equals("aes_key")){
                    showErrorSnackbar(getString(R.string.string_no_encryption_key_returned));
                    return;
                }else {
                    setEncryptionKey(AppController.getInstance().getPrefManager().getAESKey());
                    showMessageSnackBar(getString(R.string.string_message_old_aes_key));
                }
            }

            // The 500 px QR carries a 20 px margin and the launcher icon as a logo scaled to 0.3.
            // The contents are computed now, on the calling thread, from the device id and the key
            // chosen above.
            new AwesomeQRCode.Renderer()
                    .contents(encrypt(myTicketsArray.get(position).generateTicket(deviceImei)))
                    .size(500).margin(20).logoScale(0.3f).dotScale(1)
                    .logo(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                    .renderAsync(new AwesomeQRCode.Callback() {
                        @Override
                        public void onRendered(AwesomeQRCode.Renderer renderer, final Bitmap bitmap) {


                            // renderAsync reports on a background thread, so building and showing
                            // the dialog is moved to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(TicketsActivity.this, R.style.myDialog));
                                    LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                                    View myDialogView = inflater.inflate(R.layout.dialog_qr_ticket, null);
                                    builder.setView(myDialogView);

                                    // Labels the code with type and reference, for example "VIP :
                                    // R123". The ticket is looked up again by position when
                                    // rendering finishes.
                                    String ticketTypeReference = String.format(Locale.getDefault(), "%s : %s", myTicketsArray.get(position).getTicketType(), myTicketsArray.get(position).getReference());
                                    TextView ticketType = myDialogView.findViewById(R.id.event_ticket_type);
                                    ticketType.setText(ticketTypeReference);

                                    ImageView qrCodeImage = myDialogView.findViewById(R.id.ticket_qr);
                                    qrCodeImage.setImageBitmap(bitmap);

                                    builder.setNeutralButton(TicketsActivity.this.getResources().getString(R.string.string_dismiss),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                    Log.w(TAG, "Ticket dismiss");
                                                }
                                            });

                                    builder.create().show();
                                }});
                        }

                        @Override
                        public void onError(AwesomeQRCode.Renderer renderer, Exception ee) {
                            showErrorSnackbar(getString(R.string.string_tickets_no_generate));
                            Log.e(TAG, "showUserTicket() qr -> " + ee.toString());
                        }
                    });
        }catch(IllegalArgumentException ee){
            showErrorSnackbar(getString(R.string.string_tickets_no_generate));
            Log.e(TAG, "showUserTicket() qr -> " + ee.toString());

        }catch(WriterException ee){
            showErrorSnackbar(getString(R.string.string_tickets_no_generate));
            Log.e(TAG, "showUserTicket() qr -> " + ee.toString());

        }catch(NullPointerException NPEx){
            showErrorSnackbar(getString(R.string.string_tickets_no_generate));
            Log.e(TAG, "showUserTicket() qr -> " + NPEx.toString());

        }catch(Resources.NotFoundException NFEx){
            showErrorSnackbar(getString(R.string.string_tickets_no_generate));
            Log.e(TAG, "showUserTicket() qr -> " + NFEx.toString());
        }
    }



    /**
     * Builds the action list from the ticket's pay and event status. "reserved" gives Pay, Copy
     * reference and Mail; "paid" with "pending" gives Display and Transfer; "paid" otherwise gives
     * Display only; any other status gives an empty list.
     */
    private void showTicketOverflowDialog(final int position) throws IndexOutOfBoundsException {
        Log.i(TAG, "showTicketOverflowDialog()");

        final ArrayList<String> options = new ArrayList<>();
        if(myTicketsArray.get(position).getPayStatus().equals("reserved")){
            options.add(getString(R.string.string_pay));
            options.add(getString(R.string.string_copy_reference));
            options.add(getString(R.string.action_tickets_mail));
        }

        if(myTicketsArray.get(position).getPayStatus().equals("paid")){
            if(myTicketsArray.get(position).getEventStatus().equals("pending")) {
                options.add(getString(R.string.string_display_ticket));
                options.add(getString(R.string.string_transfer_ticket));
            }else{
                options.add(getString(R.string.string_display_ticket));
            }
        }
        final ArrayAdapter<String> myDialogAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, options);
        AlertDialog.Builder mSingleChoiceDialog = new AlertDialog.Builder(this);
        // The index tapped is mapped back to an action by the same status tests. The switch cases
        // must stay in the order the options were added above, or a tap would run the wrong
        // action.
        mSingleChoiceDialog.setSingleChoiceItems(myDialogAdapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.i(TAG, "ticket option index " +which);

                // For a reserved ticket, index 1 copies the reference to the clipboard under the
                // ticket-reference label. Index 2 starts an email whose subject is that label
                // followed by the reference.
                if(myTicketsArray.get(position).getPayStatus().equals("reserved")){
                    dialog.dismiss();

                    switch (which){
                        case 0:
                            showPaymentDialog(myTicketsArray.get(position));

                            break;
                        case 1:
                            try {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(getString(R.string.string_ticket_reference), myTicketsArray.get(position).getReference());
                                clipboard.setPrimaryClip(clip);
                                showMessageSnackBar(getString(R.string.string_copied_reference));
                            } catch (NullPointerException ex) {
                                Log.e(TAG, "showTicketOverflowDialog() NullPointer -> " + ex.toString());
                                showErrorSnackbar(getString(R.string.string_cannot_copy_reference));
                            } catch (Exception ex) {
                                Log.e(TAG, "showTicketOverflowDialog() -> " + ex.toString());
                                showErrorSnackbar(getString(R.string.string_cannot_copy_reference));
                            }
                            break;
                        case 2:
                            emailTicketsHelp(getString(R.string.string_ticket_reference) + " " + myTicketsArray.get(position).getReference());
                            break;
                    }
                }
                else if(myTicketsArray.get(position).getPayStatus().equals("paid")){
                    dialog.dismiss();
                    switch (which){
                        case 0:
                            showQRTicketDialog(position);
                            break;
                        case 1:
                            showTransferTicketDialog(myTicketsArray.get(position));
                            break;
                    }
                }


            }
        });
        mSingleChoiceDialog.create().show();
    }

    /**
     * Warns that ownership will move and names the fee before starting the transfer. A failure,
     * including an unparsable fee, is logged and no dialog appears.
     */
    private void showTransferTicketDialog(final TicketEvent myticket) {
        Log.i(TAG, "showTransferTicketDialog()");
        try {

            // An empty remote value falls back to 170. A non-numeric value makes Integer.valueOf
            // throw NumberFormatException, which the outer catch logs.
            int ticketTransferCharges = AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_VALUE_TRANSFER_FEE).equals("") ? 170 : Integer.valueOf(AppController.getInstance().getRemoteConfigValue(AppConstants.TAG_VALUE_TRANSFER_FEE));

            String ticketRef = myticket.getReference();
            // For reference "R123" and fee 170 the last line reads "Fees of K 170 may apply".
            String message = String.format(Locale.getDefault(), "By transferring ticket Ref %s ," +
                            "ownership of this ticket will be transferred to another user and will no longer be accessible by you.\n\n" +
                            "Ensure you adhere to the Terms of Service for ticket transfers.\n\nFees of K %d may apply", ticketRef, ticketTransferCharges);

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.string_transfer_ticket) + " : " + myticket.getReference())
                    .setMessage(message)
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton(getString(R.string.string_transfer), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startTicketTransferProcess(myticket);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        } catch(NullPointerException NPEx) {
            Log.e(TAG, "showTransferTicketDialog() NPEX -> " + NPEx.toString());

        }catch (Exception ee){
            Log.e(TAG, "showTransferTicketDialog() -> " + ee.toString());
        }
    }

    private ProgressBar transferProgress;
    /**
     * Asks for the recipient's email or phone number. Only the Next button decides whether the
     * transfer continues; the text listener below only marks the field.
     */
    private void startTicketTransferProcess(final TicketEvent myTicket){
        Log.i(TAG, "startTicketTransferProcess()");
        LayoutInflater inflater = LayoutInflater.from(TicketsActivity.this);

        View transferView = inflater.inflate(R.layout.layout_ticket_transfer_input, null);

        transferProgress = transferView.findViewById(R.id.progress_transfer_ticket);

        inputRecipient = transferView.findViewById(R.id.input_phone_email);
        // Runs on each text change and puts an error on the field while the text matches neither
        // EMAIL_REGEX nor PHONE_REGEX. The error is a hint only and blocks nothing.
        inputRecipient.addTextChangedListener(new TransferTextValidator(inputRecipient) {
            @Override
            public void validate(TextView textView, String text) {
                if (!Pattern.compile(EMAIL_REGEX).matcher(text).matches()) {
                    Log.w(TAG,"email pattern not match");
                    if(!Pattern.compile(PHONE_REGEX).matcher(text).matches()){
                        inputRecipient.setError(getString(R.string.string_ticket_transfer_recipient_error));
                    }else{
                        Log.w(TAG, "phone pattern match");
                    }
                } else {
                    Log.w(TAG, "email pattern match");
                }
            }
        });

        new AlertDialog.Builder(TicketsActivity.this)
                .setTitle(getString(R.string.string_enter_phone_email))
                .setView(transferView)
                .setPositiveButton(getString(R.string.string_next), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.i(TAG, "clicked next ticket transfer");
                        // Validates again on submit. Valid input opens the transfer fragment with
                        // the typed text as recipient; invalid input shows a snackbar. The dialog
                        // closes in both cases, so a retry starts from the menu again.
                        if(isRecipientValidated(inputRecipient.getText().toString())){
                            Log.i(TAG, "Recipient validated");
                            showTicketTransferPaymentFragment(myTicket, inputRecipient.getText().toString());
                        }else {
                            Log.w(TAG, "Recipient not validated");
                            showMessageSnackBar(getString(R.string.string_ticket_transfer_recipient_error));
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

    }

    /**
     * Passes only the ticket reference and the recipient string to the fragment, and uses the
     * reference as its fragment tag.
     */
    private void showTicketTransferPaymentFragment(TicketEvent tevent, String recipient){
        Log.i(TAG, "showTicketTransferPaymentFragment()");

        transferTicketFragment = TransferTicketFragment.newInstance(tevent.getReference(), recipient);
        transferTicketFragment.show(getSupportFragmentManager(), tevent.getReference());
    }

    /**
     * True when the text fully matches either the email pattern or the ten-digit phone pattern.
     * For example "0971234567" gives true, while "97123" gives false.
     */
    private boolean isRecipientValidated(String recipient){
        boolean hasBeenValidated = true;
        if (!Pattern.compile(EMAIL_REGEX).matcher(recipient).matches()) {
            Log.w(TAG,"email pattern not match");
            if(!Pattern.compile(PHONE_REGEX).matcher(recipient).matches()){
                hasBeenValidated = false;
            }else{
                Log.w(TAG, "phone pattern match");
            }
        } else {
            Log.w(TAG, "email pattern match");
        }
        return hasBeenValidated;
    }

    /**
     * True only for exactly five letters or digits; see CODE_REGEX.
     */
    private boolean isCodeValidated(String code){
        return Pattern.compile(CODE_REGEX).matcher(code).matches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult()");
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
        if(result != null && result.getContents() != null){
            connectToWiFi(result.getContents());
        }else{
            Log.e(TAG, "onActivityResult() empty QR");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.w(TAG, "onRequestPermissionsResult()");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case CHECK_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //if the permission has been accepted
                    checkCameraPermission();
                } else {
                    //if the permission has been denied
                    showCameraPermissionRationale();
                }
                break;
            case ACCESS_WIFI_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //if the permission has been accepted
                    checkAccessWiFiPermission();
                } else {
                    //if the permission has been denied
                    showAccessWifiPermissionRationale();
                }
                break;
            case CHANGE_WIFI_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //if the permission has been accepted
                    checkChangeWiFiPermission();
                } else {
                    //if the permission has been denied
                    showChangeWifiPermissionRationale();
                }
                break;
            case READ_PHONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                   deviceImei = AppController.getInstance().getDeviceImei();
                } else {
                    //if the permission has been denied
                    showReadPhoneStatePermissionRationale();
                }
                break;

            case CALL_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkCallPermission();
                } else {
                    showCallPermissionRationale();
                }
                break;
            case SMS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkSMSPermission();
                } else {
                    showSMSPermissionRationale();
                }
                break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tickets, menu);

        MenuItem wifi = menu.findItem(R.id.action_event_wi_fi);

        if (AppController.getInstance().getRemoteConfigValue("EVENT_WI_FI").equals("true")) {
            Log.i(TAG, "Event Wi-Fi activated");
            wifi.setVisible(true);
        }else{
            wifi.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mCurrentItem) {
        // Home navigates up to the parent activity. Each handled item breaks and returns false;
        // only ids not listed here return true.
        switch(mCurrentItem.getItemId()){
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return false;

            case R.id.action_tickets_mail:
                showTicketsMailDialog();
                break;

            case R.id.action_tickets_help:
                startTicketsHelpActivity();
                break;
            case R.id.action_redeem_ticket:
                showRedeemTicketDialog();
                break;
            case R.id.action_ticket_refresh:
                refreshTickets();
                break;

            case R.id.action_event_wi_fi:
               scanWiFiQrCode();
                break;

            default:
                return true;
        }
        return false;
    }

    /**
     * Stores AppController's current key in preferences only when online and the key is non-empty.
     * It returns the result of that store, or false when nothing was written.
     */
    private boolean saveOfflineAESKey(){
        boolean saved = false;
        ConnectionUtils utils = new ConnectionUtils(this);
        if(utils.hasInternet()) {
            if (!AppController.getInstance().getAESKey().equals("")) {
                saved = AppController.getInstance().getPrefManager().setAESKey(AppController.getInstance().getAESKey());
            } else {
                Log.e(TAG, "saveOfflineAESKey() empty aes key returned");
            }
        }else{
            //you have no internet connection.
            Log.e(TAG, "saveOfflineAESKey() no internet");
        }
        return saved;
    }

    /**
     * Asks for a redemption code and sends it for redemption only if it passes CODE_REGEX on Next.
     * Any failure while building the dialog is logged.
     */
    private void showRedeemTicketDialog(){
        Log.i(TAG, "showRedeemTicketDialog()");
        try{
            LayoutInflater inflater = LayoutInflater.from(TicketsActivity.this);

            View redemptionView = inflater.inflate(R.layout.layout_ticket_redeem_input, null);

            txtRedeemCode = redemptionView.findViewById(R.id.input_redeem_code);
            // Marks the field with an error while the text is not exactly five letters or digits,
            // for example after typing "AB1".
            txtRedeemCode.addTextChangedListener(new RedeemCodeValidator(txtRedeemCode) {
                @Override
                public void validate(TextView textView, String text) {
                    if (!Pattern.compile(CODE_REGEX).matcher(text).matches()) {
                        Log.w(TAG,"code pattern not match");

                        txtRedeemCode.setError(getString(R.string.string_ticket_redeem_error));
                    } else {
                        Log.w(TAG, "code pattern match");
                    }
                }
            });

            new AlertDialog.Builder(TicketsActivity.this)
                    .setTitle(getString(R.string.string_ticket_redemption))
                    .setView(redemptionView)
                    .setPositiveButton(getString(R.string.string_next), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog closes whether or not the code is valid; an invalid code
                            // only produces the error snackbar.
                            if (isCodeValidated(txtRedeemCode.getText().toString())) {
                                Log.i(TAG, "Code validated");
                                showTicketRedemptionProgress(txtRedeemCode.getText().toString());
                            } else {
                                Log.w(TAG, "Code not validated");
                                showMessageSnackBar(getString(R.string.string_ticket_redeem_error));
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.string_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }catch(Exception ee){
            Log.e(TAG, "showRedeemTicketDialog() -> " + ee.toString());
        }
    }

    /**
     * Keeps a progress dialog up until the reply or error arrives, because both listeners dismiss
     * it.
     */
    private void showTicketRedemptionProgress(final String redemptionCode){
        Log.i(TAG, "showTicketRedemptionProgress()");
        final ProgressDialog redeemProgressDialog = new ProgressDialog(this);
        redeemProgressDialog.setTitle("Redeem Ticket");
        redeemProgressDialog.setMessage("Processing...");
        redeemProgressDialog.show();

        // Posts to the URL configured under URL_REDEEM_TICKET, or to the built-in address when
        // that lookup is empty. An empty reply dismisses the progress dialog and shows nothing
        // else.
        StringRequest redeemTicketRequest = new StringRequest(Request.Method.POST, AppController.getInstance().getURL("URL_REDEEM_TICKET").equals("") ? "https://apps.ticketvendor.example/phwando/redeem_ticket.php" : AppController.getInstance().getURL("URL_REDEEM_TICKET"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                redeemProgressDialog.dismiss();

                if(!response.equals("")){
                    parseRedemptionResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                redeemProgressDialog.dismiss();
                Log.e(TAG, "showTicketRedemptionProgress() volley -> " + error.toString());
                showErrorSnackbar(getString(R.string.string_volley_error));
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("userid", AppController.getInstance().getPrefManager().getUserId());
                params.put("redeem_code", redemptionCode);
                // Reads the IMEI from AppController at send time rather than using the cached
                // deviceImei field.
                params.put("imei", AppController.getInstance().getDeviceImei());
                return params;
            }
        };

        redeemTicketRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,AppConstants.VALUE_VOLLEY_RETRIES,AppConstants.VALUE_VOLLEY_MULTIPLIER));
        redeemTicketRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(redeemTicketRequest);
    }

    /**
     * Reads the reply as a JSON array: index 1 is the status, index 2 the message, and for
     * "duplicate" index 3 is who redeemed and index 4 when. Index 0 is not read, and a too-short
     * array throws JSONException, which is logged.
     */
    private void parseRedemptionResponse(String response){
        Log.i(TAG, "parseRedemptionResponse()");
        try{
            String status, message=AppConstants.DEFAULT, redeemedBy=AppConstants.DEFAULT, redeemedTime=AppConstants.DEFAULT;


            JSONArray redemptionArray = new JSONArray(response);
            status = redemptionArray.getString(1);
            message = redemptionArray.getString(2);

            // For status "duplicate", message "Redeemed", by "user42" and time "t1", the dialog
            // reads "Redeemed by user42 at t1".
            if(status.equals("duplicate")){
                 redeemedBy = redemptionArray.getString(3);
                 redeemedTime = redemptionArray.getString(4);
                 message = String.format(Locale.getDefault(), "%s by %s at %s", message, redeemedBy, redeemedTime);
            }else{
                message = String.format(Locale.getDefault(), "%s", message);
            }

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.string_ticket_redemption))
                    .setNeutralButton(getString(R.string.string_dismiss), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setMessage(message);

            // "success" gets the checked icon, while "failed" and "duplicate" get the cancel icon.
            // Any other status shows the message with no icon.
            if(status.equals("success")){
                mBuilder.setIcon(R.drawable.ic_checked);
            }else if(status.equals("failed") || status.equals("duplicate")){
                mBuilder.setIcon(R.drawable.ic_cancel);
            }
            mBuilder.create().show();

        }catch(JSONException JEx){
            Log.e(TAG, "parseRedemptionResponse() JSON -> "+ JEx.toString());

        }catch(Exception ee){
            Log.e(TAG, "parseRedemptionResponse() -> " + ee.toString());

        }
    }

    /**
     * Opens the ZXing scanner limited to QR codes, with a prompt and a beep. The result comes back
     * through onActivityResult.
     */
    private void scanWiFiQrCode(){
        if(checkCameraPermission()) {
            new IntentIntegrator(TicketsActivity.this)
                    .setDesiredBarcodeFormats("QR_CODE")
                    .setPrompt(getString(R.string.text_scan_qr))
                    .setBeepEnabled(true)
                    .initiateScan();
        }else{
            showCameraPermissionRationale();
        }
    }

    /**
     * Parses a Wi-Fi QR payload of the form WIFI:S:ssid;T:type;P:password;; and joins that network
     * once both Wi-Fi permissions are held.
     */
    private void connectToWiFi(String scanresult){
        Log.i(TAG, "connectToWiFi()");
        String[] ssidArray = scanresult.split(";");
        // WIFI:S:<ssid>;T:<type>;P:<password>;; with the fields in any order; a backslash escapes ; , : or itself
        String SSID = "", PASSWORD = "";
        // Splits only on semicolons without a backslash in front, then removes a backslash before
        // any character. For example "WIFI:S:Hall\;A;T:WPA;P:pw;;" gives fields "S:Hall\;A",
        // "T:WPA" and "P:pw", so the SSID is "Hall;A" and the password is "pw".
        for (String field : scanresult.replaceFirst("^WIFI:", "").split("(?<!\\\\);")) {
            if (field.startsWith("S:")) SSID = field.substring(2).replaceAll("\\\\(.)", "$1");
            if (field.startsWith("P:")) PASSWORD = field.substring(2).replaceAll("\\\\(.)", "$1");
        }
        Log.w(TAG, "SSID -> "+SSID);
        // Payloads without the WIFI: prefix, or without a non-empty S: field, are dropped without
        // any message. This check comes after parsing, so the prefix test is on the untouched scan
        // text.
        if (!scanresult.startsWith("WIFI:") || SSID.isEmpty()) return;

        if(checkAccessWiFiPermission() && checkChangeWiFiPermission()) {
            //wifi connection required
            ConnectionUtils wifiConn = new ConnectionUtils(this);

            //check if already connected to wi-fi
            if (wifiConn.isConnectedToWifi()) {
                // An existing Wi-Fi connection is dropped before the new one is attempted. The
                // result of disconnecting is only logged.
                Log.i(TAG, "Wi-Fi connection details -> " + wifiConn.getConnectedWifi());
                Log.i(TAG, "disconnect wifi -> " + wifiConn.disconnectWifi());

            }

            // The T: field is never read. An open network therefore arrives with an empty
            // password, and the type is left to ConnectionUtils.
            wifiConn.connectToWifi(SSID, PASSWORD);
        }else{
            // Both rationale snackbars are shown whichever permission is missing.
            showAccessWifiPermissionRationale();
            showChangeWifiPermissionRationale();
        }
    }

    /**
     * Offers three routes: Dismiss, opening the help web page, or composing an email with the
     * generic help subject.
     */
    private void showTicketsMailDialog(){
        Log.d(TAG, "showTicketsMailDialog()");
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.string_tickets_help))
                .setMessage(getString(R.string.string_message_tickets_help))
                .setNegativeButton(getString(R.string.string_dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(getString(R.string.string_tickets_help), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startTicketsHelpActivity();
                    }
                })
                .setPositiveButton(getString(R.string.action_tickets_mail), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            emailTicketsHelp(getString(R.string.string_tickets_help));
                        }catch (ActivityNotFoundException ANFEx){
                            showMessageSnackBar(getString(R.string.string_no_browser_found));
                            Log.e(TAG, "showTicketsMailDialog(): "+ANFEx.toString());
                        }catch (Exception ee){
                            Log.e(TAG, "showTicketsMailDialog(): "+ee.toString());
                            showMessageSnackBar(getString(R.string.string_no_browser_found));
                        }
                    }
                }).show();
    }

    /**
     * Sends WebViewActivity the key name "URL_TICKETS_HELP" and a title, not a URL.
     */
    private void startTicketsHelpActivity(){
        Intent ticketHelpIntent = new Intent(this, WebViewActivity.class);
        ticketHelpIntent.putExtra("bundle", getTicketHelpBundle());
        startActivity(ticketHelpIntent);
    }

    private Bundle getTicketHelpBundle(){
        Bundle ticketHelpBundle = new Bundle();
        ticketHelpBundle.putString("url_tag", "URL_TICKETS_HELP");
        ticketHelpBundle.putString("title", getString(R.string.string_tickets_help));
        return ticketHelpBundle;
    }

    /**
     * Opens a chooser for mail apps using the message/rfc822 type, with the recipient taken from a
     * string resource. A device with no mail app gets a snackbar instead of a crash.
     */
    private void emailTicketsHelp(String mailSubject){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent .putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.phwando_tickets_email)});
        emailIntent .putExtra(Intent.EXTRA_SUBJECT, mailSubject);

        try {
            startActivity(Intent.createChooser(emailIntent, "Email "+getString(R.string.app_name)+" Ticketing..."));
        } catch (ActivityNotFoundException ex) {
            showMessageSnackBar(getString(R.string.string_email_client_not_found));
            Log.e(TAG, "sendEmail() :No email clients -> "+ex.toString());
        }
    }

    /**
     * Indefinite snackbar in the default colours that stays until OK is tapped. As with
     * showErrorSnackbar, a failure to build it is only logged.
     */
    private void showMessageSnackBar(String message){
        Log.i(TAG, "showMessageSnackBar()");
        try {
            final Snackbar snack = Snackbar.make(ticketsCoordinator, message, Snackbar.LENGTH_INDEFINITE);
            snack.setAction(getString(R.string.string_ok), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snack.dismiss();
                }
            });

            snack.show();
        } catch(Exception ee){
            Log.e(TAG ,"showMessageSnackBar() -> " + ee.toString());
        }
    }

    /**
     * Sets ViewConfiguration's private static sHasPermanentMenuKey to false through reflection, so
     * the action bar shows its overflow button even on devices with a hardware menu key. If the
     * field is absent, the lookup throws and the failure is only logged.
     */
    private void forceOverFlowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ee) {
            Log.e(TAG, "forceOverFlowMenu() " + ee.toString());

        }
    }

    /**
     * Guards against the refresh layout not being found yet, so a refresh that fails early cannot
     * crash while it stops the spinner.
     */
    private void setRefreshing(boolean yesNo){
        try{
            ticketsRefreshLayout.setRefreshing(yesNo);

        } catch (Exception ee) {
            Log.e(TAG, "setRefreshing() -> " +ee.toString());
        }
    }

    /**
     * Callback RecyclerTouchListener uses to report a tap or long press along with the adapter
     * position of the row under the finger.
     */
    public static interface ClickListener {
        public void onClick(View view, int position);
        public void onLongClick(View view, int position);
    }

    /**
     * Detects taps and long presses on list rows by passing every touch event through a
     * GestureDetector without consuming any of them, so scrolling and the row views keep working.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {
        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            // The detector is built once with the RecyclerView captured, so row lookups in
            // onLongPress use the coordinates of the pressing event.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                // Fires when a press is held. The row under the touch point is found again here,
                // and nothing happens if the press lands between rows.
                @Override
                public void onLongPress(MotionEvent e) {
                    Log.w(TAG, "onLongPress() Listener");
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        /**
         * Every event is fed to the detector, but onClick runs only when it reports a completed
         * single tap over a row. Returning false keeps the event flowing to the RecyclerView and
         * its children.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        /**
         * Left empty because interception never returns true, so no touch stream is taken over by
         * this listener.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
