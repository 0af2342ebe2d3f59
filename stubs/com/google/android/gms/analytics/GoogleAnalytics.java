package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service (the implementation of play-services-analytics is not served
 * here). Its trackers log the hits they are sent.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
