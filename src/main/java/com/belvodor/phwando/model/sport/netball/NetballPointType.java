/*
 * Empty class extending only Object and declaring no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

public class NetballPointType {
}
