/*
 * Stand-in for play-services-location's LocationRequest (fused location, a device service that can't
 * be had here). FusedLocationProviderClient asks the LocationManager for updates at its interval;
 * the fastest interval and the priority have nothing to steer there.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
