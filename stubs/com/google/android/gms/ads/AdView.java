/*
 * Stand-in for play-services-ads' AdView (AdMob, an ad service that can't be had here): a plain
 * banner that shows that an ad was loaded, and whether the request asked for non-personalised ads
 * ("npa" set to "1" in AdMobAdapter's extras).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;

/**
 * A TextView here; the library's AdView is a ViewGroup.
 */
public final class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Bundle extras = adRequest.getNetworkExtrasBundle(AdMobAdapter.class);
        if (extras != null && "1".equals(extras.getString("npa"))) {
            setText("Ad loaded (non-personalised)");
        } else {
            setText("Ad loaded (personalised)");
        }
    }
}
