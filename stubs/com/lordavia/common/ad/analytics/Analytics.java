/*
 * Stand-in for the Lordavia analytics SDK (not available here): it only logs.
 */
package com.lordavia.common.ad.analytics;

import com.lordavia.common.ad.Logger;

public class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void trackScreen(String screen) {
        Logger.debug("screen " + screen);
    }

    public void trackEvent(String category, String action, String label) {
        Logger.debug("event " + category + "/" + action + "/" + label);
    }
}
