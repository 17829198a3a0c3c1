/*
 * Checks that when the Play services package is installed but disabled and no Play Store is
 * installed, launching the main screen shows the disabled-services message in the latest dialog.
 */
package com.renvinix.myradar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesUtilsTest {

  @Test
  public void disabledPlayServicesWithoutPlayStoreShowTheDisabledMessage() {
    Device.install(Device.PLAY_SERVICES, false);
    MainActivity activity = Device.launch().get();
    assertEquals(activity.getString(R.string.play_services_service_disabled),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
  }
}
