package com.belvodor.phwando.model.ticket.ticket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ticket of the user, as the server lists it.
 */
public class TicketEvent extends Ticket {

    private String eventTitle;
    private String locationName;
    private String reference;
    private String ticketType;
    private String mode;
    private String startDate;
    private String endDate;
    private String payStatus;
    private String eventStatus;
    private String eventId;
    private String organiserName;
    private String ticketId;
    private String userName;
    private String userId;
    private String note;
    private int price;

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(String payStatus) {
        this.payStatus = payStatus;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getOrganiserName() {
        return organiserName;
    }

    public void setOrganiserName(String organiserName) {
        this.organiserName = organiserName;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    /** The ticket as one JSON object, with the field names the server uses for tickets. */
    public JSONObject generateTicketObject() throws JSONException {
        JSONObject ticket = new JSONObject();
        ticket.put("reference", reference);
        ticket.put("ticket_id", ticketId);
        ticket.put("event_id", eventId);
        ticket.put("title", eventTitle);
        ticket.put("ticket_type", ticketType);
        ticket.put("price", price);
        ticket.put("location_name", locationName);
        ticket.put("organiser_name", organiserName);
        ticket.put("start_date", startDate);
        ticket.put("end_date", endDate);
        ticket.put("mode", mode);
        ticket.put("pay_status", payStatus);
        ticket.put("event_status", eventStatus);
        ticket.put("name", userName);
        ticket.put("userid", userId);
        ticket.put("note", note);
        return ticket;
    }

    /** The QR payload: the ticket object with the device that shows it. */
    public String generateTicket(String imei) {
        try {
            return generateTicketObject().put("imei", imei).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
