/*
 * Checks LocationUtils' helpers against Robolectric's application: degrees-minutes-seconds
 * formatting, whether a new fix beats the last accepted one, saving and reading a position, and
 * the bounding box drawn around a location.
 */
package com.renvinix.myradar;

import static com.google.maps.android.SphericalUtil.computeDistanceBetween;
import static com.renvinix.myradar.Device.HERE;
import static com.renvinix.myradar.Device.app;
import static com.renvinix.myradar.Device.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

  @Test
  public void formatCoordinateTruncatesDegreesMinutesSecondsAndNamesTheHemisphere() {
    // The hemisphere letter carries the sign, so negative latitudes read S, negative longitudes
    // read W, and the degrees are printed without a sign.
    assertEquals("10°30'0.00\" N", LocationUtils.formatCoordinate(10.5, true));
    assertEquals("10°30'0.00\" S", LocationUtils.formatCoordinate(-10.5, true));
    assertEquals("20°15'0.00\" E", LocationUtils.formatCoordinate(20.25, false));
    // Here 0.999999° is 59.99994' and the remaining 0.99994' is 59.9964". This is truncated to
    // 59.99 rather than rounded up to 2°0'0.00".
    assertEquals("1°59'59.99\" W", LocationUtils.formatCoordinate(-1.999999, false));
  }

  private static boolean better(String provider, long time, float accuracy) {
    // Every candidate sits at HERE, so only provider, time and accuracy vary.
    return LocationUtils.isBetterLocation(fix(provider, HERE, time, accuracy), app());
  }

  @Test
  public void isBetterLocationComparesWithTheLastAcceptedFix() {
    // Times are in milliseconds. The assertions run in order, each against the fix last accepted
    // before it, so reordering them changes the results.
    long t = 1_000_000_000L;
    long threeMinutes = 180_000L;
    assertTrue("first fix", better("gps", t, 10));
    // A fix three minutes older than the accepted one is refused even with 1 m accuracy.
    assertFalse("significantly older", better("gps", t - threeMinutes, 1));
    // At the same time, 5 m beats the accepted 10 m even from a different provider.
    assertTrue("more accurate", better("network", t, 5));
    assertTrue("newer and not less accurate", better("gps", t + 1000, 5));
    // 100 m is 95 m worse than the accepted 5 m, which is within the 200 m allowed for the same
    // provider.
    assertTrue("newer, same provider, within 200 m", better("gps", t + 2000, 100));
    // Compared with the accepted 100 m fix, 150 m is worse and comes from another provider, so it
    // is refused.
    assertFalse("newer, other provider, less accurate", better("network", t + 3000, 150));
    // 400 m is 300 m worse than the accepted 100 m, which is beyond the 200 m allowance.
    assertFalse("newer, same provider, over 200 m worse", better("gps", t + 3000, 400));
    // A fix more than three minutes newer than the accepted one wins even at 5000 m accuracy.
    assertTrue("significantly newer", better("network", t + 2000 + threeMinutes, 5000));
  }

  @Test
  public void savedPositionRoundTripsAndIsNullWhenNoneWasSaved() {
    // A fresh application has nothing saved, so the read gives null.
    assertNull(LocationUtils.getSavedLatLng(app()));
    LocationUtils.saveLatLng(app(), HERE.latitude, HERE.longitude);
    assertEquals(HERE, LocationUtils.getSavedLatLng(app()));
  }

  @Test
  public void boundsReachTheRadiusSouthWestAndNorthEast() {
    Location location = fix("gps", HERE, 0, 5);
    RectangularBounds bounds = LocationUtils.boundsFromLocation(location, 1000);
    LatLng southWest = bounds.getSouthwest();
    LatLng northEast = bounds.getNortheast();
    // Both the south-west and north-east latitudes lie 1000 m from HERE along its meridian, to
    // within 1 m.
    assertEquals(1000, computeDistanceBetween(HERE, new LatLng(southWest.latitude, HERE.longitude)), 1);
    assertEquals(1000, computeDistanceBetween(HERE, new LatLng(northEast.latitude, HERE.longitude)), 1);
    assertTrue(southWest.latitude < HERE.latitude && southWest.longitude < HERE.longitude);
    assertTrue(northEast.latitude > HERE.latitude && northEast.longitude > HERE.longitude);
    // The south-west corner lies 1000 m west of its own latitude on HERE's meridian, so the radius
    // applies east–west as well as north–south.
    assertEquals(1000, computeDistanceBetween(new LatLng(southWest.latitude, HERE.longitude), southWest), 1);
  }
}
