/*
 * Shows a list of events as cards, each with a title and a network-loaded image, and opens
 * DetailsActivity for the event the user taps. The adapter keeps the list reference it was given,
 * so getItemCount and the click handlers always read the caller's current contents. The card and
 * the image share the same click behaviour. Each of them logs an analytics event with the title,
 * then builds an extras Bundle through getExtras from the row's current adapter position. Any
 * exception while binding a row is logged and not rethrown, so that row keeps whatever its views
 * held before.
 */
package com.belvodor.phwando.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belvodor.phwando.R;
import com.belvodor.phwando.app.AppController;
import com.belvodor.phwando.model.event.Eventv8;
import com.belvodor.phwando.ui.activities.DetailsActivity;

import java.util.List;

/**
 * Each row is inflated from card_suggested_event, and positions map one-to-one onto
 * suggestedEventsList indices.
 */
public class SuggestedEventsAdapter extends RecyclerView.Adapter<SuggestedEventsAdapter.MyViewHolder> {

    private static String TAG = SuggestedEventsAdapter.class.getSimpleName();
    private List<Eventv8> suggestedEventsList;
    private Context mContext;

    public SuggestedEventsAdapter(Context context, List<Eventv8> eventsList) {
        this.mContext = context;
        this.suggestedEventsList = eventsList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_suggested_event, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        try {
            // Reads the event at the holder's current adapter position, not at the position
            // argument. If that position is NO_POSITION the lookup throws, and the catch below
            // only logs it.
            final Eventv8 event = suggestedEventsList.get(holder.getAdapterPosition());
            holder.txtSuggestedTitle.setText(event.getTitle());

            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            // The launcher icon is the placeholder while loading and also the image shown if
            // loading fails.
            imageLoader.get(event.getMediaLink(), ImageLoader.getImageListener(holder.imgSuggestedImage,
                    R.mipmap.ic_launcher, R.mipmap.ic_launcher));
            holder.imgSuggestedImage.setImageUrl(event.getMediaLink(), imageLoader);

            // Click listeners run later, outside this try block, so an exception thrown inside
            // onClick is not caught by the catch below.
            holder.suggestedCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row being updated or removed has no position, and the tap is dropped.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    AppController.getInstance()
                            .logFirebaseEvent("suggested_events",
                                    suggestedEventsList.get(holder.getAdapterPosition()).getTitle());
                    Intent intent = new Intent(mContext, DetailsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("bundle",
                            getExtras(holder.getAdapterPosition()));
                    mContext.startActivity(intent);
                }
            });

            // Mirrors the card listener exactly, so any change to one listener should be made to
            // the other.
            holder.imgSuggestedImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    AppController.getInstance()
                            .logFirebaseEvent("suggested_events",
                                    suggestedEventsList.get(holder.getAdapterPosition()).getTitle());
                    Intent intent = new Intent(mContext, DetailsActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("bundle",
                            getExtras(holder.getAdapterPosition()));
                    mContext.startActivity(intent);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "onBindViewHolder(): " + e.toString());
        }
    }

    /**
     * Copies the event's fields into a flat Bundle under fixed string keys, which the receiver
     * must read under the same keys. The start date goes in twice, under both "date" and
     * "start_date". Coordinates go in as their toString() form, so the receiver gets text rather
     * than an object.
     */
    private Bundle getExtras(int position) {
        Bundle bundle = new Bundle();
        bundle.putString("title",
                suggestedEventsList.get(position).getTitle());
        bundle.putString("date",
                suggestedEventsList.get(position).getStartDate());
        bundle.putString("event_description",
                suggestedEventsList.get(position).getEventDescription());
        bundle.putString("location_name",
                suggestedEventsList.get(position).getLocationName());
        bundle.putString("media_link",
                suggestedEventsList.get(position).getMediaLink());
        bundle.putString("email_address",
                suggestedEventsList.get(position).getEmailAddress());
        bundle.putString("price",
                suggestedEventsList.get(position).getPrice());
        bundle.putString("start_date",
                suggestedEventsList.get(position).getStartDate());
        bundle.putString("end_date",
                suggestedEventsList.get(position).getEndDate());
        bundle.putString("start_time",
                suggestedEventsList.get(position).getStartTime());
        bundle.putString("end_time",
                suggestedEventsList.get(position).getEndTime());
        bundle.putString("mode",
                suggestedEventsList.get(position).getMode());
        bundle.putBoolean("has_tickets",
                suggestedEventsList.get(position).hasTickets());
        bundle.putBoolean("has_link",
                suggestedEventsList.get(position).hasLink());
        bundle.putString("organiser_name",
                suggestedEventsList.get(position).getOrganiserName());
        bundle.putString("coordinates",
                suggestedEventsList.get(position).getCoordinates().toString());
        bundle.putString("location_id",
                suggestedEventsList.get(position).getLocationId());
        bundle.putString("organiser_id",
                suggestedEventsList.get(position).getOrganiserId());
        bundle.putString("event_type_id",
                suggestedEventsList.get(position).getEventTypeId());
        bundle.putString("event_id",
                suggestedEventsList.get(position).getEventId());
        return bundle;
    }

    @Override
    public int getItemCount() {
        return suggestedEventsList.size();
    }

    /**
     * Looks up the three child views once per inflated card, so recycled rows reuse them instead
     * of searching the layout on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txtSuggestedTitle;
        private NetworkImageView imgSuggestedImage;
        private CardView suggestedCardView;

        public MyViewHolder(final View itemView) {
            super(itemView);
            txtSuggestedTitle = itemView.findViewById(R.id.txtSuggestedTitle);
            imgSuggestedImage = itemView.findViewById(R.id.img_suggested);
            suggestedCardView = itemView.findViewById(R.id.suggested_card_view);
        }
    }
}
