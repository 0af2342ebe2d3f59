/*
 * Declares an empty subclass of Voucher that adds no members of its own.
 */
package com.belvodor.phwando.model.voucher.voucher;

public class VoucherFootballMatch extends Voucher
{
}
