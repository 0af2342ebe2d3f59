package com.belvodor.phwando.model.sport;

/** Base of the Sponsor classes of each sport. */
public class Sponsor {
}
