/*
 * A singleton that creates a BannerAd for the container's context, adds its view to the container,
 * then starts the load.
 */
package com.lordavia.ringtonemaker.ads;

import android.view.ViewGroup;

import com.lordavia.common.ad.BannerAd;

/**
 * Loads a banner into a container; a failed load reaches the listener.
 */
public class BannerAdManager {
    private static final BannerAdManager INSTANCE = new BannerAdManager();

    public static BannerAdManager getInstance() {
        return INSTANCE;
    }

    public void loadAd(ViewGroup container, BannerAd.BannerAdListener listener) {
        BannerAd bannerAd = new BannerAd(container.getContext());
        container.addView(bannerAd.getView());
        // The listener goes to BannerAd unchanged; this class never looks at the outcome.
        bannerAd.loadAd(listener);
    }
}
