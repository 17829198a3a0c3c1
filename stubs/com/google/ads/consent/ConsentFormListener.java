/*
 * Stand-in for the consent library's ConsentFormListener (an ad service that can't be had here).
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    /**
     * Abstract here; the library gives empty defaults.
     */
    public abstract void onConsentFormLoaded();

    public abstract void onConsentFormOpened();

    public abstract void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree);

    public abstract void onConsentFormError(String reason);
}
