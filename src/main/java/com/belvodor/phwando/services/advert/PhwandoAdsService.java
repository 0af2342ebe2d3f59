/*
 * Declares an empty class with no fields, constructors or methods at all.
 */
package com.belvodor.phwando.services.advert;

public class PhwandoAdsService {
}
