package com.belvodor.phwando.validation;

import android.widget.TextView;

/**
 * Checks the redemption-code field on every change, as TransferTextValidator does the recipient.
 */
public abstract class RedeemCodeValidator extends TransferTextValidator {

    public RedeemCodeValidator(TextView textView) {
        super(textView);
    }
}
