/*
 * Base screen for the app's activities. It registers each screen with the ad helper and checks in
 * onStop whether the whole app has left the foreground. On the next onResume after such a return,
 * it may post a delayed rating dialog. The return counter is kept in shared preferences, so the
 * prompt cadence survives restarts, while the static rateCountLimit is shared by every subclass in
 * the process. Permission results are passed to an optional PermissionCallback, and subclasses
 * must call through to these lifecycle methods so the ad listener added in onCreate is removed in
 * onDestroy.
 */
package com.lordavia.ringtonemaker.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lordavia.base.market.MarketUtils;
import com.lordavia.common.ad.AdEvents;
import com.lordavia.common.ad.analytics.Analytics;
import com.lordavia.ringtonemaker.SettingKeys;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;
import com.lordavia.ringtonemaker.ads.ActivityAdHelper;
import com.lordavia.ringtonemaker.pro.R;
import com.lordavia.ringtonemaker.widget.RateDialog;

import java.util.List;

public class BaseActivity extends FragmentActivity {
    /**
     * Number of returns from background needed before a prompt; shared by all instances and raised
     * to 6 for the rest of the process once the running-task query throws.
     */
    public static int rateCountLimit = 1;
    private SharedPreferences prefs;

    /**
     * Set after the dialog is shown and cleared on dismiss, so repeated resumes while it is open
     * do not stack a second dialog.
     */
    private boolean ratingDialogShowing;
    /**
     * Subclasses set this to suppress the rating prompt on their screen.
     */
    protected boolean ratePromptDisabled;
    private final int delayMillis = 1000;
    private boolean resumeChecked = true;
    private PermissionCallback permissionCallback;
    /**
     * Public and set before super.onDestroy so the delayed rating callback can see that the
     * activity is gone.
     */
    public boolean destroyed = false;

    @Override
    protected void onStop() {
        super.onStop();
        // onStop also runs when moving between this app's own screens, so only a top task from
        // another package counts as leaving.
        if (isAppInBackground()) {
            ((RingtoneMakerApp) getApplication()).onEnterBackground();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(SettingKeys.voiceChangerDefault, MODE_PRIVATE);
        resumeChecked = true;
        // The splash screen skips ad preparation, and it and the main screen also skip the ad
        // shown below.
        if (!(this instanceof SplashActivity)) {
            ActivityAdHelper.getInstance().prepare(this);
        }

        ActivityAdHelper.getInstance().addAdListener(this, adListener);
        if (!(this instanceof SplashActivity || this instanceof MainActivity)) {
            ActivityAdHelper.getInstance().showAd(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Excluding the splash screen keeps the rating prompt off the launch screen.
        if (this instanceof SplashActivity) {
            return;
        }


        // Only a resume that follows a recorded background trip counts toward the prompt; the flag
        // is reset afterwards so one trip is counted once.
        if (((RingtoneMakerApp) getApplication()).isReturningFromBackground()) {
            maybeShowRatePrompt();
            if (resumeChecked || "google_pro".equals("version_xiaomi_free")) {
                resumeChecked = false;
            }
            ((RingtoneMakerApp) getApplication()).resetBackgroundFlag();
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
        ActivityAdHelper.getInstance().removeAdListener(this, adListener);
    }

    /**
     * Queries the single top running task. The app counts as background when that task's top
     * activity belongs to another package, or when the query throws SecurityException, which also
     * sets rateCountLimit to 6. An empty list counts as foreground.
     */
    private boolean isAppInBackground() {
        boolean background = false;
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTasks = null;
        try {
            runningTasks = am.getRunningTasks(1);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (runningTasks == null) {
            background = true;
            rateCountLimit = 6;
        } else if (!runningTasks.isEmpty()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
            ComponentName componentInfo = runningTaskInfo.topActivity;
            if (!componentInfo.getPackageName().equals(getPackageName())) {
                background = true;
            }
        }
        return background;
    }


    /**
     * Counts returns from background. When the stored count reaches rateCountLimit, it resets to 1
     * and the dialog is posted 1000 ms later on the main looper. With the default limit of 1, the
     * missing key defaults to 0, so the first return stores 1 and every later return shows the
     * prompt. With a limit of 6, the stored 1 climbs to 6 over five returns and the sixth shows
     * it.
     */
    private void maybeShowRatePrompt() {
        if (ratingDialogShowing) {
            return;
        }
        boolean isCommented = prefs.getBoolean(SettingKeys.keyIsCommented, false);
        if (isCommented || ratePromptDisabled) {
            return;
        }

        int remainCount = prefs.getInt(SettingKeys.keyRemainNoCommentCount, rateCountLimit - 1);
        SharedPreferences.Editor editor = prefs.edit();
        if (remainCount >= rateCountLimit) {
            editor.putInt(SettingKeys.keyRemainNoCommentCount, 1).apply();
            //显示评论
            Looper looper = Looper.getMainLooper();

            final Runnable rateRunnable = new Runnable() {
                @Override
                public void run() {
                    showRateDialog(BaseActivity.this);
                }
            };
            new Handler(looper).postDelayed(rateRunnable, delayMillis);
        } else {
            editor.putInt(SettingKeys.keyRemainNoCommentCount, ++remainCount).apply();
        }
    }

    /**
     * Runs after the delay, so it re-checks that the activity still exists and that the user has
     * not rated meanwhile; minimal mode suppresses it as well. Back presses and outside touches do
     * not dismiss the dialog.
     */
    private void showRateDialog(final Activity activity) {
        //显示评论
        if (destroyed || RingtoneMakerApp.isMinimalMode()) {
            return;
        }
        boolean isCommented = prefs.getBoolean(SettingKeys.keyIsCommented, false);
        if (isCommented) {
            return;
        }
        final RateDialog dialog = new RateDialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.init();

        dialog.setTitle(R.string.dlg_rate_notification);
        dialog.setPositiveButton(R.string.goto_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MarketUtils.rateApp(activity);
                Analytics.getInstance().trackEvent("点击", "去评论-弹窗", "");
            }
        });
        dialog.setNegativeButton(R.string.no_thanks, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ratingDialogShowing = false;
            }
        });

        dialog.show();
        ratingDialogShowing = true;

    }


    private AdEvents.AdListener adListener = new AdEvents.AdListener() {
    };


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Dispatch the permission result to {@link #permissionCallback}
     */
    public boolean dispatchPermissionResult(int requestCode, String[] permissions,
                                            int[] grantResults) {
        // False when no callback is registered; otherwise whatever the callback reports.
        return permissionCallback != null && permissionCallback.onPermissionResult(requestCode, permissions, grantResults);
    }

    public interface PermissionCallback {
        boolean onPermissionResult(int requestCode, String[] permissions,
                             int[] grantResults);
    }

}
