package com.renvinix.myradar;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startShowsCompassListAndBanner() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(activity.findViewById(R.id.cvCompass) instanceof CompassView);
    assertTrue(activity.findViewById(R.id.fragList) instanceof ListView);
    assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
  }
}
