package com.elderix.intandroid.ad.tktnads;

import android.view.ViewGroup;

/**
 * View group with an empty layout pass, so any children are never placed.
 */
public class BannerNativeAdView extends ViewGroup
{
    protected BannerNativeAdView() {
        super(null);
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
    }
}
