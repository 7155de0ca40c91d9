/*
 * Launch screen that shows a splash ad or a banner, optionally asks for runtime permissions, then
 * opens MainActivity once. Control runs through SplashHandler messages: 1 ends the ad wait and
 * re-runs scheduleEnterMain, 2 launches the main screen, and 3 ticks the countdown each second.
 * scheduleEnterMain is re-entered from onCreate, the permission flow, banner failure and message
 * 1, and the flags ready, adFailed and permissionsGranted decide whether it arms a timeout or
 * moves on. The mainLaunched flag in skipToMain absorbs the duplicate launch messages this can
 * produce.
 */
package com.lordavia.ringtonemaker.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.common.ad.BannerAd;
import com.lordavia.common.ad.Logger;
import com.lordavia.common.ad.LordaviaMediaView;
import com.lordavia.common.ad.NativeAd;
import com.lordavia.ringtonemaker.SettingKeys;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;
import com.lordavia.ringtonemaker.ads.NativeAdManager;
import com.lordavia.ringtonemaker.ads.BannerAdManager;
import com.lordavia.ringtonemaker.pro.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity {


    /**
     * Read by SplashHandler to drop messages that arrive after onDestroy.
     */
    private boolean destroyed = false;
    private SplashHandler handler;
    private View loadingView;
    private ViewGroup adContainer;

    private View skipView;
    /**
     * Wall-clock time when the ad appeared; the countdown is measured from it.
     */
    private long adStartTime = 0;

    private boolean mainLaunched = false;
    private boolean initialized = false;
    /**
     * True once the ad wait has ended, by timeout or by banner failure; from then on
     * scheduleEnterMain heads for the main screen.
     */
    private boolean adFailed = false;
    private TextView countdownView;
    private SharedPreferences prefs;
    private boolean ready = false;
    /**
     * Gates scheduleEnterMain in the permission and banner-splash modes, and becomes true after
     * the permission answer even when permissions are refused.
     */
    private boolean permissionsGranted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView iconView = (ImageView) findViewById(R.id.icon);
        View rootView = findViewById(R.id.root);
        if ("com.lordavia.ringtonemaker.pro".equals("com.lordavia.ringtonemaker.pro")) {
            iconView.setImageResource(R.drawable.splash_ic_launcher_pro);
            rootView.setBackgroundResource(R.drawable.splash_bg_pro);
        } else {
            iconView.setImageResource(R.drawable.splash_ic_launcher);
            rootView.setBackgroundResource(R.drawable.splash_bg);
        }
        prefs = getSharedPreferences(SettingKeys.voiceChangerDefault, MODE_PRIVATE);

        handler = new SplashHandler(this);
        loadingView = findViewById(R.id.loading_ll);
        skipView = findViewById(R.id.tv_skip);
        countdownView = (TextView) findViewById(R.id.tv_count_time);

        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToMain();
            }
        });

        // ready is set before scheduleEnterMain so its first pass can arm the timeout; in
        // permission modes that pass returns early, and the permission flow calls it again.
        ready = true;
        scheduleEnterMain();
        loadAd();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            //屏蔽按键效果。
            return true;
        }
        // Repeated back events and all other keys fall through to default handling.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    private void loadAd() {

        // Three paths. Banner-only builds load a banner directly. Banner-splash or permission
        // modes first get permissions, which are granted implicitly below Android M, and then load
        // the banner. All other builds request a native splash ad.
        if (RingtoneMakerApp.isBannerOnly()) {
            loadBackupAd();
        } else if (RingtoneMakerApp.usesBannerSplash() || RingtoneMakerApp.usesRuntimePermissions()) {
            // 请求运行时权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //申请权限
                requestMissingPermissions();
            } else {
                permissionsGranted = true;
                scheduleEnterMain();
                loadBackupAd();
            }
        } else {
            loadSplashAd();
        }
    }

    /**
     * Without an ad, the first call posts message 1 after 3000 ms (0 ms for pro or no-delay
     * builds). Message 1 sets adFailed and calls back here, which posts message 2 for 500 ms
     * later, so the main screen opens after about 3.5 s. A banner failure takes the same adFailed
     * route directly.
     */
    private void scheduleEnterMain() {

        if ((RingtoneMakerApp.usesBannerSplash() || RingtoneMakerApp.usesRuntimePermissions()) && !permissionsGranted) {
            return;
        }
        if (adFailed && ready) {
            handler.sendEmptyMessageDelayed(2, 500);
        }

        if (ready && !adFailed) {

            Logger.debug("app已加载好，广告还没加载完成");
            boolean showNoDelay = RingtoneMakerApp.isProVersion() || RingtoneMakerApp.isSplashDelayDisabled();
            handler.sendEmptyMessageDelayed(1, showNoDelay ? 0 : 3000);
        }
    }


    /**
     * Static and holding only a weak reference, so pending delayed messages do not keep a finished
     * activity reachable; each message re-checks that the activity still exists and is not
     * destroyed.
     */
    private static class SplashHandler extends Handler {
        private WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity == null || activity.destroyed) {
                return;
            }
            if (msg.what == 1) {
                activity.adFailed = true;
                activity.scheduleEnterMain();
            } else if (msg.what == 2) {
                activity.skipToMain();
            } else if (msg.what == 3) {
                // Whole seconds left out of 10 since the ad appeared. At 2.5 s elapsed this shows
                // 8. From 10 s on, the countdown is hidden and only skip stays.
                long remain = 10 - (System.currentTimeMillis() - activity.adStartTime) / 1000;
                if (remain >= 1) {
                    activity.countdownView.setText(activity.getString(R.string.skip_time, remain));
                } else {
                    activity.countdownView.setVisibility(View.GONE);
                    activity.skipView.setVisibility(View.VISIBLE);
                }
                // The tick re-posts itself every second until the activity is destroyed, even
                // after the countdown is hidden.
                activity.handler.sendEmptyMessageDelayed(3, 1000);
            }
        }
    }

    private void skipToMain() {
        // Skip, message 2 and repeated banner failures can each arrive here; the flag lets
        // MainActivity be started only once.
        if (!mainLaunched && !destroyed) {
            mainLaunched = true;
            Intent intent = new Intent(SplashActivity.this,
                    MainActivity.class);
            Logger.debug("skip start MainActivity");
            startActivity(intent);
            finish();
        }
    }

    private void loadSplashAd() {

        // A null view leaves the loading view up, and the timeout armed in onCreate still moves on
        // to the main screen.
        View view = NativeAdManager.getInstance().loadNativeView(NativeAdManager.TYPE_SPLASH, new NativeAd.NativeAdListener() {
        });
        if (view != null) {
            showAdView(view);
            bindMediaViewListener(view);
        }
    }

    private void bindMediaViewListener(View adView) {
        if ((adView instanceof LordaviaMediaView)) {
            ((LordaviaMediaView) adView).setLordaviaMediaViewListener(new LordaviaMediaView.LordaviaMediaViewListener() {
            });
        }
    }

    private void showAdView(View view) {
        findViewById(R.id.ll_ad).setVisibility(View.VISIBLE);
        RelativeLayout placeHolder = (RelativeLayout) findViewById(R.id.fl_adplaceholder);
        placeHolder.removeAllViews();
        placeHolder.addView(view);


        // Replaces the short no-ad timeout with a 10 s one, so a shown ad stays up for 10 s plus
        // the 500 ms step before the main screen, unless skip is pressed.
        handler.removeMessages(1);

        handler.sendEmptyMessageDelayed(1, 10000);
        adStartTime = System.currentTimeMillis();
        handler.sendEmptyMessageDelayed(3, 1000);
        countdownView.setVisibility(View.VISIBLE);
        skipView.setVisibility(View.VISIBLE);
        // Shows 10 at once; message 3 takes over one second later.
        countdownView.setText(getString(R.string.skip_time, 10L));

        loadingView.setVisibility(View.GONE);
    }

    private void loadBackupAd() {
        adContainer = (ViewGroup) findViewById(R.id.ll_ad);
        // Only failure is handled here; a banner that loads does not itself advance to the main
        // screen.
        BannerAdManager.getInstance().loadAd(adContainer, new BannerAd.BannerAdListener() {
            @Override
            public void onAdFailed(String s) {
                Logger.error("onAdFailed :" + s);
                adFailed = true;
                scheduleEnterMain();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        // Collects only the permissions not yet granted. With none missing it continues as if a
        // request had succeeded; otherwise it asks for them under request code 1024.
        List<String> permissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissions.size() == 0) {
            permissionsGranted = true;
            scheduleEnterMain();
            loadBackupAd();
        } else {
            String[] permissionStrings = new String[permissions.size()];
            permissions.toArray(permissionStrings);
            requestPermissions(permissionStrings, 1024);
        }
    }

    private boolean allGranted(int[] grantResults) {
        // An empty result array counts as all granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Calls through so BaseActivity can forward the result to any registered
        // PermissionCallback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1024 && allGranted(grantResults)) {
            permissionsGranted = true;
            scheduleEnterMain();
            loadBackupAd();
        } else {
            Toast.makeText(this, "应用缺少必要的权限！将会导致运行异常，请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            permissionsGranted = true;
            scheduleEnterMain();
            loadBackupAd();
        }
    }


}
