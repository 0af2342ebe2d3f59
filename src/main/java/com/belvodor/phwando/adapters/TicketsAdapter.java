/*
 * Renders a user's tickets as rows showing event title, venue, reference, price with ticket type,
 * a formatted date line and a status icon. The list starts empty and is replaced only through
 * updateTicketList, which redraws every row. Dates arrive as yyyy-MM-dd text, are parsed by one
 * shared SimpleDateFormat, and are reformatted in the default locale.
 */
package com.belvodor.phwando.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvodor.phwando.R;
import com.belvodor.phwando.model.ticket.ticket.TicketEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.MyViewHolder> {

    private static String TAG = TicketsAdapter.class.getSimpleName();
    private ArrayList<TicketEvent> ticketArrayList = new ArrayList<>();
    private Context mContext;
    private SimpleDateFormat dateFormat;

    public TicketsAdapter(Context context){
        this.mContext = context;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    }

    @Override
    public TicketsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.event_ticket, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TicketsAdapter.MyViewHolder holder, int position) {
        try {
            TicketEvent event = ticketArrayList.get(holder.getAdapterPosition());
            holder.eventTitle.setText(event.getEventTitle());
            holder.eventVenue.setText(event.getLocationName());
            // For a reference of AB12 the row reads "Ref: AB12"; a price of 500 with type VIP
            // reads "MK 500 : VIP".
            String txtReference = String.format("Ref: %s", event.getReference());
            holder.ticketReference.setText(txtReference);
            String txtPrice = String.format("MK %s : %s", event.getPrice(), event.getTicketType());
            holder.ticketPrice.setText(txtPrice);
            // Any mode other than exactly "multiple", in any letter case, takes the single-day
            // branch. A null mode throws here and is caught by the generic handler.
            if ( event.getMode().equals( "multiple" ) ){
                /* this is a multiple day event */
                String eventDate = String.format( Locale.getDefault(), "%1$tA %1$td - %2$tA %2$td %1$tB",
                        dateFormat.parse( event.getStartDate() ), dateFormat.parse( event.getEndDate() ) );
                holder.eventStartDate.setText( eventDate );
            }else{
                /* this is a single day event */
                String eventDate = String.format(Locale.getDefault(), "%1$tA, %1$td %1$tB",
                        dateFormat.parse( event.getStartDate() ) );
                holder.eventStartDate.setText( eventDate );
            }
            /* set the ticket status icon */
            if ( event.getPayStatus().equals( "reserved" ) ){
                holder.imgTicketStatus.setImageResource( R.drawable.ic_warning );
            }else if ( event.getPayStatus().equals( "paid" ) ){
                if (event.getEventStatus().equals( "pending" ) ){
                    holder.imgTicketStatus.setImageResource( R.drawable.ic_checked );
                }else{
                    holder.imgTicketStatus.setImageResource( R.drawable.ic_cancel );
                }
            }else{
                holder.imgTicketStatus.setImageDrawable( null );
            }
        } catch (ParseException e) {
            Log.e(TAG, "onBindViewHolder(): ParseException -> " + e.toString());
        }catch (Exception e){
            Log.e(TAG, "onBindViewHolder(): " + e.toString());
        }
    }

    /**
     * Stores the given list itself, not a copy. The argument must be non-null because getItemCount
     * calls size() on it.
     */
    public void updateTicketList(ArrayList<TicketEvent> arrayList){
        this.ticketArrayList = arrayList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return ticketArrayList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        TextView eventTitle;
        TextView eventVenue;
        TextView eventStartDate;
        TextView ticketReference;
        TextView ticketPrice;
        ImageView imgTicketStatus;

        public MyViewHolder(View itemView) {
            super(itemView);
            eventTitle = itemView.findViewById(R.id.eventTitle);
            eventVenue = itemView.findViewById(R.id.eventVenue);
            eventStartDate = itemView.findViewById(R.id.eventStartDate);
            ticketPrice = itemView.findViewById(R.id.txtTicketPrice);
            ticketReference = itemView.findViewById(R.id.txtTicketReference);
            imgTicketStatus = itemView.findViewById(R.id.imgTicketStatus);
        }
    }
}
