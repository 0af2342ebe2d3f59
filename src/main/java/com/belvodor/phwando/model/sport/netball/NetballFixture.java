/*
 * Netball subtype of Fixture that adds no fields or methods.
 */
package com.belvodor.phwando.model.sport.netball;

import com.belvodor.phwando.model.sport.Fixture;

public class NetballFixture extends Fixture {
}
