package com.belvodor.phwando.model.sport;

/** Base of the CoachingStaff classes of each sport. */
public class CoachingStaff {
}
