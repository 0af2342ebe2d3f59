package com.belvodor.phwando.model.sport;

/** Base of the TeamMember classes of each sport. */
public class TeamMember {
}
