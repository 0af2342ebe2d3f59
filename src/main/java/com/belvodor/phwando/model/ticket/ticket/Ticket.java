/*
 * Empty base class that the other Ticket types in this package extend.
 */
package com.belvodor.phwando.model.ticket.ticket;

public class Ticket {
}
