/*
 * Shows a list of events as cards in a RecyclerView and wires each card's buttons to screens,
 * intents and a ticket flow. Card taps open the details, district or map views, and the overflow
 * menu adds calendar, email, share and map actions for the position saved when the menu opened.
 * The get-ticket flow is a chain: the click stores the card's holder and position in fields, then
 * READ_SMS and RECEIVE_SMS are checked in that order, and each denied step asks the user through
 * the activity. Permission results come back through onRequestPermissionsResult, which moves the
 * chain forward. Once both are granted, ticket counts are fetched off the UI thread and shown as a
 * dialog of ticket-type buttons that opens a ReserveTicketFragment.
 */
package com.belvodor.phwando.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.snackbar.Snackbar;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.event.Eventv8;
import com.belvodor.phwando.model.ticket.ticketcount.TicketCountEvent;
import com.belvodor.phwando.ui.activities.DetailsActivity;
import com.belvodor.phwando.ui.activities.EventsActivity;
import com.belvodor.phwando.ui.fragments.ReserveTicketFragment;
import com.belvodor.phwando.util.connection.ConnectionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsAdapter extends RecyclerView.Adapter<EventsAdapter.MyViewHolder>
    implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Log tag taken from the class name; the nested menu listener declares its own TAG, which
     * hides this one inside that class.
     */
    private static String TAG = EventsAdapter.class.getSimpleName();
    /**
     * Cast to Activity for snackbars and runOnUiThread, and to AppCompatActivity for the fragment
     * manager, so any other Context type makes those casts throw ClassCastException.
     */
    private Context mContext;
    /**
     * Used only for permission requests and rationale checks, which need an Activity rather than a
     * plain Context.
     */
    private Activity mActivity;
    /**
     * Held as the reference the caller passed in; every lookup reads it by adapter position at the
     * time of use.
     */
    private List<Eventv8> eventList;
    /**
     * Replaced with a new list each time the ticket dialog is requested, filled by
     * parseTicketCount on the timer thread, then read on the UI thread to build the buttons.
     */
    private List<TicketCountEvent> ticketCountList = new ArrayList<>();
    /**
     * Kept as a field so a ticket-type button's click handler can dismiss the dialog it sits in.
     */
    private AlertDialog ticketTypeDialog;
    /**
     * position is written by showPopupMenu and read by the menu listener; eventIndex stays -1
     * until a get-ticket click sets it, and showEventTicketsDialog uses it to pick the event id. A
     * later click overwrites both, so only the most recent card is served.
     */
    private int position, eventIndex = -1;
    /**
     * Holder of the card whose get-ticket button was clicked last; its progress bar is shown while
     * ticket counts load and hidden when they arrive.
     */
    private MyViewHolder myViewHolder;
    /**
     * Static, so the most recently shown reservation fragment can be reached without an adapter
     * instance and is shared by all instances.
     */
    public static ReserveTicketFragment reserveTicketFragment;
    /**
     * Request codes that onRequestPermissionsResult switches on; each must match the code passed
     * to the matching requestPermissions call.
     */
    private static final int READ_SMS_PERMISSION = 8892;
    private static final int RECEIVE_SMS_PERMISSION = 8492;

    /**
     * Caches the views of one card_event layout so binding does no repeated findViewById; the
     * location, district and get-ticket controls are TextViews used as buttons.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder
    {
        private CardView eventCardView;
        private TextView txtTitle, btnGetTicket, btnLocation, btnDistrict;
        private ImageView imgOverflow;
        private NetworkImageView imgThumbnail;
        private ProgressBar progressBar;

        MyViewHolder(View view) {
            super(view);
            eventCardView = view.findViewById(R.id.event_card_view);
            txtTitle = view.findViewById(R.id.txtEventTitle);
            btnGetTicket = view.findViewById(R.id.get_ticket);
            btnLocation = view.findViewById(R.id.btnEventLocation);
            btnDistrict = view.findViewById(R.id.btnEventDistrict);
            imgOverflow = view.findViewById(R.id.imgOverflow);
            imgThumbnail = view.findViewById(R.id.imgThumbnail);
            progressBar = view.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Takes both a Context and an Activity; see the field notes for how each is used.
     */
    public EventsAdapter(Context mContext, List<Eventv8> eventList, Activity mActivity) {
        this.mContext = mContext;
        this.eventList = eventList;
        this.mActivity = mActivity;
    }

    /**
     * Converts an "HH:MM" style time to seconds after midnight: the first two characters are hours
     * and everything from index 3 is minutes. For "09:15" that gives 9*3600 + 15*60 = 33300. A
     * value with seconds such as "09:15:00" makes the minutes part "15:00" and throws
     * NumberFormatException, and a string shorter than two characters throws
     * StringIndexOutOfBoundsException.
     */
    public static int getSeconds(String x)
    {
        return (Integer.valueOf(x.substring(0, 2)) * 60 * 60) +
                (Integer.valueOf(x.substring(3)) * 60);
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the item view itself.
     */
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_event, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position)
    {
        // Reads by holder.getAdapterPosition() instead of the position argument. Each click
        // listener below re-reads it at click time, so clicks reach the item's current index even
        // after the list shifts.
        final Eventv8 event = eventList.get(holder.getAdapterPosition());
        holder.txtTitle.setText(event.getTitle());

        // Upper-cases only the first letter, so "downtown" shows as "Downtown"; an empty location
        // name makes substring(0, 1) throw StringIndexOutOfBoundsException during binding.
        holder.btnLocation.setText(String.format("%s%s",
                event.getLocationName().substring(0, 1).toUpperCase(),
                event.getLocationName().substring(1)));

        holder.btnDistrict.setText(String.format("%s%s",
                event.getDistrict().substring(0, 1).toUpperCase(),
                event.getDistrict().substring(1)));

        //show/hide get_ticket button
        if(event.hasTickets())
        {
            // Only events flagged with tickets show the get-ticket button; GONE also removes its
            // space from the card layout.
            holder.btnGetTicket.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.btnGetTicket.setVisibility(View.GONE);
        }

        // overflow menu click event
        holder.imgOverflow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Logs an analytics event with the title before the menu opens; the same "events"
                // key is used for card taps.
                AppController.getInstance().logFirebaseEvent("events",
                        eventList.get(holder.getAdapterPosition()).getTitle());

                showPopupMenu(holder.imgOverflow, holder.getAdapterPosition());
            }
        });

        //district click event
        holder.btnDistrict.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppController.getInstance().logFirebaseEvent("districts",
                        eventList.get(holder.getAdapterPosition()).getDistrict());

                Bundle bundle = new Bundle();
                // The type value and the district name are the only data handed to EventsActivity
                // by this click.
                bundle.putInt("type", 0);

                bundle.putString("district", eventList.get(holder.getAdapterPosition()).getDistrict());

                mContext.startActivity(new Intent(mContext, EventsActivity.class)
                        .putExtras(bundle));
            }
        });

        //location click event
        holder.btnLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppController.getInstance().logFirebaseEvent("location",
                        eventList.get(holder.getAdapterPosition()).getLocationName());

                // ActivityNotFoundException is caught before the general Exception because it is a
                // RuntimeException subclass; in the reverse order the second catch would be
                // unreachable and fail to compile. Any other failure, such as coordinates without
                // parentheses, shows the cannot-open-map message.
                try
                {
                    // openLocationOnMap expects the coordinates' string form to contain the values
                    // between "(" and ")".
                    String coordinates = eventList.get(holder.getAdapterPosition())
                            .getCoordinates().toString();

                    openLocationOnMap(coordinates, holder.getAdapterPosition());
                }
                catch (ActivityNotFoundException e)
                {
                    Log.e(TAG, "onBindViewHolder() -> " + e.toString());
                    // Snackbars attach to the activity's content view, which is why mContext is
                    // cast to Activity here.
                    Snackbar.make(((Activity)mContext).findViewById(android.R.id.content),
                            R.string.string_no_google_maps, Snackbar.LENGTH_LONG).show();
                }
                catch (Exception e)
                {
                    Log.e(TAG, "onBindViewHolder() -> " + e.toString());
                    Snackbar.make(((Activity)mContext).findViewById(android.R.id.content),
                            R.string.string_cannot_open_map, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        holder.eventCardView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AppController.getInstance().logFirebaseEvent("events",
                        eventList.get(holder.getAdapterPosition()).getTitle());

                //go to details activity
                Intent intent = new Intent(mContext, DetailsActivity.class);
                // Every field DetailsActivity receives travels inside one nested Bundle under the
                // "bundle" key, built by getExtras.
                intent.putExtra("bundle", getExtras(holder.getAdapterPosition()));
                mContext.startActivity(intent);
            }
        });

        //apply color accent to left drawable of get_ticket button.
        Drawable[] drawables = holder.btnGetTicket.getCompoundDrawables();
        // getCompoundDrawables returns four slots (left, top, right, bottom); only the left icon
        // is tinted, and only if the layout set one. MULTIPLY scales the icon's colors by the
        // accent color, which needs no API-level tint call.
        if (drawables[0] != null)
        {
            //pre-api method to set drawable tint
            drawables[0].setColorFilter(mContext.getResources().getColor(R.color.colorAccent),
                    PorterDuff.Mode.MULTIPLY);
            Log.i("TextDrawable", drawables.length+"0");
        }

        holder.btnGetTicket.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The permission callbacks arrive later with no reference to the card, so the
                // holder and index are stored here for showEventTicketsDialog to read.
                myViewHolder = holder;
                eventIndex = holder.getAdapterPosition();

                //check permission to read/receive sms
                checkReadSMSPermission();
            }
        });



        // When the image-load preference is off no request is made and the thumbnail is left as it
        // is.
        if (AppController.getInstance().getPrefManager().getImageLoad())
        {
            try
            {
                //loading the image
                ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                // Requests the URL through the shared Volley loader with a listener that shows the
                // launcher icon while loading and on error, then also binds the URL to the
                // NetworkImageView. Any exception is logged and reported with a snackbar instead
                // of failing the bind.
                imageLoader.get(eventList.get(holder.getAdapterPosition()).getMediaLink(),
                        ImageLoader.getImageListener(holder.imgThumbnail,
                                R.mipmap.ic_launcher, R.mipmap.ic_launcher));
                holder.imgThumbnail.setImageUrl(eventList.get(holder.getAdapterPosition()).getMediaLink(),
                        imageLoader);
            }
            catch (Exception e)
            {
                Log.e(TAG, "onBindViewHolder(): " + e.toString());
                Snackbar.make(((Activity)mContext).findViewById(android.R.id.content),
                        R.string.string_cannot_load_image, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    //load the ticket types of the selected event and show them in a dialog
    private void showEventTicketsDialog()
    {
        // Used as a one-shot background thread: the task is scheduled with no delay and cancels
        // its own timer first, so the latch wait blocks this thread instead of the UI thread.
        Timer timer = new Timer();
        // The progress bar belongs to the card that was clicked, taken from the myViewHolder
        // field.
        myViewHolder.progressBar.setVisibility(View.VISIBLE);
        // Starts the request; the result is read from AppController.ticketCountResponse once the
        // returned latch opens.
        final CountDownLatch reply = AppController.getInstance().getTicketCount(eventList.get(eventIndex).getEventId());

        // A fresh list per request keeps ticket types from an earlier event from piling up,
        // because parseTicketCount only appends.
        ticketCountList = new ArrayList<>();

        //wait for the tickets of the particular event
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Cancelling inside the running task lets this run finish but stops the timer from
                // taking more tasks, so its thread can end.
                timer.cancel();
                try {
                    // Waits until the request started above releases the latch. If interrupted,
                    // the flag is set again and the code goes on with whatever value
                    // ticketCountResponse holds.
                    reply.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // ticketCountResponse is a static field on AppController, so the parse and the
                // later UI check both read that shared value.
                if(AppController.ticketCountResponse!=null)
                    parseTicketCount(AppController.ticketCountResponse);

                //runs code on UI thread
                ((Activity)mContext).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Touching views of a destroyed activity is avoided by returning early;
                        // the progress bar is then left as it was.
                        if (((Activity) mContext).isDestroyed()) return;
                        myViewHolder.progressBar.setVisibility(View.GONE);

                        // A null response skips the dialog and shows a message instead. A non-null
                        // response that fails to parse or holds an empty array still opens the
                        // dialog, with no ticket buttons in it.
                        if(AppController.ticketCountResponse != null)
                        {
                            // The ContextThemeWrapper applies the myDialog style to the dialog
                            // built from this builder.
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    new ContextThemeWrapper(mContext, R.style.myDialog));

                            LayoutInflater inflater = (LayoutInflater)mContext.
                                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                            // Inflated with a null root because the dialog supplies the parent
                            // once setView attaches it; the annotation silences the lint warning
                            // for that.
                            @SuppressLint("InflateParams")
                            View layout = inflater.inflate(R.layout.dialog_ticket, null);

                            builder.setView(layout);
                            LinearLayout ticketHolderLayout =  layout.findViewById(R.id.ticket_holder_layout);

                            // Builds one vertical cell per ticket type, a ticket icon above a
                            // button, and adds each cell to the dialog's holder layout in list
                            // order.
                            for(int i = 0; i < ticketCountList.size(); i++)
                            {
                                final TicketCountEvent ticketCount = ticketCountList.get(i);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout
                                        .LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                                layoutParams.weight = 1.0f;

                                LinearLayout ticketType = new LinearLayout(mContext);

                                ticketType.setLayoutParams(layoutParams);
                                ticketType.setOrientation(LinearLayout.VERTICAL);

                                LinearLayout.LayoutParams imageParams= new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                AppCompatImageView img = new AppCompatImageView(mContext);

                                img.setLayoutParams(imageParams);
                                img.setImageResource(R.drawable.ic_ticket_black);
                                // setPadding and setMargins take raw pixels, so these 8s are not
                                // scaled by screen density.
                                img.setPadding(8, 8, 8, 8);

                                ticketType.addView(img);

                                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                                buttonParams.setMargins(8, 8, 8, 8);

                                Button button = new Button(mContext);
                                button.setLayoutParams(buttonParams);
                                button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.textPrimary));

                                // A ticket type "VIP" priced 5000 gives the label "VIP @ MWK
                                // 5000".
                                button.setText(String.format("%s @ MWK %s", ticketCount.getTicketType(),
                                        ticketCount.getTicketPrice()));

                                button.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
                                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                                // The ticket count id serves as the button's view id and, in the
                                // click handler, as the fragment tag.
                                button.setId(ticketCount.getTicketCountId());
                                button.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        Button btn = (Button) view;

                                        // ticketTypeDialog is assigned after this loop and before
                                        // the dialog is shown, so by the time any button can be
                                        // clicked the field holds this dialog.
                                        ticketTypeDialog.dismiss();

                                        // Stored in the static field, replacing any earlier
                                        // instance, then shown under a tag equal to the ticket
                                        // count id.
                                        reserveTicketFragment = ReserveTicketFragment
                                                .newInstance(ticketCount);

                                        reserveTicketFragment.show(((AppCompatActivity)mContext).
                                                getSupportFragmentManager(),
                                                String.valueOf(ticketCount.getTicketCountId()));
                                    }
                                });

                                //disable ticket button if none is available
                                if(ticketCount.getTicketsLeft() <= 0)
                                {
                                    // A type with zero or fewer tickets left stays listed but is
                                    // disabled and drawn at half opacity.
                                    button.setEnabled(false);
                                    button.setAlpha(0.5f);
                                }

                                ticketType.addView(button);

                                ticketHolderLayout.addView(ticketType);
                            }

                            // Created only after all cells are in the layout, so the dialog opens
                            // fully built.
                            ticketTypeDialog = builder.create();
                            ticketTypeDialog.show();
                        }
                        else
                        {
                            try {
                                // Any exception while checking connectivity or showing the message
                                // falls back to the no-tickets snackbar.
                                myViewHolder.progressBar.setVisibility(View.GONE);

                                ConnectionUtils connectionUtils = new ConnectionUtils(mContext);

                                // A reachable network points to an empty response from the server
                                // side; no network shows the no-internet message.
                                if(connectionUtils.hasInternet())
                                    Snackbar.make(((Activity)mContext).findViewById(android.R.id.content),
                                        R.string.string_no_available_tickets, Snackbar.LENGTH_LONG).show();
                                else
                                    Snackbar.make(((Activity)mContext).findViewById(android.R.id.content),
                                            R.string.string_no_internet, Snackbar.LENGTH_LONG).show();
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "Snackbar -> " + e.toString());
                                Snackbar.make(((Activity)mContext).findViewById(android.R.id.content),
                                        R.string.string_no_available_tickets, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }, 0);
    }

    //provide extras to activity start
    private Bundle getExtras(int position)
    {
        // Copies the event's fields under fixed string keys that DetailsActivity reads;
        // coordinates travel in their string form and the two flags as booleans.
        Bundle bundle = new Bundle();

        bundle.putString("title", eventList.get(position).getTitle());
        bundle.putString("start_date", eventList.get(position).getStartDate());
        bundle.putString("end_date", eventList.get(position).getEndDate());
        bundle.putString("event_description", eventList.get(position).getEventDescription());
        bundle.putString("location_name", eventList.get(position).getLocationName());
        bundle.putString("media_link", eventList.get(position).getMediaLink());
        bundle.putString("email_address", eventList.get(position).getEmailAddress());
        bundle.putString("price", eventList.get(position).getPrice());
        bundle.putString("start_time", eventList.get(position).getStartTime());
        bundle.putString("end_time", eventList.get(position).getEndTime());
        bundle.putString("organiser_name", eventList.get(position).getOrganiserName());
        bundle.putString("coordinates", eventList.get(position).getCoordinates().toString());
        bundle.putString("location_id", eventList.get(position).getLocationId());
        bundle.putString("organiser_id", eventList.get(position).getOrganiserId());
        bundle.putString("event_type_id", eventList.get(position).getEventTypeId());
        bundle.putString("event_id", eventList.get(position).getEventId());
        bundle.putBoolean("has_tickets", eventList.get(position).hasTickets());
        bundle.putBoolean("has_link", eventList.get(position).hasLink());
        bundle.putString("mode", eventList.get(position).getMode());
        bundle.putString("district", eventList.get(position).getDistrict());

        return bundle;
    }

    /*
     * show an overflow menu for a card item
     */
    private void showPopupMenu(View view, int position)
    {
        // Saved in a field because the menu listener receives only the MenuItem and reads the
        // event position from here.
        this.position = position;
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_event, popup.getMenu());
        // A new listener per menu; it is an inner class, so it reads the outer eventList and
        // position fields when an item is clicked.
        popup.setOnMenuItemClickListener(new MyMenuItemClickListener());
        popup.show();
    }

    private void openLocationOnMap(String coordinates, int position) throws ActivityNotFoundException
    {
        // Keeps the text between the first "(" and the first ")", so "Point(1.5,2.5)" yields
        // "1.5,2.5". With no ")" the end index is -1 and substring throws
        // StringIndexOutOfBoundsException, which callers catch as a general Exception.
        String lonLat = coordinates.substring(
                coordinates.indexOf("(") + 1,
                coordinates.indexOf(")"));

        Log.w(TAG, "location " + eventList.get(position).getLocationName());

        // Builds a geo URI centred on the coordinates at zoom 16 with a query pin labelled by the
        // location name, for example geo:1.5,2.5?z=16&q=1.5,2.5(Hall).
        Uri uri = Uri.parse("geo:" + lonLat + "?z=16&q=" + lonLat
                +"(" + eventList.get(position).getLocationName() + ")");
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
        // Limiting the intent to the Google Maps package means a device without it throws
        // ActivityNotFoundException, which both callers catch to show the no-maps message.
        mapIntent.setPackage("com.google.android.apps.maps");
        mContext.startActivity(mapIntent);
    }

    //show snackbar with message
    private void showMessageSnackBar(String message)
    {
        // Any failure, such as mContext not being an Activity, is logged instead of thrown.
        try
        {
            Snackbar.make(((Activity)mContext).findViewById(android.R.id.content),
                    message, Snackbar.LENGTH_LONG).show();

        }
        catch (Exception e)
        {
            Log.e(TAG, "showMessageSnackBar() -> " + e.toString());
        }
    }

    //show permission rationale. This should only appear if the user has denied the
    //read/receive SMS permission request before
    private void showReadSMSPermissionsRationale()
    {
        Log.i(TAG, "showReadSMSPermissionsRationale()");
        try
        {
            // LENGTH_INDEFINITE keeps the prompt visible until dismissed or acted on. Allow
            // requests READ_SMS again with the same code, so the result goes back through
            // onRequestPermissionsResult, and another denial shows this prompt again.
            Snackbar.make(((Activity)mContext).findViewById(android.R.id.content),
                    R.string.string_sms_permission_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.string_allow,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            // Request permission again
                            ActivityCompat.requestPermissions(mActivity, new String[]
                                    {Manifest.permission.READ_SMS}, READ_SMS_PERMISSION);
                        }
                    }).show();
        }
        catch (Exception e)
        {
            Log.e(TAG, "showReadSMSPermissionsRationale() -> " + e.toString());
        }
    }

    //show permission rationale. This should only appear if the user has denied the
    //read/receive SMS permission request before
    private void showReceiveSMSPermissionsRationale()
    {
        Log.i(TAG, "showReceiveSMSPermissionsRationale()");
        try
        {
            // Same prompt as for READ_SMS, but Allow re-requests RECEIVE_SMS with its own code, so
            // a grant here leads straight to the ticket dialog.
            Snackbar.make(((Activity)mContext).findViewById(android.R.id.content),
                    R.string.string_sms_permission_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.string_allow,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // Request permission again
                            ActivityCompat.requestPermissions(mActivity, new String[]
                                    {Manifest.permission.RECEIVE_SMS}, RECEIVE_SMS_PERMISSION);
                        }
                    }).show();
        }
        catch (Exception e)
        {
            Log.e(TAG, "showReceiveSMSPermissionsRationale() -> " + e.toString());
        }
    }

    @Override
    public int getItemCount() {
        // One card per event in the list passed to the constructor.
        return eventList.size();
    }

    /*
     * Click listener for popup menu items
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * Hides the adapter's TAG, so log lines from menu actions carry this class's name.
         */
        private String TAG = MyMenuItemClickListener.class.getSimpleName();

        MyMenuItemClickListener() {
        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Start dates must be year-month-day with dashes; parse uses the default time zone, so
            // a parsed date is midnight local time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            switch (menuItem.getItemId()) {
                case R.id.action_calendar:
                    try {
                        AppController.getInstance().logFirebaseEvent("overflow",
                                eventList.get(position).getTitle());

                        // A start date in another format makes parse throw ParseException, which
                        // the catch below turns into the cannot-add-event message.
                        Date startsOn = dateFormat.parse(eventList.get(position).getStartDate());

                        Intent intent = new Intent(Intent.ACTION_INSERT);
                        intent.setType("vnd.android.cursor.item/event");
                        intent.putExtra(CalendarContract.Events.TITLE, eventList.get(position).getTitle());
                        intent.putExtra(CalendarContract.Events.EVENT_LOCATION, eventList.get(position).getLocationName());
                        intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PRIVATE);
                        // Begin time is local midnight of the start date plus the start time in
                        // milliseconds: "09:15" adds 33300 * 1000 = 33,300,000 ms. The largest
                        // product getSeconds can give, 99:99, is 362,340,000, which still fits in
                        // an int before it is added to the long.
                        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startsOn.getTime() +
                                (getSeconds(eventList.get(position).getStartTime()) * 1000));
                        mContext.startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "onMenuItemClick() calendar -> " + e.toString());
                        Snackbar.make(((Activity) mContext).findViewById(android.R.id.content),
                                R.string.string_cannot_add_event, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case R.id.action_email:
                    String emailAddress = eventList.get(position).getEmailAddress();
                    // Only an empty address counts as missing; in that case no intent is built and
                    // the no-organiser-email message is shown.
                    if (emailAddress.equals(""))
                        Snackbar.make(((Activity) mContext).findViewById(android.R.id.content),
                                R.string.string_no_organiser_email, Snackbar.LENGTH_LONG).show();
                    else {
                        try {
                            AppController.getInstance().logFirebaseEvent("overflow", eventList.get(position).getTitle());

                            Intent emailIntent;
                            emailIntent = new Intent(Intent.ACTION_SEND);

                            // The message/rfc822 type narrows the chooser to email apps, and
                            // EXTRA_EMAIL takes an array of recipients, here a single one.
                            emailIntent.setType("message/rfc822");
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
                                    {eventList.get(position).getEmailAddress()});
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, eventList.get(position).getTitle());

                            mContext.startActivity(Intent.createChooser(emailIntent,
                                    "Email " + eventList.get(position).getOrganiserName() + " ..."));
                        }
                        catch (ActivityNotFoundException e) {
                            Snackbar.make(((Activity) mContext).findViewById(android.R.id.content),
                                    R.string.string_no_email_clients, Snackbar.LENGTH_LONG).show();
                            Log.e(TAG, "No email clients: " + e.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "No email clients: " + e.toString());
                            Snackbar.make(((Activity) mContext).findViewById(android.R.id.content),
                                    R.string.string_no_email_clients, Snackbar.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.action_share:
                    try {
                        AppController.getInstance().logFirebaseEvent("overflow",
                                eventList.get(position).getTitle());

                        Date startsOn = dateFormat.parse(eventList.get(position).getStartDate());

                        // Formats the date as two-digit day, full month name in the default
                        // locale, then a comma and the four-digit year, e.g. "05 March, " followed
                        // by the year.
                        String date = String.format(Locale.getDefault(),
                                "%1$td %1$tB, %1$tY", startsOn);

                        // The share text ends with the app URL that AppController returns for the
                        // "URL_APP" key.
                        String message = eventList.get(position).getTitle() + " happening on " +
                                date + " at " + eventList.get(position).getLocationName() +
                                " has been shared to you via Phwando App " +
                                AppController.getInstance().getURL("URL_APP");

                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        sendIntent.setType("text/plain");

                        mContext.startActivity(Intent.createChooser(sendIntent, "Choose how to share the " +
                                eventList.get(position).getTitle() + " event"));
                    }
                    catch (Exception e) {
                        Log.e(TAG, "onMenuItemClick() share -> " + e.toString());
                        Snackbar.make(((Activity) mContext).findViewById(android.R.id.content),
                                R.string.string_could_not_share, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case R.id.action_view_map:
                    try {
                        AppController.getInstance().logFirebaseEvent("overflow",
                                eventList.get(position).getTitle());
                        // Uses the same coordinate parsing and error messages as the location
                        // button on the card.
                        String coordinates = eventList.get(position).getCoordinates().toString();
                        openLocationOnMap(coordinates, position);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "onMenuItemClick() map -> " + e.toString());
                        Snackbar.make(((Activity) mContext).findViewById(android.R.id.content),
                                R.string.string_no_google_maps, Snackbar.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.e(TAG, "onMenuItemClick() map -> " + e.toString());
                        Snackbar.make(((Activity) mContext).findViewById(android.R.id.content),
                                R.string.string_cannot_open_map, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                default:
                    // Unrecognised item ids return true at once; each handled case breaks out and
                    // the method returns false.
                    return true;
            }
            return false;
        }
    }

    //parse ticket count
    private void parseTicketCount(String response)
    {
        try
        {
            // Expects a JSON array of objects; input that is not an array throws JSONException at
            // once, is logged, and leaves the list empty.
            JSONArray myJsonArray = new JSONArray(response);

            for (int i = 0; i < myJsonArray.length(); i++)
            {
                // A malformed element ends the loop through the catch blocks, so the elements
                // parsed before it stay in the list.
                JSONObject obj = (JSONObject) myJsonArray.get(i);
                TicketCountEvent ticketCount = new TicketCountEvent();

                // tickets_left is read as a string and parsed, so both "5" and 5 give 5; price and
                // ticket_count_id must be numeric or numeric strings for getInt to succeed.
                ticketCount.setTicketsLeft(Integer.parseInt(obj.getString("tickets_left")));
                ticketCount.setTicketPrice(obj.getInt("price"));

                ticketCount.setTicketType(obj.getString("ticket_type"));
                ticketCount.setTicketCountId(obj.getInt("ticket_count_id"));

                ticketCountList.add(ticketCount);
            }
        }
        catch (JSONException e)
        {
            Log.e(TAG, "parseTicketCount(): " + e.toString());
        }
        catch (Exception e) {
            Log.e(TAG, "parseTicketCount(): " + e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Runs the next step of the permission chain: a granted READ_SMS leads to the RECEIVE_SMS
        // check, and a granted RECEIVE_SMS opens the ticket dialog.
        Log.i(TAG, "onRequestPermissionsResult()");
        switch (requestCode)
        {
            case READ_SMS_PERMISSION:
                // Each request asks for one permission, so only the first result matters; an empty
                // result array, as when the request is interrupted, counts as a denial and shows
                // the rationale.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    checkReceiveSMSPermission();
                else
                    showReadSMSPermissionsRationale();
                break;
            case RECEIVE_SMS_PERMISSION:
                // The dialog uses myViewHolder and eventIndex stored by the last get-ticket click,
                // since this callback carries no card reference.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    showEventTicketsDialog();
                else
                    showReceiveSMSPermissionsRationale();
                break;
        }
    }

    private void checkReadSMSPermission()
    {
        Log.w(TAG, "checkReadSMSPermission()");
        // When READ_SMS is already granted the chain goes straight on to RECEIVE_SMS with no user
        // prompt.
        if ((ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.READ_SMS)) != PackageManager.PERMISSION_GRANTED)
        {
            // If the user denied before, a snackbar with an Allow action is shown; otherwise the
            // system dialog is requested and its answer arrives later in
            // onRequestPermissionsResult.
            if ((ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.READ_SMS)))
                showReadSMSPermissionsRationale();
            else
                ActivityCompat.requestPermissions(mActivity, new String[]
                        {Manifest.permission.READ_SMS}, READ_SMS_PERMISSION);
        }
        else
            checkReceiveSMSPermission();
    }

    //check permission to receive sms
    private void checkReceiveSMSPermission()
    {
        Log.w(TAG, "checkReceiveSMSPermission()");
        // When RECEIVE_SMS is already granted the ticket dialog opens at once; otherwise the same
        // rationale-or-request choice as for READ_SMS applies.
        if ((ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.RECEIVE_SMS)) != PackageManager.PERMISSION_GRANTED)
        {
            if ((ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.RECEIVE_SMS)))
                showReceiveSMSPermissionsRationale();
            else
                ActivityCompat.requestPermissions(mActivity, new String[]
                        {Manifest.permission.RECEIVE_SMS}, RECEIVE_SMS_PERMISSION);
        }
        else
            showEventTicketsDialog();
    }
}
