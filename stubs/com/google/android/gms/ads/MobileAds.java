/*
 * Stand-in for play-services-ads' MobileAds (AdMob, an ad service that can't be had here):
 * initialising only writes to the log.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
        Log.i("MobileAds", "Initialised for " + applicationCode);
    }
}
