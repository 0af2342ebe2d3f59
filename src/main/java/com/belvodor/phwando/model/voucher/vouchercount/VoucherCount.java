/*
 * Declares an empty base class with no fields, constructors or methods.
 */
package com.belvodor.phwando.model.voucher.vouchercount;

public class VoucherCount {
}
