/*
 * A test fixture standing in for the phone. Static helpers set up Robolectric's package manager,
 * permissions, location manager, default preferences and marker table, start MainActivity, and
 * then run the main looper long enough for background loads to finish. All state lives in
 * Robolectric's application, which each test gets fresh, so a test calls these helpers in whatever
 * order it needs before launching. Drawing records CompassView's draw calls rather than pixels, so
 * tests can assert on texts, path colours and circle positions.
 */
package com.renvinix.myradar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renvinix.myradar.f.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone that the tests run the app on: its packages, permission, location fixes, preferences
 * and saved markers, and what its screen shows.
 */
final class Device {

  static final String PLAY_SERVICES = "com.google.android.gms";
  static final String PLAY_STORE = "com.android.vending";
  /**
   * The position used for startMain's GPS fix and as the origin for the marker offsets in the
   * tests.
   */
  static final LatLng HERE = new LatLng(51.5007, -0.1246);

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Passing false for enabled installs the package in a disabled state.
   */
  static void install(String packageName, boolean enabled) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.enabled = enabled;
    shadowOf(app().getPackageManager()).installPackage(info);
  }

  static void grantLocation() {
    shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
  }

  /**
   * Builds a Location with the given provider name, time in milliseconds and accuracy in metres.
   */
  static Location fix(String provider, LatLng at, long time, float accuracy) {
    Location location = new Location(provider);
    location.setLatitude(at.latitude);
    location.setLongitude(at.longitude);
    location.setTime(time);
    location.setAccuracy(accuracy);
    return location;
  }

  /** Turns the GPS on and gives it a fix, which becomes its last known location. */
  static void gpsFix(LatLng at, long time) {
    LocationManager locationManager = app().getSystemService(LocationManager.class);
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // The simulated fix has 5 m accuracy.
    shadowOf(locationManager).simulateLocation(fix(LocationManager.GPS_PROVIDER, at, time, 5));
  }

  /**
   * Any value that is not a Boolean is cast to String, so list preferences such as smoothing must
   * be passed as strings. commit writes synchronously, so the next resume reads the new value.
   */
  static void setPreference(String key, Object value) {
    if (value instanceof Boolean) {
      PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(key, (Boolean) value).commit();
    } else {
      PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, (String) value).commit();
    }
  }

  static long addMarker(String name, LatLng at, int color, long addedOn) {
    ContentValues values = new ContentValues();
    values.put(Marker.Columns.NAME, name);
    // Degrees become rounded millionths of a degree, the unit the table stores; for example,
    // 51.5007 becomes 51500700.
    values.put(Marker.Columns.LATITUDE, Math.round(at.latitude * 1E6));
    values.put(Marker.Columns.LONGITUDE, Math.round(at.longitude * 1E6));
    values.put(Marker.Columns.COLOR, color);
    values.put(Marker.Columns.ADDED_ON, addedOn);
    // The insert needs a row URI. The id 0 is ignored, and parseId returns the id the provider
    // assigned.
    return ContentUris.parseId(app().getContentResolver()
        .insert(ContentUris.withAppendedId(Marker.Columns.ITEM_URI, 0), values));
  }

  /**
   * Starts the app. A phone creates the content provider when the app starts; Robolectric does
   * on first use, so it is used here first, or the two loaders' queries could race to create it.
   */
  static ActivityController<MainActivity> launch() {
    app().getContentResolver().getType(Marker.Columns.CONTENT_URI);
    // setup carries the activity through create, start, resume and becoming visible, and settle
    // then waits for the loaders.
    return settle(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** A phone with Play services, the location permission and a GPS fix here, just now. */
  static ActivityController<MainActivity> startMain() {
    install(PLAY_SERVICES, true);
    grantLocation();
    gpsFix(HERE, System.currentTimeMillis());
    return launch();
  }

  /** Runs the main looper until the loaders' background queries have come back. */
  static <T> T settle(T result) {
    // Fifty rounds of idling plus 10 ms sleeps, about half a second, give background threads time
    // to post results that the next idle then runs.
    for (int i = 0; i < 50; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interruption fails the test rather than letting it continue with results still
        // missing.
        throw new AssertionError(e);
      }
    }
    return result;
  }

  /**
   * Searches the view tree depth first for a TextView whose text equals the given text exactly.
   * isShown also requires every ancestor to be visible, so hidden views never match.
   */
  static boolean shows(View view, String text) {
    if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
      return true;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        if (shows(((ViewGroup) view).getChildAt(i), text)) {
          return true;
        }
      }
    }
    return false;
  }

  /** What CompassView draws: its texts, the colours of its paths and where its circles are. */
  static Drawing draw(CompassView compassView) {
    Drawing drawing = new Drawing();
    // onDraw is called directly with the recording canvas, bypassing invalidation, so the view
    // must already be laid out.
    compassView.onDraw(drawing);
    return drawing;
  }

  /**
   * Only drawText, drawPath and drawCircle are recorded; every other drawing call goes to the
   * plain Canvas and leaves no trace.
   */
  static final class Drawing extends Canvas {
    final List<String> texts = new ArrayList<>();
    final List<Integer> pathColors = new ArrayList<>();
    /** The centre of the last circle drawn in each colour. */
    final Map<Integer, float[]> circles = new HashMap<>();

    @Override
    public void drawText(String text, float x, float y, Paint paint) {
      // Only the string is kept and its position is dropped, so tests check what is written but
      // not where.
      texts.add(text);
    }

    @Override
    public void drawPath(Path path, Paint paint) {
      pathColors.add(paint.getColor());
    }

    @Override
    public void drawCircle(float cx, float cy, float radius, Paint paint) {
      // Keyed by paint colour, so a later circle of the same colour replaces the earlier one.
      circles.put(paint.getColor(), new float[] {cx, cy});
    }
  }
}
