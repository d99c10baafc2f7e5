package com.beldedor.ads.adapter.interstitial.impl;

import com.beldedor.ads.adapter.BaseAdAdapter;

/**
 * A full-screen ad.
 */
public abstract class BaseInterstitial extends BaseAdAdapter {
}
