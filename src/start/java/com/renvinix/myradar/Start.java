/*
 * Drives one Robolectric run that prepares the emulated phone step by step, launches MainActivity,
 * accepts the consent dialog and renders the activity's decor view to a PNG. The order matters:
 * the package, permission, marker row and GPS fix are all in place before the activity is built,
 * so its setup already sees them.
 */
package com.renvinix.myradar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.renvinix.myradar.f.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the host here, as a phone would have it: Play services
 * installed, the location permission granted, the GPS provider on with a fix (-Dstart.location,
 * "lat,lng") and one saved marker (-Dstart.marker, "name,lat,lng"). The first ad-consent choice is
 * taken, MainActivity is left resumed and its screen is saved to target/screen.png.
 * Not one of the tests: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // Registering a package under Play services' name is what counts as Play services being
    // installed; without it, MainActivityTest shows an error dialog instead of the compass.
    PackageInfo playServices = new PackageInfo();
    playServices.packageName = "com.google.android.gms";
    playServices.applicationInfo = new ApplicationInfo();
    playServices.applicationInfo.packageName = playServices.packageName;
    shadowOf(app.getPackageManager()).installPackage(playServices);
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

    // The property is split on commas with no escaping, so a name containing a comma would shift
    // the numbers into the wrong fields.
    String[] marker = System.getProperty("start.marker", "Tower,51.5081,-0.0759").split(",");
    // Marker converts degrees into the millionths of a degree that the table stores, just as
    // AddPoint does when saving.
    Marker saved = new Marker();
    saved.setLatitude(Double.parseDouble(marker[1]));
    saved.setLongitude(Double.parseDouble(marker[2]));
    ContentValues values = new ContentValues();
    values.put(Marker.Columns.NAME, marker[0]);
    values.put(Marker.Columns.LATITUDE, saved.getLatitudeMicro());
    values.put(Marker.Columns.LONGITUDE, saved.getLongitudeMicro());
    values.put(Marker.Columns.COLOR, 0xFFFFA000);
    // A row URI with id 0 is used because the provider inserts only on a row URI and assigns the
    // real id itself.
    app.getContentResolver().insert(ContentUris.withAppendedId(Marker.Columns.ITEM_URI, 0), values);

    String[] fix = System.getProperty("start.location", "51.5007,-0.1246").split(",");
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(Double.parseDouble(fix[0]));
    location.setLongitude(Double.parseDouble(fix[1]));
    // A 5 m accuracy stamped with the current time, so the fix counts as fresh and precise when
    // the activity compares it.
    location.setAccuracy(5);
    location.setTime(System.currentTimeMillis());
    LocationManager locationManager = app.getSystemService(LocationManager.class);
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(locationManager).simulateLocation(location);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // One idle pass lets the consent dialog, posted during setup, appear before it is looked up.
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
    if (consent != null && consent.isShowing()) {
      // Item 0 is the first consent choice, which MainActivityTest shows to be personalised ads;
      // when no dialog is showing, the run carries on without a choice.
      shadowOf(consent).clickOnItem(0);
    }
    // Fifty idle passes with 20 ms sleeps, about a second, give background queries and the banner
    // time to post results that the next idle then runs.
    for (int i = 0; i < 50; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }

    View screen = activity.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size. The target directory must already exist, or
    // FileOutputStream throws and the run fails.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
