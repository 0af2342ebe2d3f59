/*
 * Declares an empty subclass of VoucherCount that adds no members of its own.
 */
package com.belvodor.phwando.model.voucher.vouchercount;

public class VoucherCountNetballMatch extends VoucherCount
{
}
