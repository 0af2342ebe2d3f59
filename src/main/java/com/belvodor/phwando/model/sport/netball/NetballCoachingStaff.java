/*
 * Netball subtype of CoachingStaff that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.CoachingStaff;

public class NetballCoachingStaff extends CoachingStaff {
}
