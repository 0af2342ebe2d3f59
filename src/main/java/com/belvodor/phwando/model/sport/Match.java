package com.belvodor.phwando.model.sport;

/** Base of the Match classes of each sport. */
public class Match {
}
