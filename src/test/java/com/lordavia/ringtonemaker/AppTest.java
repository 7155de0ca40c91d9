/*
 * Checks three screens under Robolectric, driving time through TestHost and reading started
 * intents and dialogs from Robolectric's shadows. The splash test covers the timed hand-off and
 * the skip button. The rate test leaves and resumes the More screen with a faked top task, and
 * expects the rate dialog exactly 1 s after a return. The More test checks the hidden pro rows and
 * the intents behind its links. BaseActivity.rateCountLimit is static and shared, so it is reset
 * around every test.
 */
package com.lordavia.ringtonemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.lordavia.ringtonemaker.activity.BaseActivity;
import com.lordavia.ringtonemaker.activity.GetMoreActivity;
import com.lordavia.ringtonemaker.activity.MainActivity;
import com.lordavia.ringtonemaker.activity.SplashActivity;
import com.lordavia.ringtonemaker.pro.R;
import com.lordavia.ringtonemaker.widget.RateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The splash screen, the rate prompt and the More screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String PACKAGE = "com.lordavia.ringtonemaker.pro";
    private static final String STORE_LINK = "market://details?id=" + PACKAGE;
    /**
     * The More screen's controller for the rate test; leaveAndReturn and declineRating read it, so
     * it must be built first.
     */
    private ActivityController<GetMoreActivity> more;

    /**
     * Runs both before and after, so a test that raises the limit cannot leak it into another test
     * in the same run.
     */
    @Before
    @After
    public void resetRateCountLimit() {
        BaseActivity.rateCountLimit = 1;
    }

    /** The next activity that the screen started, or null. */
    private static Intent nextStarted(Activity activity) {
        // Each call takes the intent off the shadow's queue, so a second call with no new start
        // returns null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks a view of the screen and returns the activity that the click started, or null. */
    private static Intent clickAndGetStarted(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        return nextStarted(activity);
    }

    @Test
    public void splashOpensMainOnceAfterHalfASecond() {
        TestHost.setUp();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Back is consumed on the splash: onKeyDown returns true and the screen keeps running.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
        assertFalse(splash.isFinishing());
        // Nothing has started at 450 ms, and the main screen has started by 600 ms, so the
        // hand-off falls between the two.
        TestHost.passTime(450);
        assertNull(nextStarted(splash));
        TestHost.passTime(150);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        // A skip after the hand-off starts nothing more.
        assertNull(clickAndGetStarted(splash, R.id.tv_skip));

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(clickAndGetStarted(splash, R.id.tv_skip));
        assertTrue(splash.isFinishing());
        // After a skip, even 5 s more of time starts no second activity, so the delayed start does
        // not follow the skip.
        TestHost.passTime(5000);
        assertNull(nextStarted(splash));
    }

    /** Leaves the More screen for the given package's task and comes back: the rate dialog 1 s later, or null. */
    private Dialog leaveAndReturn(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The screen reads the running tasks when it comes back; only the top activity's package
        // is set, and the rate test varies it.
        task.topActivity = new ComponentName(packageName, "A");
        ActivityManager manager = (ActivityManager) more.get().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Arrays.asList(task));
        // A full pause, stop, restart and resume cycle, as when the user leaves and comes back.
        more.pause().stop().restart().resume();
        // The dialog must be absent at 990 ms and showing at 1000 ms, which pins the delay to 1 s.
        TestHost.passTime(990);
        assertNull(shownRateDialog());
        TestHost.passTime(10);
        return shownRateDialog();
    }

    /** The rate dialog if it is the latest dialog and showing, else null. */
    private static Dialog shownRateDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed rate dialog can still be the latest dialog, so isShowing is checked as well.
        return dialog instanceof RateDialog && dialog.isShowing() ? dialog : null;
    }

    /** Comes back from another app and answers the rate dialog with "No thanks". */
    private void declineRating() {
        leaveAndReturn("x").findViewById(R.id.btn_negative).performClick();
        TestHost.idle();
    }

    @Test
    public void ratePromptFollowsReturnCounterUntilRated() {
        more = Robolectric.buildActivity(GetMoreActivity.class).setup();
        // With the limit at 1, two returns from the app's own package and then a return from
        // another package bring no prompt.
        for (String packageName : new String[]{PACKAGE, PACKAGE, "x"}) {
            assertNull(leaveAndReturn(packageName));
        }
        declineRating();
        declineRating();

        // With the limit raised to 6, the next five returns bring no prompt and the sixth one
        // does.
        BaseActivity.rateCountLimit = 6;
        for (int i = 1; i < 6; i++) {
            assertNull(leaveAndReturn("x"));
        }
        declineRating();

        BaseActivity.rateCountLimit = 1;
        // Choosing to rate opens the store page, and after that no return brings the prompt again,
        // even with the limit back at 1.
        leaveAndReturn("x").findViewById(R.id.btn_positive).performClick();
        assertEquals(STORE_LINK, nextStarted(more.get()).getDataString());
        assertNull(leaveAndReturn("x"));
        assertNull(leaveAndReturn("x"));
    }

    @Test
    public void moreScreenLinksAndHidesProRows() {
        GetMoreActivity moreScreen = Robolectric.buildActivity(GetMoreActivity.class).setup().get();
        for (int id : new int[]{R.id.tv_getpro, R.id.tv_protips, R.id.lineGetpro, R.id.lineProtips}) {
            assertEquals(View.GONE, moreScreen.findViewById(id).getVisibility());
        }
        assertEquals(STORE_LINK, clickAndGetStarted(moreScreen, R.id.tv_comment).getDataString());
        assertEquals(Intent.ACTION_VIEW, clickAndGetStarted(moreScreen, R.id.tv_moreapp).getAction());
        Intent share = clickAndGetStarted(moreScreen, R.id.tvShareApp);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(moreScreen.getString(R.string.app_name) + "\n" + moreScreen.getString(R.string.app_desc_ringtone_cutter)
                + "\nhttps://play.google.com/store/apps/details?id=" + PACKAGE, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
