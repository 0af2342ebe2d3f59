/*
 * Match subtype of Violation that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.Violation;

public class NetballMatchViolation extends Violation {
}
