/*
 * Netball subtype of Season that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.Season;

public class NetballSeason extends Season {
}
