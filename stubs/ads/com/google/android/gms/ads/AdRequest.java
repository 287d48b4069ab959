/*
 * Stand-in for the ad service's AdRequest (Google Mobile Ads), which is not rebuilt here: a plain
 * request with no targeting, made by its Builder.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
