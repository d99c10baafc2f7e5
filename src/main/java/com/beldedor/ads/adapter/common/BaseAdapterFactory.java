package com.beldedor.ads.adapter.common;

import android.content.Context;

import com.beldedor.ads.adapter.BaseAdAdapter;

/**
 * Creates the adapter for a network name, or null.
 */
public abstract class BaseAdapterFactory {

    public abstract BaseAdAdapter createAdapter(Context context, String type);
}
