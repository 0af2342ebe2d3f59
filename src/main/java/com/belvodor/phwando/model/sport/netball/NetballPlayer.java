/*
 * Netball subtype of Player that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.Player;

public class NetballPlayer extends Player {
}
