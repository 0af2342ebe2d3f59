package com.belvodor.phwando.model.sport;

/** Base of the League classes of each sport. */
public class League {
}
