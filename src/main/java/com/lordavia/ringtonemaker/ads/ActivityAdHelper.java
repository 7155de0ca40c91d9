package com.lordavia.ringtonemaker.ads;

import android.app.Activity;

import com.lordavia.common.ad.AdEvents;
import com.lordavia.common.ad.Logger;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;

import java.util.HashMap;
import java.util.Map;

/**
 * The screens' full-screen ads. The ad SDK has none to show, and ad-free periods skip them.
 */
public class ActivityAdHelper {
    private static final ActivityAdHelper INSTANCE = new ActivityAdHelper();
    private final Map<Activity, AdEvents.AdListener> listeners = new HashMap<>();

    public static ActivityAdHelper getInstance() {
        return INSTANCE;
    }

    public void prepare(Activity activity) {
        Logger.debug("prepare ads for " + activity.getLocalClassName());
    }

    public void addAdListener(Activity activity, AdEvents.AdListener listener) {
        listeners.put(activity, listener);
    }

    public void removeAdListener(Activity activity, AdEvents.AdListener listener) {
        listeners.remove(activity);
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

    private void show(Activity activity, String kind) {
        if (!RingtoneMakerApp.isAdFree()) {
            Logger.debug("no " + kind + " to show on " + activity.getLocalClassName());
        }
    }
}
