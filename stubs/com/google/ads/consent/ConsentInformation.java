/*
 * Stand-in for the consent library's ConsentInformation (an ad service that can't be had here). It
 * keeps the status that was set in the app's preferences and answers an update with it; the
 * request's location counts as in the EEA or unknown.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("consent_information", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // publisherIds is ignored and the answer comes at once; the library sends them to its
        // server first.
        listener.onConsentInfoUpdated(getConsentStatus());
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString("consent_status", consentStatus.name()).apply();
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }
}
