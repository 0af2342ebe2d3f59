package com.belvodor.phwando.model.sport;

/** Base of the Fixture classes of each sport. */
public class Fixture {
}
