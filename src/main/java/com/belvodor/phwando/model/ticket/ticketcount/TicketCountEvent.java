/*
 * Mutable subtype of TicketCount holding one entry's price, tickets remaining, type label and id.
 * Each value has a plain getter and setter with no checks, so any int, including zero or a
 * negative, is stored as given.
 */
package com.belvodor.phwando.model.ticket.ticketcount;

public class TicketCountEvent extends TicketCount {
    private int ticketPrice;
    private int ticketsLeft;
    private String ticketType;
    private int ticketCountId;

    public String getTicketType() {
        return ticketType;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public int getTicketsLeft() {
        return ticketsLeft;
    }

    /**
     * Only stores the count; nothing here decrements it or compares it with zero.
     */
    public void setTicketsLeft(int ticketsLeft) {
        this.ticketsLeft = ticketsLeft;
    }

    public int getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(int ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public int getTicketCountId() {
        return ticketCountId;
    }

    public void setTicketCountId(int ticketCountId) {
        this.ticketCountId = ticketCountId;
    }
}
