/*
 * Stand-in for AppLovin's AppLovinAd: one ad the SDK delivered.
 */
package com.applovin.sdk;

public class AppLovinAd {
}
