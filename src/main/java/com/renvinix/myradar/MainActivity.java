/*
 * Runs the main compass screen: it turns accelerometer and magnetometer readings into a smoothed
 * azimuth for the CompassView, feeds it location fixes from the fused location provider, and
 * manages ad consent and ad loading. onResume drives setup each time the screen returns: a Play
 * services check repeated until it passes once, analytics and consent, a location settings check
 * leading to permission handling and updates, screen and smoothing preferences, sensor listeners
 * and marker reload. onPause undoes the location and sensor registrations.
 */
package com.renvinix.myradar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.net.MalformedURLException;
import java.net.URL;

public class MainActivity extends AppCompatActivity implements SensorEventListener,
    ErrorDialogFragment.ErrorDialogListener {

  /**
   * Passed to startResolutionForResult when the location settings check fails with a resolvable
   * error.
   */
  private static int resolutionRequestCode = 3345;
  /**
   * Passed with the fine location permission request.
   */
  private static int permissionRequestCode = 6666;
  /**
   * Bundle key under which playServicesChecked survives recreation.
   */
  private static String playUpdateCheckedKey = "MainActivity_PlayUpdateChecked";
  private SensorManager sensorManager;
  private Sensor accelerometer;
  private Sensor magnetometer;
  private CompassView compassView;
  /**
   * Copies of the latest accelerometer and magnetometer values; both must be non-null before
   * updateOrientation runs.
   */
  private float[] gravityValues;
  private float[] geomagneticValues;
  private LocationRequest locationRequest;
  private LocationCallback locationCallback;
  private FusedLocationProviderClient fusedLocationClient;
  private View rootView;
  private AdView adView;
  private FirebaseAnalytics firebaseAnalytics;
  ConsentForm consentForm;
  /**
   * Update interval in seconds, replaced from preferences in onResume and read by the location
   * callback; 99999 has the meaning handled in handleLocation.
   */
  private int locationUpdateFreq = 180;
  boolean playServicesChecked = false;
  /**
   * Set when consent information places the user in the EEA or an unknown location; it decides
   * whether the reset-consent menu item is visible.
   */
  boolean consentInfoReady = false;

  private void updateConsentInfo() {
    ConsentInformation consentInformation = ConsentInformation.getInstance(this);
    String[] publisherIds = { getString(R.string.admob_publisher_id) };
    // Inside the EEA or when unknown, the stored status picks personalized or non-personalized
    // ads, or opens the form to ask; elsewhere personalized ads load with no prompt.
    // invalidateOptionsMenu rebuilds the menu so the reset item appears.
    consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
      @Override
      public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        // User's consent status successfully updated.

        if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
          consentInfoReady = true;
          invalidateOptionsMenu();
          switch (consentStatus) {
            case PERSONALIZED:
              loadAds(false);
              break;
            case NON_PERSONALIZED:
              loadAds(true);
              break;
            case UNKNOWN:
              showConsentForm();
              break;
            default:
              break;
          }
        } else {
          loadAds(false);
        }
      }

      @Override
      public void onFailedToUpdateConsentInfo(String s) {
        // User's consent status failed to update.
        FirebaseCrashlytics.getInstance().log("Consent Information Update Failed. Reason: " + s);
        Snackbar.make(rootView, R.string.consent_information_update_failed, Snackbar.LENGTH_LONG).show();
      }
    });
  }

  /**
   * The Play services error dialog's only button closes the application.
   */
  @Override
  public void onErrorDialogClosed(DialogFragment dialog) {
    finish();
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int i) {

  }

  /**
   * Stores the request, then asks the settings client whether device settings satisfy it. On
   * success fetching starts; a resolvable failure shows the system dialog to change settings, and
   * other failures end here. The field is needed because fetchLastLocation registers updates with
   * it.
   */
  private void requestLocationUpdates(int freqSeconds) {
    this.locationRequest = new LocationRequest();

    if (freqSeconds > 0) {
      // Seconds to milliseconds: the default 180 gives 180000 ms; zero or a negative value falls
      // back to 5 seconds.
      locationRequest.setInterval(freqSeconds * 1000);
    } else {
      locationRequest.setInterval(5000);
    }
    // Updates are delivered no more often than every 5 seconds, even if fixes come faster.
    locationRequest.setFastestInterval(5000);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    builder.addLocationRequest(locationRequest);
    Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

    result.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
      @Override
      public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
        fetchLastLocation(freqSeconds);
      }
    }).addOnFailureListener(this, new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        if (e instanceof ResolvableApiException) {
          try {
            ResolvableApiException resolvable = (ResolvableApiException) e;
            resolvable.startResolutionForResult(MainActivity.this, resolutionRequestCode);
          } catch (IntentSender.SendIntentException sendEx) {
          }
        }
      }
    });
  }

  private void loadAds(boolean nonPersonalized) {
    // Runs each time consent resolves to a status, initializing the SDK and loading the banner.
    MobileAds.initialize(this, getString(R.string.admob_ad_id));
    this.adView = findViewById(R.id.adView);
    AdRequest adRequest;

    if (nonPersonalized) {
      Bundle extras = new Bundle();

      // The npa extra set to 1 asks AdMob for non-personalized ads.
      extras.putString("npa", "1");

      AdRequest.Builder builder = new AdRequest.Builder();
      adRequest = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
    } else {
      // Personalized ads
      adRequest = new AdRequest.Builder().build();
    }

    adView.loadAd(adRequest);
  }

  /**
   * Saves first, so later calls to handleLocation can fall back on this position, then shows it
   * with a label for its source.
   */
  private void showLocation(LatLng location, String source) {
    LocationUtils.saveLatLng(this, location.latitude, location.longitude);
    compassView.setLocation(location.latitude, location.longitude, source);
  }

  /**
   * Without fine location permission this only asks for it, first showing a snackbar when Android
   * says a rationale should be shown, and fetches nothing in this call. With permission it reads
   * the last known location once and also starts continuous updates delivered to locationCallback.
   */
  private void fetchLastLocation(int freqSeconds) {

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
        Snackbar snackbar = Snackbar.make(rootView, R.string.permission_location_rationale,
            Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            ActivityCompat
                .requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    permissionRequestCode);
          }
        });
        snackbar.show();
      } else {
        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            permissionRequestCode);
      }
    } else {
      Task<Location> lastLocation = fusedLocationClient.getLastLocation();
      lastLocation.addOnCompleteListener(this, new OnCompleteListener<Location>() {
        @Override
        public void onComplete(Task<Location> task) {
          if (task.isSuccessful()) {
            Location location = task.getResult();

            if (location != null) {
              handleLocation(freqSeconds, location);
            } else {
              Snackbar.make(rootView, R.string.location_enabled_but_unavailable, Snackbar.LENGTH_LONG).show();
            }
          } else {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            if (task.getException() != null) {
              crashlytics.recordException(task.getException());
            } else {
              crashlytics.log("FusedLocationClient: Unknown error.");
            }
          }
        }
      });

      // Uses the request stored by requestLocationUpdates; a null looper makes callbacks run on
      // the calling thread's looper.
      fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }
  }

  /**
   * With the 99999 setting but no saved position, the live fix is handled as for any other
   * frequency. A fix that LocationUtils.isBetterLocation rejects gives way to the saved position,
   * labelled location history, when one exists; otherwise the fix is shown with its provider name
   * as source.
   */
  private void handleLocation(int freqSeconds, Location location) {
    LatLng savedLatLng = LocationUtils.getSavedLatLng(this);

    // A frequency of 99999 uses the saved location and stops live updates.
    if (freqSeconds == 99999 && savedLatLng != null) {
      showLocation(savedLatLng, "");
      stopLocationUpdates();
    } else {

      if (location != null) {
        String source = location.getProvider();

        if (!LocationUtils.isBetterLocation(location, this)
            && savedLatLng != null) {
          showLocation(savedLatLng, "location history");
        } else {
          showLocation(new LatLng(location.getLatitude(), location.getLongitude()), source);
        }
      } else {
        Toast.makeText(this, "Cannot fetch current location. Check settings.",
            Toast.LENGTH_LONG).show();
      }
    }
  }

  private void stopLocationUpdates() {
    fusedLocationClient.removeLocationUpdates(locationCallback);
  }

  /**
   * Builds the form with both ad options and loads it; it shows itself once loaded. Closing it
   * with an unknown status opens it again, so the user is asked until a status is chosen; errors
   * are logged and shown in a snackbar.
   */
  private void showConsentForm() {

    // If the privacy URL resource fails to parse, the stack trace is printed and the builder
    // receives null.
    URL privacyUrl = null;
    try {
      privacyUrl = new URL(getString(R.string.url_privacy));
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    ConsentForm.Builder builder = new ConsentForm.Builder(this, privacyUrl);
    builder
        .withListener(new ConsentFormListener() {
          @Override
          public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

            switch (consentStatus) {
              case PERSONALIZED:
                loadAds(false);
                break;
              case NON_PERSONALIZED:
                loadAds(true);
                break;
              case UNKNOWN:
                showConsentForm();
                break;
              default:
                break;
            }
          }

          @Override
          public void onConsentFormError(String s) {
            // Problem loading the consent form
            FirebaseCrashlytics.getInstance().log("Consent Form error: " + s);
            Snackbar.make(rootView, s, Snackbar.LENGTH_LONG).show();
          }

          @Override
          public void onConsentFormOpened() {

          }

          @Override
          public void onConsentFormLoaded() {
            consentForm.show();
          }
        });
    builder.withPersonalizedAdsOption();
    builder.withNonPersonalizedAdsOption();

    // The listener's onConsentFormLoaded() reads this field.
    consentForm = builder.build();
    consentForm.load();
  }

  /**
   * Builds a rotation matrix from the latest gravity and magnetic readings, remaps it for the
   * display rotation and extracts orientation angles. At ROTATION_0 the unmapped matrix is used,
   * because remapped is filled only in the other cases.
   */
  private void updateOrientation() {
    float[] rotation = new float[9];
    float[] remapped = new float[9];

    // Get the rotation matrix
    SensorManager.getRotationMatrix(rotation, null, gravityValues, geomagneticValues);

    WindowManager winMgr = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
    int deviceRotation = winMgr.getDefaultDisplay().getRotation();

    // Remap as necessary depending on device rotation
    switch (deviceRotation) {
      case Surface.ROTATION_90:
        // Exchange X and Y orientation reading
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
        break;
      case Surface.ROTATION_180:
        // Reverse X and Y orientation readings
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remapped);
        break;
      case Surface.ROTATION_270:
        // Reverse X and exchange Y orientation readings
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapped);
        break;
    }

    // Compensate device orientation
    float[] values = new float[3];
    if (deviceRotation == Surface.ROTATION_0) {
      SensorManager.getOrientation(rotation, values);
    } else {
      SensorManager.getOrientation(remapped, values);
    }

    // Convert to degrees
    for (int i = 0; i < 3; i++) {
      // values[0], the azimuth, goes from -PI..PI to -180..180, so PI/2 becomes 90.
      values[i] = (float) (values[i] * 180 / Math.PI);
    }

    // A setting above 1 skips the filter; values up to 1 go through smoothAzimuth.
    if(compassSmoothing > 1) {
      compassView.setAzimuth(values[0]);
    } else {
      compassView.setAzimuth(smoothAzimuth(values[0]));
    }

  }

  /**
   * Float.MAX_VALUE marks that nothing has been smoothed yet, so the first reading is taken as is.
   */
  float smoothedAzimuth = Float.MAX_VALUE;

  /**
   * The compassSmoothing variable should be a value between 0.0 and 1.0. Values less than
   * 1.0 will cause the displayed azimuth value to lag behind the actual value, but will
   * be more steady. Values very close to 0.0 may
   * not reflect fast movements by the user.
   *
   * Note that code outside of this function calls setAzimuth directly if compassSmoothing
   * is set to a value greater than 1.0 (i.e. no smoothing).
   *
   * @param azimuth The current azimuth value (degrees)
   * @return The updated azimuth value (degrees)
   */
  protected float smoothAzimuth(float azimuth) {

    if (smoothedAzimuth == Float.MAX_VALUE) {
      smoothedAzimuth = azimuth;
    } else {
      // Apply smoothing along the shorter way round, kept in -180..180, so readings either side of
      // south average to south.
      float difference = (azimuth - smoothedAzimuth + 540) % 360 - 180;
      // With smoothing 0.2, smoothed 170 and reading -170 give difference (200 % 360) - 180 = 20,
      // then (170 + 4 + 540) % 360 - 180 = 174, moving 4 degrees across 180 instead of swinging
      // through 0.
      smoothedAzimuth = (smoothedAzimuth + compassSmoothing * difference + 540) % 360 - 180;
    }

    return smoothedAzimuth;
  }

  /**
   * Default weight, replaced in onResume by the pref_compassSmoothing preference.
   */
  private float compassSmoothing = 0.2f;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before setContentView, which is why this comes first.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.tbMain);
    toolbar.setLogo(R.mipmap.ic_logo);
    setSupportActionBar(toolbar);
    rootView = findViewById(R.id.llMain);
    this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    // Forwards the newest fix from each batch, using the frequency read at the last onResume.
    locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(LocationResult locationResult) {
        if (locationResult == null) {
          return;
        }
        if (locationResult.getLastLocation() != null) {
          handleLocation(locationUpdateFreq, locationResult.getLastLocation());
        }
      }
    };
    this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

    // getDefaultSensor returns null when the device lacks that sensor.
    if (sensorManager != null) {
      this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
    compassView = findViewById(R.id.cvCompass);

    // Restores whether Play services already passed, so a recreated activity does not check again.
    if(savedInstanceState != null) {
      playServicesChecked = savedInstanceState.getBoolean(playUpdateCheckedKey, false);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.activity_main, menu);
    // Hidden until consent information confirms the EEA-or-unknown case; invalidateOptionsMenu
    // makes this method run again.
    menu.findItem(R.id.menu_reset_consent).setVisible(consentInfoReady);
    return true;
  }

  @Override
  public void onDestroy() {
    sensorManager = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent;
    switch (item.getItemId()) {
      case R.id.menu_settings:
        intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
        return true;

      case R.id.menu_reset_consent:
        // Resetting the stored status to unknown before opening the form makes the user choose
        // again.
        ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.UNKNOWN);
        showConsentForm();
        return true;

      case R.id.menuAddMarker:
        intent = new Intent(this, AddPoint.class);
        startActivity(intent);
        return true;

      case R.id.menu_toc:
        intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.url_toc)));
        startActivity(intent);
        return true;

      case R.id.menu_privacy:
        intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.url_privacy)));
        startActivity(intent);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Location updates and sensor listeners stop while paused; onResume registers them again.
    stopLocationUpdates();

    sensorManager.unregisterListener(this, accelerometer);
    sensorManager.unregisterListener(this, magnetometer);
    sensorManager.unregisterListener(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    boolean hadError = false;

    // Until a check has passed, each resume checks Play services; on failure the error dialog,
    // when there is one, is shown and the rest of setup is skipped.
    if (!playServicesChecked) {
      PlayServicesResult result = PlayServicesUtils.checkPlayServices(this);

      if (!result.isSuccess()) {
        if (result.getDialog() != null) {
          result.getDialog().show(getSupportFragmentManager(), "playServicesError");
        }
        hadError = true;
      } else {
        playServicesChecked = true;
      }
    }

    if (!hadError) {

      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);


      boolean disableAnalytics = preferences.getBoolean("pref_analytics",  false);
      boolean useMetric = preferences.getBoolean("pref_useMetric", true);

      if(!disableAnalytics) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
      } else {
        // Collection stays switched off across launches, so it is switched off in every instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);
      }

      // Consent is refreshed on each resume; its callback decides which ads load.
      updateConsentInfo();

      // The preference holds the number as a string; a value that is not an integer makes
      // Integer.valueOf throw NumberFormatException.
      locationUpdateFreq = Integer.valueOf(preferences.getString("pref_locationUpdateFreq", "180"));
      // Runs after locationUpdateFreq is set, since the callbacks it starts read that field.
      requestLocationUpdates(locationUpdateFreq);

      boolean keepScreenOn = preferences.getBoolean("pref_screenMode", false);

      if (keepScreenOn) {
        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        // Stop keeping screen on
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      // Parsed the same way, giving 0.2 when the preference is unset.
      compassSmoothing = Float.valueOf(preferences.getString("pref_compassSmoothing", "0.2"));

      int rate = SensorManager.SENSOR_DELAY_UI;
      sensorManager.registerListener(this, accelerometer, rate);
      sensorManager.registerListener(this, magnetometer, rate);
      compassView.setUseMetric(useMetric);

      compassView.reloadMarkers(this);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(playUpdateCheckedKey, playServicesChecked);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {

    // Keeps copies so the stored readings stay as they were when the event arrived; events from
    // any other sensor type return without recomputing.
    switch (sensorEvent.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        gravityValues = sensorEvent.values.clone();
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        geomagneticValues = sensorEvent.values.clone();
        break;
      default:
        return;
    }

    // Orientation is recomputed on each reading from either sensor once both have reported at
    // least once.
    if (gravityValues != null && geomagneticValues != null) {
      updateOrientation();
    }
  }

}
