/*
 * Checks the lucky roller and the ad-free period that it stores under KEY_NO_AD_EXPIRE in the
 * app's shared preferences. The first test opens the roller from the main screen's award icon and
 * spins until it wins 1, 3 or 7 days. It then checks the stored end time, and checks that the main
 * screen hides its ads and award icon until that time passes. The second test spins until it gets
 * a try-again result while a period is already stored, and checks that the value stays. Outcomes
 * vary, so both loops allow up to 100 spins.
 */
package com.lordavia.ringtonemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.lordavia.ringtonemaker.activity.LuckyRollerAct;
import com.lordavia.ringtonemaker.activity.MainActivity;
import com.lordavia.ringtonemaker.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The lucky roller and the ad-free period that it awards.
 */
@RunWith(RobolectricTestRunner.class)
public class LuckyRollerTest {
    private static final String KEY_NO_AD_EXPIRE = "KEY_NO_AD_EXPIRE";

    /** The app's settings, where the roller stores the end of the ad-free period. */
    private static SharedPreferences prefs() {
        // The file name is SettingKeys.voiceChangerDefault; mode 0 is MODE_PRIVATE.
        return TestHost.app().getSharedPreferences(SettingKeys.voiceChangerDefault, 0);
    }

    /** Spins the roller once, checks that its button waits for the spin, and returns the result text. */
    private static String spin(Activity roller) {
        View button = roller.findViewById(R.id.btn_start);
        button.performClick();
        // The button is disabled while the spin runs, so a second click cannot start another.
        assertFalse(button.isEnabled());
        // 3500 ms covers a spin, and the button must be enabled again by then.
        TestHost.passTime(3500);
        assertTrue(button.isEnabled());
        return ((TextView) roller.findViewById(R.id.tv_result)).getText().toString();
    }

    /** Whether the screen's view is visible. */
    private static boolean isShown(Activity activity, int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    /** Whether a newly created main list shows the award icon. */
    private static boolean newMainShowsAward() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return isShown(main, R.id.ivAward);
    }

    @Test
    public void winHidesAdsUntilItsPeriodEnds() {
        TestHost.setUp();
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        mainController.get().findViewById(R.id.ivAward).performClick();
        Intent rollerIntent = shadowOf(mainController.get()).getNextStartedActivity();
        assertEquals(LuckyRollerAct.class.getName(), rollerIntent.getComponent().getClassName());
        // Pausing and stopping the main screen puts it in the background while the roller runs.
        mainController.pause().stop();

        Activity roller = Robolectric.buildActivity(LuckyRollerAct.class, rollerIntent).setup().get();
        long days = 0;
        for (int spins = 0; spins < 100 && days == 0; spins++) {
            String result = spin(roller);
            for (int prize : new int[]{1, 3, 7}) {
                // The result text is compared against the won text for each prize, so days stays 0
                // on any other result and the loop spins again.
                if (result.equals(roller.getString(R.string.roller_won, prize))) {
                    days = prize;
                }
            }
        }
        // The stored end should be the time of the win plus the prize in days, at 86400000 ms a
        // day. For example, a 3-day win at time t stores t + 259200000, so left is t minus the
        // later now: zero or a little below, and it must stay above -1000.
        long left = prefs().getLong(KEY_NO_AD_EXPIRE, 0) - System.currentTimeMillis() - days * 86400000;
        assertTrue(days > 0 && left <= 0 && left > -1000);

        mainController.restart().resume();
        // While the period runs, neither the resumed screen's ads nor a new main screen's award
        // icon show.
        assertFalse(isShown(mainController.get(), R.id.lvAds) || newMainShowsAward());
        // Moving the end 1 ms into the past ends the period.
        prefs().edit().putLong(KEY_NO_AD_EXPIRE, System.currentTimeMillis() - 1).commit();
        // A pause and resume are enough for the existing screen to show its ads again.
        mainController.pause().resume();
        assertTrue(isShown(mainController.get(), R.id.lvAds) && newMainShowsAward());
    }

    @Test
    public void tryAgainKeepsStoredPeriod() {
        Activity roller = Robolectric.buildActivity(LuckyRollerAct.class).setup().get();
        boolean seen = false;
        for (int spins = 0; spins < 100 && !seen; spins++) {
            // -1 means no period is stored yet; early spins can come before any win has stored
            // one.
            long before = prefs().getLong(KEY_NO_AD_EXPIRE, -1);
            if (spin(roller).equals(roller.getString(R.string.roller_try_again))) {
                assertEquals(before, prefs().getLong(KEY_NO_AD_EXPIRE, -1));
                // Counts only when a period was already stored, so the pass shows that a try-again
                // leaves an existing value unchanged.
                seen = before != -1;
            }
        }
        assertTrue(seen);
    }
}
