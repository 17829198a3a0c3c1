/*
 * Stand-in for play-services-ads' AdMobAdapter (AdMob, an ad service that can't be had here): only
 * its class is used, as the key of an ad request's extras bundle.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
