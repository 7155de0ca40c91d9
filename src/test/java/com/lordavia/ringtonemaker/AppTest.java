package com.lordavia.ringtonemaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import com.lordavia.ringtonemaker.activity.*;
import com.lordavia.ringtonemaker.pro.R;
import com.lordavia.ringtonemaker.widget.RateDialog;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String OWN = "com.lordavia.ringtonemaker.pro", STORE = "market://details?id=" + OWN;
    ActivityController<GetMoreActivity> more;

    @Before @After public void reset() { BaseActivity.rateCountLimit = 1; }

    static void pass(long ms) { ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS); }

    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    static Intent click(Activity a, int id) { a.findViewById(id).performClick(); return next(a); }

    @Test public void splashOpensMainOnceAfterHalfASecond() {
        TestHost.setUp();
        var s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
        assertFalse(s.isFinishing());
        pass(450);
        assertNull(next(s));
        pass(150);
        assertEquals(MainActivity.class.getName(), next(s).getComponent().getClassName());
        assertNull(click(s, R.id.tv_skip));
        s = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(click(s, R.id.tv_skip));
        assertTrue(s.isFinishing());
        pass(5000);
        assertNull(next(s));
    }

    // Leaves for pkg's task and back: the rate dialog 1 s later, or null
    Dialog away(String pkg) {
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.topActivity = new ComponentName(pkg, "A");
        shadowOf((ActivityManager) more.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Arrays.asList(t));
        more.pause().stop().restart().resume();
        pass(990);
        assertNull(rate());
        pass(10);
        return rate();
    }

    static Dialog rate() { Dialog d = ShadowDialog.getLatestDialog(); return d instanceof RateDialog && d.isShowing() ? d : null; }

    void decline() { away("x").findViewById(R.id.btn_negative).performClick(); TestHost.idle(); }

    @Test public void ratePromptFollowsReturnCounterUntilRated() {
        more = Robolectric.buildActivity(GetMoreActivity.class).setup();
        for (String p : new String[]{OWN, OWN, "x"}) assertNull(away(p));
        decline();
        decline();
        BaseActivity.rateCountLimit = 6;
        for (int i = 1; i < 6; i++) assertNull(away("x"));
        decline();
        BaseActivity.rateCountLimit = 1;
        away("x").findViewById(R.id.btn_positive).performClick();
        assertEquals(STORE, next(more.get()).getDataString());
        assertNull(away("x"));
        assertNull(away("x"));
    }

    @Test public void moreScreenLinksAndHidesProRows() {
        var a = Robolectric.buildActivity(GetMoreActivity.class).setup().get();
        for (int id : new int[]{R.id.tv_getpro, R.id.tv_protips, R.id.lineGetpro, R.id.lineProtips})
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        assertEquals(STORE, click(a, R.id.tv_comment).getDataString());
        assertEquals(Intent.ACTION_VIEW, click(a, R.id.tv_moreapp).getAction());
        Intent s = click(a, R.id.tvShareApp);
        assertEquals(Intent.ACTION_SEND, s.getAction());
        assertEquals(a.getString(R.string.app_name) + "\n" + a.getString(R.string.app_desc_ringtone_cutter)
                + "\nhttps://play.google.com/store/apps/details?id=" + OWN, s.getStringExtra(Intent.EXTRA_TEXT));
    }
}
