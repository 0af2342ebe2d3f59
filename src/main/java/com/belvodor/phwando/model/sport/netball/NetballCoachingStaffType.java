/*
 * Netball subtype of CoachingStaffType; it declares no members of its own.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.CoachingStaffType;

public class NetballCoachingStaffType extends CoachingStaffType {
}
