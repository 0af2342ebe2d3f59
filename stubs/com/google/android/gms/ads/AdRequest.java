package com.google.android.gms.ads;

/** Stand-in for the ad service's request (play-services-ads is not served here). */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
