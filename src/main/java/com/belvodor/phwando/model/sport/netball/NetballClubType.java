/*
 * Netball subtype of ClubType that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.ClubType;

public class NetballClubType extends ClubType {
}
