/*
 * Empty class extending only Object and declaring no fields or methods.
 */
package com.belvodor.phwando.model.user;

public class UserViolation {
}
