package com.belvodor.phwando.model.sport;

/** Base of the CoachingStaffType classes of each sport. */
public class CoachingStaffType {
}
