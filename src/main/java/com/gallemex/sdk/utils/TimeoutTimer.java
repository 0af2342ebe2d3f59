package com.gallemex.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.gallemex.sdk.R;
import com.gallemex.sdk.requests.TransactionRequest;

/**
 * Both sendExpiredBroadcast and reset null the singleton, so the next getInstance starts with a
 * zero count and the default message.
 */
public final class TimeoutTimer {
    private CountDownTimer timer = null;
    private static TimeoutTimer instance;
    private int restartCount = 0;
    private String message = "Hover Timer Expired";

    public static TimeoutTimer getInstance() {
        if (instance == null)
            instance = new TimeoutTimer();
        return instance;
    }

    void sendExpiredBroadcast(Context context) {
        Log.println(Log.INFO, "TimerSingleton", context.getString(R.string.hsdk_log_timeout));
        Intent i = new Intent();
        i.setAction("com.gallemex.sdk.TIMER_EXPIRED");
        i.putExtra(TransactionRequest.labelKey, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        instance = null;
    }

    public void startTimer(int timeSeconds, String msg, Context c) {
        // Only one countdown runs at a time, and a restart replaces the pending one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Every start is counted. The hundredth start skips the timer and expires at once.
        restartCount++;
        // A null msg keeps the previous message.
        if (msg != null) message = msg;
        if (restartCount < 100) {
            timer = new CloseDialogTimer(this, timeSeconds, timeSeconds / 10, c);
            timer.start();
        } else sendExpiredBroadcast(c.getApplicationContext());
    }

    public static void reset() {
        if (instance != null && instance.timer != null) {
            instance.timer.cancel();
            instance.timer = null;
        }
        instance = null;
    }
}
