package com.gallemex.sdk.requests;

import android.os.CountDownTimer;

final class ExpiryCountdown extends CountDownTimer {

    private AbstractCountdown owner;

    ExpiryCountdown(AbstractCountdown countdown) {
        super(3500L, 1750L);
        this.owner = countdown;
    }

    @Override
    public final void onTick(long millisUntilFinished) { }

    @Override
    public final void onFinish() {
        TransactionRequest request = TransactionRequest.getInstance();
        if (request.getStage() != TransactionRequest.STATE_CANCELLED && request.getStage() != TransactionRequest.STATE_DONE) {
            return;
        }

        if (request.getIndex() < 3) {
            this.owner.incrementRetries();
        }
    }
}
