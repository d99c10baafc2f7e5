/*
 * Stand-in for AdMob's own mediation adapter: the key its request extras are filed under.
 */
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
