/*
 * Netball subtype of League that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.League;

public class NetballLeague extends League {
}
