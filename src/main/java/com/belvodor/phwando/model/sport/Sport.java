package com.belvodor.phwando.model.sport;

/** Base of the Sport classes of each sport. */
public class Sport {
}
