/*
 * Stand-in for the Lordavia ad SDK (not available here): it never has an ad.
 */
package com.lordavia.common.ad;

import android.view.View;

/** A native ad request: there is never an ad, so no view. */
public class NativeAd {
    /** Receives native ad events; this stand-in sends none. */
    public interface NativeAdListener {
    }

    public static View loadView(String placement, NativeAdListener listener) {
        Logger.debug("no native ad for " + placement);
        return null;
    }
}
