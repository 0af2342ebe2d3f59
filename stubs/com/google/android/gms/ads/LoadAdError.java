package com.google.android.gms.ads;

/** Stand-in for the ad service's load error (play-services-ads is not served here). */
public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
