/*
 * Lets a user submit an event through a form of spinners, text fields, date and time pickers and a
 * poster image, and sends it with Volley. On creation it queues requests for an upload token and
 * for the organiser, location and event-type lists that fill the spinners, and each list starts
 * with a placeholder at index 0. Submitting checks the form, then sends the poster to
 * AppConstants.IMGUR_ADD_IMG and the event to the add-event URL at the same time. The static
 * fields imgurResponse and eventId hold each reply, so whichever reply arrives second calls
 * updateMediaLink to attach the hosted link to the new event. A poster comes from the system
 * picker, after a storage-permission check on API 23 and later, or from an image shared into the
 * activity, and swipe-to-refresh reloads the lists and clears the form.
 */
package com.belvodor.phwando.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppConstants;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.util.connection.ConnectionUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEventActivity extends AppCompatActivity
        implements View.OnFocusChangeListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Each spinner shows one of the name lists below, and its selected position is used as an
     * index into the matching id list when the event is posted.
     */
    private AppCompatSpinner spinnerEventType, spinnerOrganiser, spinnerLocation;
    private AppCompatButton btnChoose;

    private EditText txtTitle, txtPrice, txtStartDate, txtEndDate, txtStartTime, txtEndTime, txtDescription;

    /**
     * Display names for the spinners, filled by the getValues responses. Each starts with a
     * placeholder entry at index 0.
     */
    private List<String> eventType, organiserName, locationName;

    /**
     * Ids appended in step with the name lists, so organiserId.get(i) belongs to
     * organiserName.get(i). Index 0 holds the placeholder text rather than a real id, which is why
     * validateEvent rejects position 0.
     */
    private List<String> eventTypeId, organiserId, locationId;

    /**
     * Replaced each time a picker opens: "HH:mm" for times and "yyyy-MM-dd" for dates. The picker
     * callbacks read this field when they run.
     */
    private SimpleDateFormat dateFormat;
    private DatePickerDialog dpDialog;
    /**
     * calendar keeps the last picked date and time between picks, so a new picker opens on the
     * previous choice. nowCalendar is captured once in assignResources and is the earliest date
     * chooseDate accepts.
     */
    private Calendar calendar, nowCalendar;
    /**
     * mHour and mMinute are set only in onTimeSet, so the first time picker opens at 00:00.
     */
    private int mYear, mMonth, mDay, mHour, mMinute;

    /**
     * Null until a poster is chosen or shared in. validateEvent requires it, and reset clears it
     * so each event needs its own poster.
     */
    private Uri selectedImg;

    /**
     * The request codes tell the picker result in onActivityResult and the permission result in
     * onRequestPermissionsResult apart from other results.
     */
    private static int IMAGE_REQUEST_CODE = 1738;
    private static final int STORAGE_PERMISSION = 4444;

    private CoordinatorLayout coordinatorAddEvent;
    private SwipeRefreshLayout swipeAddEvent;

    /**
     * These are static, so they are shared by every instance of this activity and outlive it.
     * token comes from getValues. An empty imgurResponse or eventId means that reply has not
     * arrived yet or was cleared.
     */
    private static String TAG = AddEventActivity.class.getSimpleName(),
            imgurResponse = "", token, eventId = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Everything in this try is set-up. If any step throws, the exception is only logged
            // and the finally block still handles a shared image.
            setContentView(R.layout.activity_add_event);


            // Has to run before the calls below: setSwipeRefreshing, the listeners and the spinner
            // setters all use the views and calendars it looks up.
            assignResources();

            setSwipeRefreshing(true);

            // Only queues the requests. The spinners are filled later, when their responses
            // arrive.
            getValues();

            Toolbar toolbar = findViewById(R.id.toolbar_add_event);
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle(getString(R.string.string_add_event));

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // A flag value of 1 shows the notice. Only the OK button writes 0, so closing the
            // dialog another way (AlertDialog is cancelable by default) leaves the flag at 1 and
            // the notice comes back next time.
            if (AppController.getInstance().getPrefManager().getFirstEvent() == 1) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.action_add_event))
                        .setMessage("Make sure you are uploading a valid event with accurate information as you will be " +
                                "legally responsible for any false advertisements claims as per our Privacy Policy.\n\n" +
                                "If an organiser or location is not showing please email us by clicking the mail icon on" +
                                " the top right corner")
                        .setIcon(R.mipmap.ic_launcher)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.getInstance().getPrefManager().setFirstEvent(0);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            Log.e(TAG, "onCreate(): " + e.toString());
        } finally {
            try {
                // A share to this activity carries ACTION_SEND with an image MIME type and the
                // image in EXTRA_STREAM. Other intents are left alone.
                final Intent intent = getIntent();
                if (intent != null) {
                    final String action = intent.getAction();
                    final String type = intent.getType();
                    if (Intent.ACTION_SEND.equals(action) && type != null) {
                        if (type.startsWith("image/")) {
                            // setImageURI uses btnChoose, so if set-up failed before that view was
                            // found, the NullPointerException is caught below and only logged.
                            setImageURI((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                        }
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, "onCreate(): inner NPEX -> " + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "onCreate(): inner -> " + e.toString());
            }
        }
    }

    /**
     * Clicked from the layout. Before API 23, storage permission is granted at install, so the
     * picker opens straight away.
     */
    public void chooseImage(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkStoragePermission();
        } else {
            showPosterDialog();
        }
    }

    /**
     * A missing permission leads to one of two paths: the rationale snackbar when the platform
     * says one should be shown, or a direct request. The result comes back through
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showStorageRationale();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION);
            }
        } else {
            showPosterDialog();
        }
    }

    private void showPosterDialog() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");

        Intent chooser = Intent.createChooser(intent, "Select a poster");
        startActivityForResult(chooser, IMAGE_REQUEST_CODE);
    }

    private void showStorageRationale() {
        // LENGTH_INDEFINITE keeps the message on screen until the user acts. Its Allow action
        // makes the same permission request as checkStoragePermission.
        Snackbar.make(coordinatorAddEvent, R.string.string_storage_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.string_allow, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(AddEventActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                STORAGE_PERMISSION);
                    }
                }).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == STORAGE_PERMISSION) {
            // An empty grantResults means the request was interrupted, and it is treated as a
            // denial.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Calling checkStoragePermission again now finds the permission granted and opens
                // the picker, so the grant path and the already-granted path end in the same
                // place.
                checkStoragePermission();
            } else {
                // A denial shows the rationale again, whose Allow action asks once more. The user
                // can keep retrying from this screen.
                showStorageRationale();
            }
        }
    }

    private void uploadImage() {
        // Read now: a retry rebuilds the body after a successful add may have reset the form.
        final String image = encodeImage(selectedImg), title = txtTitle.getText().toString();
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                AppConstants.IMGUR_ADD_IMG,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.w(TAG, "imgur -> " + response);
                        // An empty body is ignored, so imgurResponse keeps whatever it held
                        // before.
                        if (!response.equals("")) {
                            imgurResponse = response;
                            // The link is attached here if the event response has already stored
                            // eventId; otherwise the event response attaches it.
                            if (!eventId.equals("")) {
                                updateMediaLink();
                            }else{
                                Log.e(TAG,"uploadImage() empty event id");
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        Log.e(TAG, "uploadImage(): " + error.toString());
                        Log.e(TAG, "finish/error upload");

                        // Cleared so that the event response does not try to attach a link from an
                        // earlier upload.
                        imgurResponse = "";
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Uses the token fetched by getValues. It is read when Volley asks for headers,
                // not when the request is created.
                params.put("Authorization", "Bearer " + token);
                return params;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The image was encoded when the request was queued; it is null if the image could
                // not be read.
                params.put(AppConstants.IMGUR_TAG_IMAGE, image);
                params.put(AppConstants.IMGUR_TAG_TITLE, title);
                // Builds a name from the clock each time the body is built, so two requests do not
                // share a name.
                params.put(AppConstants.IMGUR_TAG_NAME, String.valueOf(System.currentTimeMillis()));

                return params;
            }
        };
        // DefaultRetryPolicy multiplies the timeout by the multiplier after each failed attempt,
        // up to the retry count. Caching is turned off because each upload is a new POST.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        postRequest.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(postRequest);
    }

    public void hideSoftKeyboard() {
        try {
            // Only hides the keyboard when a view holds focus, since its window token is needed. A
            // flags value of 0 hides it however it was opened.
            if (this.getCurrentFocus() != null) {
                InputMethodManager inputMethodManager = (InputMethodManager)
                        getSystemService(Activity.INPUT_METHOD_SERVICE);

                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        0);

            }
        } catch (Exception e) {
            Log.e(TAG, "hideSoftKeyboard(): " + e.toString());
        }
    }

    /**
     * The View parameter is not used, which lets the retry snackbars call this with null. The
     * checks run in order and only the first failing one shows a message; for example, a
     * 51-character title is rejected even when later fields are empty.
     */
    public void validateEvent(View v) {
        ConnectionUtils c = new ConnectionUtils(this);
        if (c.hasInternet()) {
            // Position 0 is the placeholder added in getValues. A spinner whose list never loaded
            // also reports position 0, or an invalid position, and is rejected too.
            if (spinnerLocation.getSelectedItemPosition() == 0) {
                showSnackbarMessage(getString(R.string.string_choose_location));
                return;
            }  else if (spinnerOrganiser.getSelectedItemPosition() == 0) {
                showSnackbarMessage(getString(R.string.string_choose_organiser));
                return;
            } else if (spinnerEventType.getSelectedItemPosition() == 0){
                showSnackbarMessage(getString(R.string.string_choose_event_type));
                return;
            } else if (txtTitle.getText().toString().length() == 0 || txtTitle.getText().toString().length() > 50){
                showSnackbarMessage(getString(R.string.string_check_event_title_length));
                return;
            } else if (txtPrice.getText().toString().equals("")) {
                showSnackbarMessage(getString(R.string.string_enter_price));
                return;
            } else if (selectedImg == null){
                showSnackbarMessage(getString(R.string.string_select_event_poster));
                return;
            } else if (txtStartDate.getText().toString().equals("")) {
                showSnackbarMessage(getString(R.string.string_choose_start_date));
                return;
            } else if (txtEndDate.getText().toString().equals("")){
                showSnackbarMessage(getString(R.string.string_choose_end_date));
                return;
            } else if (txtStartTime.getText().toString().equals("")) {
                showSnackbarMessage(getString(R.string.string_choose_start_time));
                return;
            } else if (txtEndTime.getText().toString().equals("")){
                showSnackbarMessage(getString(R.string.string_choose_end_time));
                return;
            } else if (txtDescription.getText().toString().equals("") || txtDescription.getText().toString().length() > 5000) {
                showSnackbarMessage(getString(R.string.string_check_event_description));
                return;
            } else {
                uploadEvent();
            }
        } else {
            showSnackbarMessage(getString(R.string.string_no_internet));
        }
    }

    /**
     * Starts the image upload first, then queues the event request. Both run at the same time, and
     * whichever answers last attaches the poster's link to the event.
     */
    private void uploadEvent() {
        hideSoftKeyboard();
        // Queued before the event request, but the two run at the same time and neither waits for
        // the other.
        uploadImage();
        // The dialog covers only the event request. It is dismissed by either listener, and the
        // image upload keeps going after that.
        final ProgressDialog uploadDialog = new ProgressDialog(this);
        uploadDialog.setTitle(getString(R.string.app_name));
        uploadDialog.setMessage(getString(R.string.string_adding_event));
        uploadDialog.show();

        // getURL is looked up twice. An empty result falls back to the fixed add-event address.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_ADD_EVENT").equals("")?
                        "https://apps.eventhost.example/app/add_event_new.php":
                        AppController.getInstance().getURL("URL_ADD_EVENT"),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response);
                        uploadDialog.dismiss();

                        try{
                            // The server replies with a JSON array. Element 1 carries the status
                            // text and, on success, element 2 carries the new event id; element 0
                            // is not read. For example, a status of "success" and an id "42" set
                            // eventId to "42".
                            JSONArray input = new JSONArray(response);

                            if (input.getString(1).contains("success")){
                                eventId = input.getString(2);
                                // the poster may have been uploaded before the event was added
                                if (!imgurResponse.equals("")) updateMediaLink();
                                // reset runs after the link check, and it does not touch eventId
                                // or imgurResponse, so the link update still has both values.
                                reset();
                                showSnackbarMessage(getString(R.string.string_event_add));
                            } else if (input.getString(1).contains("failed")){
                                Snackbar.make(coordinatorAddEvent, R.string.string_event_add_not, Snackbar.LENGTH_INDEFINITE)
                                        .setAction(R.string.string_retry,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Retrying goes through the full validation again
                                                        // with the current form, which also uploads the
                                                        // poster again.
                                                        validateEvent(null);
                                                    }
                                                }).show();
                            }
                        }catch (JSONException e){
                            Log.e(TAG, "uploadEvent() onResponse: JSON -> " + e.toString());
                        }catch (Exception e){
                            Log.e(TAG, "uploadEvent() onResponse -> " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                uploadDialog.dismiss();
                Log.e(TAG, "uploadEvent(): " + error.toString());
                Snackbar.make(coordinatorAddEvent, R.string.string_event_add_not, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.string_retry, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                validateEvent(null);
                            }
                        }).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The form is read when Volley builds the body, not when this method runs. Each
                // spinner's position picks the id at the same index in its id list.
                Map<String, String> params = new HashMap<>();
                params.put("title", txtTitle.getText().toString());
                params.put("price", txtPrice.getText().toString());
                params.put("event_description", txtDescription.getText().toString());
                params.put("start_date", txtStartDate.getText().toString());
                params.put("end_date", txtEndDate.getText().toString());
                params.put("start_time", txtStartTime.getText().toString());
                params.put("end_time", txtEndTime.getText().toString());
                params.put("location_id", locationId.get(spinnerLocation.getSelectedItemPosition()));
                params.put("organiser_id", organiserId.get(spinnerOrganiser.getSelectedItemPosition()));
                params.put("event_type_id", eventTypeId.get(spinnerEventType.getSelectedItemPosition()));
                params.put("email_address", AppController.getInstance().getPrefManager().getEmail());

                return params;
            }

        };
        strReq.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq);
    }

    private void updateMediaLink(){
        try {
            // Expects the upload reply to be an object whose data object has a link string. A
            // missing key throws JSONException, which is logged, and no request is sent.
            JSONObject data = new JSONObject(imgurResponse);
            final String link = data.getJSONObject(AppConstants.IMGUR_TAG_DATA).getString(AppConstants.IMGUR_TAG_LINK);

            Log.i(TAG, "updateMediaLink() link -> " + link);
            StringRequest strReq = new StringRequest(Request.Method.POST,
                    AppController.getInstance().getURL("URL_UPDATE_MEDIA_LINK").equals("")?
                            "https://apps.eventhost.example/app/update_media_link.php":
                            AppController.getInstance().getURL("URL_UPDATE_MEDIA_LINK"),
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            Log.i(TAG, "updateMediaLink() response -> " +  response);
                            // Clearing eventId after the server answers stops a later image reply
                            // from attaching its link to this event. The error listener leaves
                            // eventId as it is.
                            eventId = "";
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "updateMediaLink() error -> " + error.toString());
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    // eventId is read when the body is built, so it is the id stored by the event
                    // response.
                    params.put("event_id", eventId);
                    params.put("media_link", link);

                    return params;
                }

            };
            strReq.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                    AppConstants.VALUE_VOLLEY_RETRIES,
                    AppConstants.VALUE_VOLLEY_MULTIPLIER));
            strReq.setShouldCache(false);

            // The request is built before this check but only queued when the link is non-empty.
            if (!link.equals("")) {
                AppController.getInstance().addToRequestQueue(strReq);
            } else {
                Log.e(TAG, "updateMediaLink() no media link");
            }
        }catch(JSONException e){
            Log.e(TAG, "updateMediaLink() JSON -> " + e.toString());
        }catch(NullPointerException e){
            Log.e(TAG, "updateMediaLink() NP -> " + e.toString());
        }catch(Exception e){
            Log.e(TAG, "updateMediaLink() -> " + e.toString());
        }
    }

    /**
     * id is a view id and selects which text field receives the formatted time. For example,
     * picking 9:05 in the 24-hour picker (the final true) writes "09:05" under "HH:mm".
     */
    public void chooseTime(int id){
        hideSoftKeyboard();
        dateFormat = new SimpleDateFormat("HH:mm",
                Locale.getDefault());

        TimePickerDialog tpDialog = new TimePickerDialog(this, R.style.datepicker,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mHour = hourOfDay;
                        mMinute = minute;
                        // The time is written into the shared calendar, so that calendar now
                        // carries both the last picked date and the last picked time.
                        calendar.set(Calendar.HOUR_OF_DAY, mHour);
                        calendar.set(Calendar.MINUTE, mMinute);
                        if (id == R.id.input_start_time) {
                            txtStartTime.setText(dateFormat.format(calendar.getTime()));
                        } else if (id == R.id.input_end_time) {
                            txtEndTime.setText(dateFormat.format(calendar.getTime()));
                        }

                    }
                }, mHour, mMinute, true);
        tpDialog.show();
    }

    public void chooseDate(final int id){
        hideSoftKeyboard();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());

        // Seeds the picker from calendar, so it opens on the last accepted date, or today the
        // first time.
        mYear = calendar.get(Calendar.YEAR);
        mMonth = calendar.get(Calendar.MONTH);
        mDay = calendar.get(Calendar.DAY_OF_MONTH);

        dpDialog = new DatePickerDialog(this, R.style.datepicker,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {

                        // chosenDate keeps the current time of day, because getInstance starts at
                        // now and set changes only year, month and day. Today therefore compares
                        // later than nowCalendar, which was captured at set-up, and is accepted;
                        // any earlier day is before it and is rejected.
                        Calendar chosenDate = Calendar.getInstance();
                        chosenDate.set(year, monthOfYear, dayOfMonth);

                        if (chosenDate.getTime().before(nowCalendar.getTime())) {
                            // On rejection the dialog closes, a message is shown and chooseDate
                            // reopens itself on the last accepted date. This repeats until a valid
                            // day is picked or the picker is cancelled.
                            dpDialog.dismiss();
                            showSnackbarMessage(getString(R.string.string_choose_correct_date));
                            chooseDate(id);
                            return;
                        } else {
                            mYear = year;
                            mMonth = monthOfYear;
                            mDay = dayOfMonth;
                            calendar.set(Calendar.YEAR, mYear);
                            // Both DatePicker and Calendar count months from 0, so monthOfYear
                            // goes in unchanged. "MM" then prints month index 0 as "01".
                            calendar.set(Calendar.MONTH, mMonth);
                            calendar.set(Calendar.DAY_OF_MONTH, mDay);

                            if (id == R.id.input_start_date) {
                                txtStartDate.setText(dateFormat.format(calendar.getTime()));
                            } else if (id == R.id.input_end_date) {
                                txtEndDate.setText(dateFormat.format(calendar.getTime()));
                            }
                        }

                    }
                }, mYear, mMonth, mDay);
        dpDialog.show();
    }

    private void getValues(){
        // New lists on every call, so a refresh does not add to the old entries. The adapters
        // still show the old lists until each response calls its setter.
        organiserId = new ArrayList<>();
        organiserName = new ArrayList<>();

        locationId = new ArrayList<>();
        locationName = new ArrayList<>();

        eventType = new ArrayList<>();
        eventTypeId = new ArrayList<>();

        // This constructor with only a URL sends a GET. The token is taken from the first object
        // in the returned array.
        JsonArrayRequest jArr = new JsonArrayRequest(AppConstants.IMGUR_GET_TOKEN,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // the response carries the upload token, so only its size is logged
                        Log.i("IMGUR", "token response items -> " + response.length());
                        try{
                            JSONObject tokenObj = response.getJSONObject(0);
                            token = tokenObj.getString(AppConstants.IMGUR_TAG_TOKEN);
                        }catch (Exception e){
                            Log.e(TAG, "getValues(): token " + e.toString());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getValues(): token " + error.toString());

                        // Each error listener stops the refresh indicator. The other lists may
                        // still be loading at this point.
                        setSwipeRefreshing(false);
                    }
                });
        jArr.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        jArr.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jArr);

        // The three list requests are POSTs with a null body. Their responses can arrive in any
        // order, and each one fills only its own pair of lists.
        jArr = new JsonArrayRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_GET_ALL_ORGANISERS"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // The placeholder is added first so that index 0 always means nothing
                            // chosen, and every server row lands one index higher in both lists.
                            organiserId.add("Choose organiser");
                            organiserName.add("Choose organiser");

                            for (int i = 0; i < response.length(); i++) {
                                JSONObject obj = response.getJSONObject(i);
                                organiserId.add(obj.getString("organiser_id"));
                                // A row missing either key throws, which leaves the lists partly
                                // filled with no adapter set, and the catch shows the
                                // no-organisers message.
                                organiserName.add(obj.getString("organiser_name"));
                            }
                            setOrganisers();

                        } catch (Exception e) {
                            Log.e(TAG, "getValues(): org " + e.toString());
                            showSnackbarMessage(getString(R.string.string_no_organisers));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getValues(): org " + error.toString());

                        setSwipeRefreshing(false);
                        showSnackbarMessage(getString(R.string.string_no_organisers));
                    }
                });
        jArr.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        jArr.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jArr);

        jArr = new JsonArrayRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_GET_ALL_LOCATIONS"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            locationId.add("Choose location");
                            locationName.add("Choose location");

                            for (int i = 0; i < response.length(); i++) {
                                JSONObject obj = response.getJSONObject(i);
                                locationId.add(obj.getString("location_id"));
                                locationName.add(obj.getString("location_name"));
                            }
                            setLocations();

                        } catch (Exception e) {
                            Log.e(TAG, "getValues(): loc " + e.toString());
                            showSnackbarMessage(getString(R.string.string_no_locations_retrieved));
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getValues(): loc " + error.toString());

                        setSwipeRefreshing(false);
                        showSnackbarMessage(getString(R.string.string_no_locations_retrieved));
                    }
                });
        jArr.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        jArr.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jArr);

        jArr = new JsonArrayRequest(Request.Method.POST,
                AppController.getInstance().getURL("URL_GET_EVENT_TYPE"), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try{
                            eventTypeId.add("Choose event type");
                            eventType.add("Choose event type");

                            for (int i = 0; i < response.length(); i++) {
                                JSONObject obj = response.getJSONObject(i);
                                eventTypeId.add(obj.getString("event_type_id"));
                                eventType.add(obj.getString("type"));
                            }

                            setTypes();
                        }catch (Exception e){
                            Log.e(TAG, "getValues(): type " + e.toString());
                            showSnackbarMessage(getString(R.string.string_no_event_types));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "getValues(): type " + error.toString());
                        setSwipeRefreshing(false);
                        showSnackbarMessage(getString(R.string.string_no_event_types));
                    }
                });
        jArr.setRetryPolicy(new DefaultRetryPolicy(AppConstants.VALUE_VOLLEY_TIME_OUT,
                AppConstants.VALUE_VOLLEY_RETRIES,
                AppConstants.VALUE_VOLLEY_MULTIPLIER));
        jArr.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(jArr);

        // Runs right after the four requests are queued, so the indicator stops before any of them
        // has answered.
        setSwipeRefreshing(false);
    }

    private void assignResources(){
        spinnerEventType = findViewById(R.id.spinner_event_type);
        spinnerLocation = findViewById(R.id.spinner_locations);
        spinnerOrganiser = findViewById(R.id.spinner_organisers);
        btnChoose = findViewById(R.id.btn_choose);

        txtStartDate = findViewById(R.id.input_start_date);
        txtEndDate = findViewById(R.id.input_end_date);
        txtTitle = findViewById(R.id.input_title);
        txtDescription = findViewById(R.id.input_description);
        txtPrice = findViewById(R.id.input_price);
        txtStartTime = findViewById(R.id.input_start_time);
        txtEndTime = findViewById(R.id.input_end_time);

        // Both calendars start at the moment of set-up. calendar changes with each pick;
        // nowCalendar is never changed afterwards.
        calendar = Calendar.getInstance();
        nowCalendar = Calendar.getInstance();

        // The four date and time fields open their pickers through onFocusChange rather than by
        // typing.
        txtStartDate.setOnFocusChangeListener(this);
        txtEndDate.setOnFocusChangeListener(this);
        txtEndTime.setOnFocusChangeListener(this);
        txtStartTime.setOnFocusChangeListener(this);

        coordinatorAddEvent = findViewById(R.id.add_event_coordinator);
        swipeAddEvent = findViewById(R.id.swipe_add_event);
        swipeAddEvent.setOnRefreshListener(this);
    }

    private void setOrganisers(){
        // The adapter wraps the name list directly, and the matching id list is looked up by the
        // same position when the event is sent.
        ArrayAdapter<String> organisersAA = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                organiserName);
        organisersAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOrganiser.setAdapter(organisersAA);
        spinnerOrganiser.setSelection(0);
    }

    private void setLocations(){
        ArrayAdapter<String> locationAA = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                locationName);
        locationAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLocation.setAdapter(locationAA);
        spinnerLocation.setSelection(0);
    }

    private void setTypes(){
        ArrayAdapter<String> eventTypeAA = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                eventType);
        eventTypeAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerEventType.setAdapter(eventTypeAA);
        spinnerEventType.setSelection(0);
    }

    /**
     * Clears the form after a successful add and on refresh. Position 0 selects each placeholder,
     * and selectedImg is set back to null so a new poster must be picked.
     */
    private void reset(){
        spinnerEventType.setSelection(0);
        spinnerOrganiser.setSelection(0);
        spinnerLocation.setSelection(0);

        txtTitle.setText("");
        txtPrice.setText("");
        txtStartDate.setText("");
        txtEndDate.setText("");
        txtStartTime.setText("");
        txtEndTime.setText("");
        txtDescription.setText("");

        selectedImg = null;
        btnChoose.setText(getString(R.string.string_choose));

        // Moves focus to the title so that none of the date or time fields keeps focus. Those
        // fields open their pickers when they gain focus.
        txtTitle.requestFocus();

        setSwipeRefreshing(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, including a cancelled picker or another request code, shows the
        // no-image message.
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            try{
                setImageURI(data.getData());
            }catch (Exception e){
                Log.e(TAG, "onActivityResult(): " + e.toString());
            }
        } else {
            showSnackbarMessage(getString(R.string.string_no_image_selected));
        }
    }

    private void setImageURI(Uri uri){
        Log.i(TAG, "setImageURI()");
        selectedImg = uri;
        btnChoose.setText(getString(R.string.string_chosen));
    }



    /**
     * Decodes the whole image into a Bitmap, compresses it to JPEG at quality 100, and returns it
     * as Base64 text. Base64.DEFAULT adds line breaks to the text. Any failure, such as
     * decodeStream returning null for an unreadable file, is logged and gives back null.
     */
    private String encodeImage(Uri uri){
        String encodedImage = null;
        try {
            InputStream stream = getContentResolver().openInputStream(uri);
            Bitmap bitmapImage = BitmapFactory.decodeStream(stream);
            stream.close();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] bytesOfImage = byteArrayOutputStream.toByteArray();
            encodedImage = Base64.encodeToString(bytesOfImage, Base64.DEFAULT);
        }catch (Exception e){
            Log.e(TAG, "encodeImage(): " + e.toString());
        }

        return encodedImage;
    }

    private void showSnackbarMessage(String message){
        Snackbar.make(coordinatorAddEvent, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared. Clearing it first stops the items from being added
        // again on every call.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_add_event, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_email_us:
                emailUs();
                return true;
            case android.R.id.home:
                // NavUtils goes back to the parent activity declared for this activity in the
                // manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void emailUs(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to apps that handle email. If none can take
        // the intent, a toast and a log entry explain it.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.phwando_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Add Event");

        try {
            startActivity(Intent.createChooser(intent, "Email " + getString(R.string.app_name) + " ..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No email clients found/configured: " + ex.toString(), Toast.LENGTH_LONG).show();
            Log.e(TAG, "No email clients: " + ex.toString());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The keyboard is hidden whenever focus moves. A picker opens only when one of the four
        // fields gains focus, so tapping a field that already has focus does not reopen it.
        hideSoftKeyboard();
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.input_start_date:
                    chooseDate(R.id.input_start_date);
                    break;
                case R.id.input_end_date:
                    chooseDate(R.id.input_end_date);
                    break;
                case R.id.input_start_time:
                    chooseTime(R.id.input_start_time);
                    break;
                case R.id.input_end_time:
                    chooseTime(R.id.input_end_time);
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // Queues the requests again and clears the form. reset also stops the indicator, right
        // after it was started here.
        setSwipeRefreshing(true);
        getValues();
        reset();
    }

    private void setSwipeRefreshing(boolean isRefreshing){
        Log.i(TAG, "setSwipeRefreshing()");

        // The try covers the case where swipeAddEvent was never assigned because set-up failed.
        // The error is only logged.
        try{
            swipeAddEvent.setRefreshing(isRefreshing);
        }catch (Exception e){
            Log.e(TAG, "setSwipeRefreshing() -> " + e.toString());
        }
    }
}
