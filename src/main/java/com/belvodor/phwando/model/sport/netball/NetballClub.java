/*
 * Netball subtype of Club that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.Club;

public class NetballClub extends Club {
}
