/*
 * Empty base class that most TicketCount types in this package extend.
 */
package com.belvodor.phwando.model.ticket.ticketcount;

public class TicketCount {
}
