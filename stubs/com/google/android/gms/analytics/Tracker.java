package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Stand-in for the analytics tracker: it logs each hit with the screen and app version set. */
public class Tracker {

    private String appVersion;
    private String screenName;

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i("Tracker", "hit " + hit + " screen=" + screenName + " version=" + appVersion);
    }
}
