/*
 * Stand-in for the ad service's mediation adapter, which no registry here serves. The app only
 * uses the class as the key of its network extras.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
