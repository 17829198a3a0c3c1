/*
 * Stand-in for the consent library's ConsentStatus (an ad service that can't be had here).
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
