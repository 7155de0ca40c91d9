/*
 * A singleton that asks NativeAd for a view under a key built from the screen type, so TYPE_EXIT
 * asks for "native-3".
 */
package com.lordavia.ringtonemaker.ads;

import android.view.View;

import com.lordavia.common.ad.NativeAd;

/**
 * Native ads for the splash, More and exit screens; null when there is none.
 */
public class NativeAdManager {
    /**
     * These values become the key suffix, so each type needs a distinct number.
     */
    public static final int TYPE_SPLASH = 1;
    public static final int TYPE_MORE = 2;
    public static final int TYPE_EXIT = 3;
    private static final NativeAdManager INSTANCE = new NativeAdManager();

    public static NativeAdManager getInstance() {
        return INSTANCE;
    }

    public View loadNativeView(int type, NativeAd.NativeAdListener listener) {
        return NativeAd.loadView("native-" + type, listener);
    }
}
