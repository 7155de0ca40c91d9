/*
 * A singleton factory that builds a new BannerAdView for the given context, size and unit id on
 * each call; it keeps no reference to the views it makes.
 */
package com.lordavia.ringtonemaker.ads;

import android.content.Context;

import com.lordavia.common.ad.AdSizes;
import com.lordavia.common.ad.BannerAdView;

/**
 * Makes the screens' banner views.
 */
public class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public BannerAdView createBannerAd(Context context, AdSizes.AdSize size, String unitId) {
        return new BannerAdView(context, size, unitId);
    }
}
