/*
 * Keeps the running Application in a static field for the static helpers. It tracks a flag that is
 * set on going to background and stays set until reset. It also exposes build switches that are
 * fixed constants. isAdFree compares the current time with the end time that LuckyRollerFragment
 * stores.
 */
package com.lordavia.ringtonemaker.app;

import android.app.Application;

import com.lordavia.ringtonemaker.SettingKeys;

/**
 * The application: remembers a return from background for the rate prompt, and holds the switches
 * of this build (google_pro).
 */
public class RingtoneMakerApp extends Application {
    /**
     * Counts the main screen's actions between interstitials.
     */
    public static int actionCounter = 1;
    /**
     * Set in onCreate. isAdFree dereferences it, so isAdFree may run only after the application
     * has been created.
     */
    private static RingtoneMakerApp instance;
    /**
     * Stays true from onEnterBackground until resetBackgroundFlag clears it, however many times it
     * is read.
     */
    private boolean returningFromBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void onEnterBackground() {
        returningFromBackground = true;
    }

    public boolean isReturningFromBackground() {
        return returningFromBackground;
    }

    public void resetBackgroundFlag() {
        returningFromBackground = false;
    }

    public static boolean isProVersion() {
        return true;
    }

    public static boolean isMinimalMode() {
        return false;
    }

    public static boolean isBannerOnly() {
        return false;
    }

    public static boolean usesBannerSplash() {
        return false;
    }

    public static boolean usesRuntimePermissions() {
        return false;
    }

    public static boolean isSplashDelayDisabled() {
        return false;
    }

    public static boolean isPromotionHidden() {
        return false;
    }

    public static boolean useAdaptiveBanner() {
        return false;
    }

    public static boolean isAdMenuEnabled() {
        // False in this build, since isProVersion always returns true.
        return !isProVersion();
    }

    /**
     * True while an ad-free period won with the lucky roller runs: KEY_NO_AD_EXPIRE holds its end
     * in milliseconds.
     */
    public static boolean isAdFree() {
        long expireTime = instance.getSharedPreferences(SettingKeys.voiceChangerDefault, MODE_PRIVATE)
                .getLong("KEY_NO_AD_EXPIRE", -1);
        return System.currentTimeMillis() < expireTime;
    }
}
