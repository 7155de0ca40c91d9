/*
 * Stand-in for the Lordavia ad SDK (not available here): it never has an ad.
 */
package com.lordavia.common.ad;

import android.content.Context;

/** A banner request: every load fails through the listener. */
public class BannerAd {
    public interface BannerAdListener {
        void onAdFailed(String message);
    }

    private final BannerAdView view;

    public BannerAd(Context context) {
        view = new BannerAdView(context, AdSizes.AdSize.BANNER, "banner");
    }

    public BannerAdView getView() {
        return view;
    }

    public void loadAd(BannerAdListener listener) {
        view.loadAd();
        listener.onAdFailed("no ad");
    }
}
