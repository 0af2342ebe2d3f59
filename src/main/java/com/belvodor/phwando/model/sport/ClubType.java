package com.belvodor.phwando.model.sport;

/** Base of the ClubType classes of each sport. */
public class ClubType {
}
