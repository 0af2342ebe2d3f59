/*
 * Fixture price subtype of TicketPrice that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.TicketPrice;

public class NetballFixtureTicketPrice extends TicketPrice {
}
