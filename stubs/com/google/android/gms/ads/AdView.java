package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner view (play-services-ads is not served here). It shows a
 * plain placeholder and tells its listener, on the main thread, that the ad has loaded.
 */
public class AdView extends TextView {

    private AdListener listener;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.parseColor("#ECEFF1"));
        setTextColor(Color.parseColor("#455A64"));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** The placeholder is there at once; the listener hears of it on the next main-loop turn. */
    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onAdLoaded();
            }
        });
    }
}
