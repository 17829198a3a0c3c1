/*
 * Stand-in for play-services-location's LocationCallback (fused location, a device service that
 * can't be had here): FusedLocationProviderClient hands each update to onLocationResult.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public abstract void onLocationResult(LocationResult locationResult);
}
