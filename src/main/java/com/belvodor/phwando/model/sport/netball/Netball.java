/*
 * Netball subtype of Sport that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.Sport;

public class Netball extends Sport {
}
