/*
 * Stand-in for the ad service's banner view (Google Mobile Ads), which is not rebuilt here. It
 * stays hidden until loadAd is called, then shows a plain grey banner; it fetches nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setVisibility(GONE);
    }

    /**
     * This ignores the request and only shows the view, whereas the Google Mobile Ads AdView loads
     * an ad over the network.
     */
    public void loadAd(AdRequest adRequest) {
        setVisibility(VISIBLE);
    }
}
