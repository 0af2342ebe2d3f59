package com.gallemex.sdk.requests;

import android.os.CountDownTimer;

abstract class AbstractCountdown {
    private CountDownTimer timer;
    protected int attempts;
    static int retryCount = 0;

    protected void incrementRetries() {
        retryCount++;
    }

    protected final void startTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new ExpiryCountdown(this).start();
    }

    final void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }
}
