/*
 * A process-wide singleton that the screens call to prepare and show full-screen ads. Every show
 * call only logs a debug line, and only when no ad-free period is running. Listener registration
 * is accepted and ignored.
 */
package com.lordavia.ringtonemaker.ads;

import android.app.Activity;

import com.lordavia.common.ad.AdEvents;
import com.lordavia.common.ad.Logger;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;

/**
 * The screens' full-screen ads. The ad SDK has none to show, and ad-free periods skip them.
 */
public class ActivityAdHelper {
    private static final ActivityAdHelper INSTANCE = new ActivityAdHelper();

    public static ActivityAdHelper getInstance() {
        return INSTANCE;
    }

    public void prepare(Activity activity) {
        Logger.debug("prepare ads for " + activity.getLocalClassName());
    }

    /**
     * The ad SDK sends no ad events, so there is nothing to hand a listener; none is kept.
     */
    public void addAdListener(Activity activity, AdEvents.AdListener listener) {
    }

    /**
     * There is nothing to remove, since addAdListener keeps nothing.
     */
    public void removeAdListener(Activity activity, AdEvents.AdListener listener) {
    }

    public void showAd(Activity activity) {
        show(activity, "screen ad");
    }

    public void showAdList(Activity activity) {
        show(activity, "ad list");
    }

    public void showInterstitial(Activity activity) {
        show(activity, "interstitial");
    }

    /**
     * All three public show calls end here; kind only labels the log line.
     */
    private void show(Activity activity, String kind) {
        // isAdFree reads the lucky roller's stored end time on every call.
        if (!RingtoneMakerApp.isAdFree()) {
            Logger.debug("no " + kind + " to show on " + activity.getLocalClassName());
        }
    }
}
