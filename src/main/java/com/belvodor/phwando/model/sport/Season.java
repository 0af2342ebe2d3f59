package com.belvodor.phwando.model.sport;

/** Base of the Season classes of each sport. */
public class Season {
}
