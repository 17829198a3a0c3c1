/*
 * Launches MainActivity on the Device fixture and checks what it shows and does. It covers the
 * heading from accelerometer and magnetometer events under the smoothing preference, and the
 * position line from the last fix, later fixes or a saved position. It also covers the permission
 * and location-settings flows, preferences applied on resume, the consent dialog that drives the
 * ad banner, Play services error dialogs and the menu links. Each test prepares the phone before
 * launching because the activity reads packages, permission, location and preferences during
 * setup. Heading and position are read back from the texts CompassView draws.
 */
package com.renvinix.myradar;

import static com.google.maps.android.SphericalUtil.computeOffset;
import static com.renvinix.myradar.Device.HERE;
import static com.renvinix.myradar.Device.app;
import static com.renvinix.myradar.Device.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * HERE formatted with truncated seconds: 51.5007 gives 30.042', that is 30' and 2.52", and
   * 0.1246 gives 7.476', that is 7' and 28.55".
   */
  private static final String POSITION = "Position: 51°30'2.52\" N, 0°7'28.55\" W";

  private static Menu menu(MainActivity activity) {
    return ((Toolbar) activity.findViewById(R.id.tbMain)).getMenu();
  }

  private static Intent choose(MainActivity activity, int menuItemId) {
    // The item is selected by calling the handler directly rather than clicking the toolbar.
    // settle lets any posted work finish before the started intent is read, which is null if the
    // item started nothing.
    activity.onOptionsItemSelected(menu(activity).findItem(menuItemId));
    settle(null);
    return shadowOf(activity).getNextStartedActivity();
  }

  private static String banner(MainActivity activity) {
    // The banner's text shows whether an ad loaded and of which kind; it stays empty until a
    // consent choice is made.
    return ((AdView) activity.findViewById(R.id.adView)).getText().toString();
  }

  private static List<String> drawn(MainActivity activity) {
    // Texts come in draw order: index 0 is the direction name and index 1 the heading in degrees,
    // as the heading tests read them.
    return Device.draw((CompassView) activity.findViewById(R.id.cvCompass)).texts;
  }

  @Test
  public void startShowsCompassListAndBanner() {
    MainActivity activity = Device.launch().get();
    assertTrue(activity.findViewById(R.id.cvCompass) instanceof CompassView);
    assertTrue(activity.findViewById(R.id.fragList) instanceof ListView);
    assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
    assertNotNull(((Toolbar) activity.findViewById(R.id.tbMain)).getLogo());
    assertNotNull(menu(activity).findItem(R.id.menuAddMarker));
  }

  // Heading

  private static void sense(SensorManager sensorManager, Sensor sensor, float... values) {
    shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
  }

  private Sensor[] sensors(SensorManager sensorManager) {
    // Both sensors are registered before the activity starts, as every heading test does, so the
    // sensor manager already lists them during setup.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    shadowOf(sensorManager).addSensor(accelerometer);
    shadowOf(sensorManager).addSensor(magnetometer);
    return new Sensor[] {accelerometer, magnetometer};
  }

  @Test
  public void sensorReadingsTurnTheCompass() {
    SensorManager sensorManager = app().getSystemService(SensorManager.class);
    Sensor[] sensors = sensors(sensorManager);
    MainActivity activity = Device.startMain().get();

    // Gravity points straight along z, as with the phone lying flat and face up.
    sense(sensorManager, sensors[0], 0, 0, 9.81f);
    assertEquals(Arrays.asList("N", "0°"), drawn(activity).subList(0, 2));
    // A field pointing back and to the left: the phone faces about 99° east of north.
    sense(sensorManager, sensors[1], -30, -5, -40);
    // As the first magnetometer reading it is applied in full, unlike the second reading in the
    // next test, which is smoothed.
    assertEquals(Arrays.asList("E", "99°"), drawn(activity).subList(0, 2));
  }

  @Test
  public void smoothingMovesByItsShareOfTheDifferenceUnlessAboveOne() {
    SensorManager sensorManager = app().getSystemService(SensorManager.class);
    Sensor[] sensors = sensors(sensorManager);
    ActivityController<MainActivity> main = Device.startMain();

    sense(sensorManager, sensors[0], 0, 0, 9.81f);
    sense(sensorManager, sensors[1], 0, 30, -40);
    // A field pointing north sets the heading to 0° in full, because it is the first reading.
    assertEquals("0°", drawn(main.get()).get(1));
    // 0.2 of the way from 0° to 99.46°.
    sense(sensorManager, sensors[1], -30, -5, -40);
    // The default smoothing of 0.2 moves the heading 0.2 × 99.46° = 19.9°, shown truncated as 19°.
    assertEquals(Arrays.asList("N", "19°"), drawn(main.get()).subList(0, 2));

    // A value above one makes the heading jump straight to each reading. It is stored before pause
    // and resume because the activity reads this preference on resume.
    Device.setPreference("pref_compassSmoothing", "2");
    main.pause().resume();
    sense(sensorManager, sensors[1], -30, -5, -40);
    // The same reading now takes the heading from 19° straight to 99°.
    assertEquals("99°", drawn(main.get()).get(1));
  }

  @Test
  public void smoothingFacingSouthAveragesReadingsEitherSideOf180ToSouth() {
    SensorManager sensorManager = app().getSystemService(SensorManager.class);
    Sensor[] sensors = sensors(sensorManager);
    MainActivity activity = Device.startMain().get();

    sense(sensorManager, sensors[0], 0, 0, 9.81f);
    // 179.05° and then -179.05°: 0.2 of the 1.9° between them.
    sense(sensorManager, sensors[1], -0.5f, -30, -40);
    // Smoothing takes the short way across ±180°: from 179.05° it moves 0.2 × 1.9° = 0.38° on to
    // about 179.43°, so the compass still faces south rather than swinging towards north.
    sense(sensorManager, sensors[1], 0.5f, -30, -40);
    assertEquals(Arrays.asList("S", "179°"), drawn(activity).subList(0, 2));
  }

  // Position

  @Test
  public void lastLocationAndUpdatesShowThePositionWithItsProvider() {
    MainActivity activity = Device.startMain().get();
    // The last known GPS fix is shown with its provider name in parentheses.
    assertTrue(drawn(activity).contains(POSITION + " (gps)"));

    // A fix 200000 ms ahead is more than three minutes newer, so it is accepted over the launch
    // fix whatever its accuracy.
    shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(Device.fix(
        LocationManager.GPS_PROVIDER, new LatLng(10.5, 20.25), System.currentTimeMillis() + 200000, 5));
    settle(null);
    assertTrue(drawn(activity).contains("Position: 10°30'0.00\" N, 20°15'0.00\" E (gps)"));
  }

  @Test
  public void savedPositionModeShowsTheSavedPositionAndStopsUpdates() {
    // 99999 is one of the frequency list's entries, and selecting it puts the screen into
    // saved-position mode.
    Device.setPreference("pref_locationUpdateFreq", "99999");
    LocationUtils.saveLatLng(app(), HERE.latitude, HERE.longitude);
    Device.install(Device.PLAY_SERVICES, true);
    Device.grantLocation();
    Device.gpsFix(new LatLng(10.5, 20.25), System.currentTimeMillis());
    MainActivity activity = Device.launch().get();
    // The saved HERE is shown instead of the GPS fix at 10.5, 20.25, and no provider name follows
    // it.
    assertTrue(drawn(activity).contains(POSITION));

    Device.gpsFix(new LatLng(11.5, 20.25), System.currentTimeMillis() + 200000);
    settle(null);
    // A newer fix at 11.5 leaves the line unchanged because updates have stopped in this mode.
    assertTrue(drawn(activity).contains(POSITION));
  }

  @Test
  public void noLastLocationShowsUnavailable() {
    Device.install(Device.PLAY_SERVICES, true);
    Device.grantLocation();
    // GPS is on but no fix is simulated, so there is no last location to show.
    shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    MainActivity activity = Device.launch().get();
    assertTrue(Device.shows(activity.getWindow().getDecorView(),
        activity.getString(R.string.location_enabled_but_unavailable)));
  }

  @Test
  public void locationOffOpensTheLocationSettings() {
    Device.install(Device.PLAY_SERVICES, true);
    Device.grantLocation();
    shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    MainActivity activity = Device.launch().get();
    // With both providers off, the activity starts an intent sender for the location settings
    // under the request code checked here.
    assertEquals(3345, shadowOf(activity).getLastIntentSenderRequest().requestCode);
  }

  @Test
  public void withoutPermissionTheLocationPermissionIsRequested() {
    Device.install(Device.PLAY_SERVICES, true);
    // The location permission is not granted in this test, so the activity has to ask for it.
    Device.gpsFix(HERE, System.currentTimeMillis());
    MainActivity activity = Device.launch().get();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(6666, request.requestCode);
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    // Without the permission the GPS fix is never drawn.
    assertFalse(drawn(activity).contains(POSITION + " (gps)"));
  }

  @Test
  public void rationaleSnackbarRequestsThePermissionOnOk() {
    Device.install(Device.PLAY_SERVICES, true);
    Device.gpsFix(HERE, System.currentTimeMillis());
    shadowOf(app().getPackageManager())
        .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
    MainActivity activity = Device.launch().get();
    assertTrue(Device.shows(activity.getWindow().getDecorView(),
        activity.getString(R.string.permission_location_rationale)));
    assertEquals(null, shadowOf(activity).getLastRequestedPermission());

    activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
    assertEquals(6666, shadowOf(activity).getLastRequestedPermission().requestCode);
  }

  // Settings, screen mode and analytics

  @Test
  public void settingsEditThePreferencesThatResumeApplies() {
    // A marker 4 km east sets the metric range label to 4km, which the unit change below then
    // alters.
    Device.addMarker("Far", computeOffset(HERE, 4000, 90), Color.BLUE, 1);
    ActivityController<MainActivity> main = Device.startMain();
    assertTrue(drawn(main.get()).contains("4km"));
    Intent intent = choose(main.get(), R.id.menu_settings);
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    // The defaults as the settings screen shows them: analytics and screen mode unchecked,
    // smoothing 0.2, update frequency 180 and metric units on.
    assertFalse(((CheckBoxPreference) settings.findPreference("pref_analytics")).isChecked());
    assertFalse(((CheckBoxPreference) settings.findPreference("pref_screenMode")).isChecked());
    assertEquals("0.2", ((ListPreference) settings.findPreference("pref_compassSmoothing")).getValue());
    ListPreference frequency = (ListPreference) settings.findPreference("pref_locationUpdateFreq");
    assertEquals("180", frequency.getValue());
    assertTrue(Arrays.asList(frequency.getEntryValues()).contains("99999"));
    CheckBoxPreference metric = (CheckBoxPreference) settings.findPreference("pref_useMetric");
    assertTrue(metric.isChecked());

    // setChecked stores the new value, and the resume that follows applies it to the compass's
    // range label.
    metric.setChecked(false);
    settle(main.pause().resume());
    assertTrue(drawn(main.get()).contains("2mi"));
  }

  @Test
  public void screenModeAndAnalyticsTakeEffectOnResume() {
    ActivityController<MainActivity> main = Device.startMain();
    int flags = main.get().getWindow().getAttributes().flags;
    assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // With pref_analytics unchecked, collection is logged as enabled; checking the preference logs
    // it as disabled.
    assertEquals("Analytics collection enabled: true", lastAnalyticsLog());

    Device.setPreference("pref_screenMode", true);
    Device.setPreference("pref_analytics", true);
    main.pause().resume();
    flags = main.get().getWindow().getAttributes().flags;
    assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertEquals("Analytics collection enabled: false", lastAnalyticsLog());

    // Switched off again by the next instance, which never switched it on.
    ShadowLog.clear();
    // recreate builds a new instance that reads the same stored preference on its own resume.
    settle(main.recreate());
    assertEquals("Analytics collection enabled: false", lastAnalyticsLog());
  }

  private static String lastAnalyticsLog() {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
    // Reads the most recent message under the tag, and throws if nothing was logged under it.
    return logs.get(logs.size() - 1).msg;
  }

  // Consent and ads

  @Test
  public void consentChoiceLoadsTheBannerAndResetConsentAsksAgain() {
    MainActivity activity = Device.startMain().get();
    AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(Arrays.asList("Personalised ads", "Non-personalised ads"),
        Arrays.asList(shadowOf(form).getItems()));
    assertEquals("", banner(activity));

    // Item 1 is the non-personalised choice, and choosing it loads the banner at once.
    shadowOf(form).clickOnItem(1);
    assertEquals("Ad loaded (non-personalised)", banner(activity));
    // The reset-consent item is visible once a choice has been made.
    assertTrue(menu(activity).findItem(R.id.menu_reset_consent).isVisible());

    choose(activity, R.id.menu_reset_consent);
    AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
    // Resetting consent shows a new dialog rather than showing the first one again.
    assertTrue(again != form && again.isShowing());
    shadowOf(again).clickOnItem(0);
    assertEquals("Ad loaded (personalised)", banner(activity));
  }

  // Play services

  @Test
  public void playServicesMissingWithPlayStoreShowsTheResolutionDialogWhoseCancelFinishes() {
    // Only the Play Store is installed, without Play services.
    Device.install(Device.PLAY_STORE, true);
    MainActivity activity = Device.launch().get();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertFalse(activity.isFinishing());
    ShadowDialog.getLatestDialog().cancel();
    // Cancelling the dialog finishes the activity once settle has run the posted work.
    assertTrue(settle(activity).isFinishing());
  }

  @Test
  public void playServicesMissingWithoutPlayStoreShowsTheErrorDialogWhoseButtonFinishes() {
    // Neither Play services nor the Play Store is installed, so an error dialog with a close
    // button is shown instead.
    MainActivity activity = Device.launch().get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.play_services_service_missing), shadowOf(dialog).getMessage());
    assertEquals(activity.getString(R.string.close_application),
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertTrue(settle(activity).isFinishing());
  }

  // Terms and privacy

  @Test
  public void termsAndPrivacyOpenTheirPages() {
    MainActivity activity = Device.startMain().get();
    Intent terms = choose(activity, R.id.menu_toc);
    assertEquals(Intent.ACTION_VIEW, terms.getAction());
    // Each menu item opens ACTION_VIEW on the URL held in its string resource.
    assertEquals(activity.getString(R.string.url_toc), terms.getDataString());
    assertEquals(activity.getString(R.string.url_privacy), choose(activity, R.id.menu_privacy).getDataString());
  }
}
