/*
 * Subtype of Ticket that declares no fields or methods of its own.
 */
package com.belvodor.phwando.model.ticket.ticket;

public class TicketFootballFixture extends Ticket {
}
