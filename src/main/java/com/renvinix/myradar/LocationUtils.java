/*
 * Holds location helpers: bounds around a point, coordinate formatting, and a filter that decides
 * whether a new fix should replace the last accepted one. The filter and the saved-coordinate
 * methods keep their state in the default SharedPreferences under pref_ keys, so every caller
 * shares one reference. isBetterLocation reads the accuracy, time and provider that
 * saveLastLocation stores. saveLatLng and getSavedLatLng keep a separate coordinate pair as raw
 * double bits.
 */
package com.renvinix.myradar;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.maps.android.SphericalUtil;

public class LocationUtils {

   /*
    * Define a request code to send to Google Play services. This code is returned in Activity.onActivityResult.
    */
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final long ONE_MIN = 1000 * 60;
    /**
     * Fixes more than two minutes apart, in milliseconds like Location.getTime, are judged by time
     * alone.
     */
    private static final long TWO_MIN = ONE_MIN * 2;

    // Rectangular bounds reaching the given radius around the location
    public static RectangularBounds boundsFromLocation(Location location, int radius) {

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        return boundsAround(latLng, radius);
    }

    public static RectangularBounds boundsAround(LatLng latLng, int radius) {

        // Top moves radius metres north, then radius metres east; bottom moves south, then west.
        // For radius 1000 the box spans about 2 km each way around the point.
        LatLng top = SphericalUtil.computeOffset(SphericalUtil.computeOffset(latLng, radius, 0), radius, 90);
        LatLng bottom = SphericalUtil.computeOffset(SphericalUtil.computeOffset(latLng, radius, 180), radius, 270);

        // RectangularBounds takes the south-west corner first and the north-east corner second.
        return RectangularBounds.newInstance(bottom, top);
    }

    // Formats a location co-ordinate into degrees, minutes, decimal-seconds
    public static String formatCoordinate(double ll, boolean islat) {
        // Each part is truncated, not rounded. For example, 10.5 with islat true gives 10°30'0.00"
        // N, and negative values take S or W.
        String direction;

        if (ll < 0) {
            direction = islat ? " S" : " W";
        } else {
            direction = islat ? " N" : " E";
        }
        // The sign has already picked the direction letter, so the parts below work on a
        // non-negative value.
        ll = Math.abs(ll);
        String f = String.valueOf((int) ll)
                + "°";
        // Worked example: -10.5625 with islat false gives 0.5625*60 = 33.75, so 33 minutes. Then
        // 0.75*60 = 45 seconds and 0 hundredths, giving 10°33'45.00" W.
        double temp = (ll % 1) * 60;
        f += String.valueOf((int) temp)
                + "\'";
        temp = (temp % 1) * 60;
        f += String.valueOf((int) temp)
                + ".";
        temp = (temp % 1) * 100;
        // Hundredths are zero-padded to two digits, so 5 prints as 05.
        f += ((int) temp < 10 ? "0" : "") + String.valueOf((int) temp)
                + "\"" + direction;

        return f;
    }

    public static boolean isBetterLocation(Location location, Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored fix, the first location is always accepted and becomes the reference.
        if (!sp.contains("pref_lastLocationTime")) {
            saveLastLocation(location, context);
            return true;
        }

        float lastAccuracy = sp.getFloat("pref_lastAccuracy", 0);
        String lastProvider = sp.getString("pref_lastProvider", null);
        long lastLocationTime = sp.getLong("pref_lastLocationTime", 0);
        // This is positive when the new fix is later than the stored one.
        long deltaLocationTime = location.getTime() - lastLocationTime;

        boolean isSignificantlyNewer = deltaLocationTime > TWO_MIN;
        boolean isSignificantlyOlder = deltaLocationTime < -TWO_MIN;
        boolean isLocationNewer = deltaLocationTime > 0;

        //If there is a significant time gap, always return that newer is better
        if (isSignificantlyNewer) {
            saveLastLocation(location, context);
            return true;
        }
        //If there is a significant time gap, always return that older is not better
        else if (isSignificantlyOlder) {
            // A stale fix is rejected without touching the stored reference.
            return false;
        }

        // A larger accuracy value means a wider error radius, so a positive delta means worse. The
        // float difference is truncated to int, so 10.9 against 10.0 gives 0 and counts as neither
        // more nor less accurate.
        int deltaAccuracy = (int) (location.getAccuracy() - lastAccuracy);
        boolean isLessAccurate = deltaAccuracy > 0;
        boolean isMoreAccurate = deltaAccuracy < 0;
        // Within two minutes, a fix is accepted if it is more accurate, if it is newer and no
        // worse, or if it is newer, worse by at most 200 and from the same provider.
        boolean isSignificantlyLessAccurate = deltaAccuracy > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), lastProvider);

        //Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            saveLastLocation(location, context);
            return true;
        } else if (isLocationNewer && !isLessAccurate) {
            saveLastLocation(location, context);
            return true;
        } else if (isLocationNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            saveLastLocation(location, context);
            return true;
        }
        // This leaves fixes that are older but not more accurate, and newer fixes that are worse
        // by over 200 or come from another provider.
        return false;
    }

    public static LatLng getSavedLatLng(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Both keys must be present, otherwise null is returned, so callers must handle having no
        // saved position.
        if (sp.contains("pref_lastLat_double") && sp.contains("pref_lastLong_double")) {
            // SharedPreferences has no double type, so each value is stored as its long bit
            // pattern. Decoding restores exactly what saveLatLng wrote.
            double lat = Double.longBitsToDouble(sp.getLong(
                    "pref_lastLat_double", 0));

            double lon = Double.longBitsToDouble(sp.getLong(
                    "pref_lastLong_double", 0));

            return new LatLng(lat, lon);
        }
        return null;
    }

    /**
     * Save the location's accuracy, time and provider in preferences.
     */
    private static void saveLastLocation(Location location, Context context) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putFloat("pref_lastAccuracy", location.getAccuracy());
        editor.putLong("pref_lastLocationTime", location.getTime());
        editor.putString("pref_lastProvider", location.getProvider());
        // commit writes synchronously, so the next isBetterLocation call sees these values.
        editor.commit();
    }

    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static void saveLatLng(Context context, double latitude, double longitude) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        // These keys use the bit-pattern encoding that getSavedLatLng reads and are separate from
        // the fix reference kept by saveLastLocation.
        editor.putLong("pref_lastLat_double", Double.doubleToLongBits(latitude));
        editor.putLong("pref_lastLong_double", Double.doubleToLongBits(longitude));
        editor.commit();
    }
}
