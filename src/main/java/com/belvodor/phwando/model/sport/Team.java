package com.belvodor.phwando.model.sport;

/** Base of the Team classes of each sport. */
public class Team {
}
