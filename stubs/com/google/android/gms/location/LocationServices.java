/*
 * Stand-in for play-services-location's LocationServices (fused location, a device service that
 * can't be had here): its clients hand on to the framework's LocationManager.
 */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
