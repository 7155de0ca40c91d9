package com.lordavia.ringtonemaker;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.*;
import android.view.View;
import android.widget.TextView;
import com.lordavia.ringtonemaker.activity.*;
import com.lordavia.ringtonemaker.pro.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LuckyRollerTest {
    static final String KEY = "KEY_NO_AD_EXPIRE";

    static SharedPreferences prefs() { return TestHost.app().getSharedPreferences(SettingKeys.voiceChangerDefault, 0); }

    static String spin(Activity a) {
        View b = a.findViewById(R.id.btn_start);
        b.performClick();
        assertFalse(b.isEnabled());
        AppTest.pass(3500);
        assertTrue(b.isEnabled());
        return ((TextView) a.findViewById(R.id.tv_result)).getText().toString();
    }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    static boolean award() { return shown(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.ivAward); }

    @Test public void winHidesAdsUntilItsPeriodEnds() {
        TestHost.setUp();
        var mc = Robolectric.buildActivity(MainActivity.class).setup();
        Intent in = AppTest.click(mc.get(), R.id.ivAward);
        assertEquals(LuckyRollerAct.class.getName(), in.getComponent().getClassName());
        mc.pause().stop();
        Activity roller = Robolectric.buildActivity(LuckyRollerAct.class, in).setup().get();
        long days = 0;
        for (int n = 0; n < 100 && days == 0; n++) {
            String t = spin(roller);
            for (int d : new int[]{1, 3, 7}) if (t.equals(roller.getString(R.string.roller_won, d))) days = d;
        }
        long left = prefs().getLong(KEY, 0) - System.currentTimeMillis() - days * 86400000;
        assertTrue(days > 0 && left <= 0 && left > -1000);
        mc.restart().resume();
        assertFalse(shown(mc.get(), R.id.lvAds) || award());
        prefs().edit().putLong(KEY, System.currentTimeMillis() - 1).commit();
        mc.pause().resume();
        assertTrue(shown(mc.get(), R.id.lvAds) && award());
    }

    @Test public void tryAgainKeepsStoredPeriod() {
        Activity roller = Robolectric.buildActivity(LuckyRollerAct.class).setup().get();
        boolean seen = false;
        for (int n = 0; n < 100 && !seen; n++) {
            long before = prefs().getLong(KEY, -1);
            if (spin(roller).equals(roller.getString(R.string.roller_try_again))) {
                assertEquals(before, prefs().getLong(KEY, -1));
                seen = before != -1;
            }
        }
        assertTrue(seen);
    }
}
