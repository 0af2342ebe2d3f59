package com.gallemex.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

final class CloseDialogTimer extends CountDownTimer {
    private Context context;
    private TimeoutTimer timerSingleton;

    CloseDialogTimer(TimeoutTimer caller, long timeSeconds, long countDown, Context context) {
        super(timeSeconds, countDown);
        this.timerSingleton = caller;
        this.context = context;
    }

    @Override
    public final void onTick(long millsUntilFinished) {
        // Each tick asks the system to close open dialogs. The interval is a tenth of the total,
        // so 30000 ticks every 3000.
        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
    }

    @Override
    public final void onFinish() {
        timerSingleton.sendExpiredBroadcast(context.getApplicationContext());
    }
}
