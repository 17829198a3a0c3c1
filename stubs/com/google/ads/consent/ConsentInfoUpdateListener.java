/*
 * Stand-in for the consent library's ConsentInfoUpdateListener (an ad service that can't be had
 * here).
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {

    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
