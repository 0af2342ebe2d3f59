/*
 * Empty class that extends only Object and declares no members.
 */
package com.belvodor.phwando.model.ticket.ticketcount;

public class TicketCountFootballFixture {
}
