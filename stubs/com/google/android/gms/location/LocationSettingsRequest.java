/*
 * Stand-in for play-services-location's LocationSettingsRequest (fused location, a device service
 * that can't be had here). SettingsClient checks the device's providers, whatever was requested.
 */
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        /**
         * Ignores the request, unlike play-services, whose builder collects it.
         */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
