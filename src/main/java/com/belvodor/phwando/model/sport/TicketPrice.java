package com.belvodor.phwando.model.sport;

/** Base of the TicketPrice classes of each sport. */
public class TicketPrice {
}
