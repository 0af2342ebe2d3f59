package com.belvodor.phwando.model.sport;

/** Base of the Player classes of each sport. */
public class Player {
}
