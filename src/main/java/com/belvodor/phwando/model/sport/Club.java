package com.belvodor.phwando.model.sport;

/** Base of the Club classes of each sport. */
public class Club {
}
