/*
 * Stand-in for play-services-location's LocationSettingsResponse (fused location, a device service
 * that can't be had here): SettingsClient's answer when the location settings are satisfied.
 */
package com.google.android.gms.location;

/**
 * Unlike play-services, carries no LocationSettingsStates.
 */
public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
