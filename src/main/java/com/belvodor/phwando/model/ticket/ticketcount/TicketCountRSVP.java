/*
 * Subtype of TicketCount that declares no fields or methods of its own.
 */
package com.belvodor.phwando.model.ticket.ticketcount;

public class TicketCountRSVP extends TicketCount {
}
