/*
 * Netball subtype of Sponsor that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.Sponsor;

public class NetballSponsor extends Sponsor {
}
