/*
 * Netball subtype of Match that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.Match;

public class NetballMatch extends Match {
}
