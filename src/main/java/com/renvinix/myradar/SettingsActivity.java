/*
 * Shows the preference screen built from R.xml.preferences and stores each edit as the user makes
 * it; MainActivity applies the changes only when it next resumes.
 */
package com.renvinix.myradar;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the preferences that MainActivity reads in onResume, under the same keys and defaults, so
 * they apply when the compass screen resumes.
 */
public class SettingsActivity extends PreferenceActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
