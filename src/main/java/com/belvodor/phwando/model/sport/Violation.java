package com.belvodor.phwando.model.sport;

/** Base of the Violation classes of each sport. */
public class Violation {
}
