/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.belvodor.phwando.util.database;

public class TicketsDB {
}
