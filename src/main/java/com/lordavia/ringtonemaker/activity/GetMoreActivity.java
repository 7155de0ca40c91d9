/*
 * Menu screen with rows to rate the app, get the pro build, open a promo-code page, browse more
 * apps and share the app, plus an optional native ad row. onCreate looks up the views, loads the
 * ad, routes the five rows to the single onClick switch, then hides rows by build: pro builds lose
 * the two pro rows, and minimal mode also loses more apps and share. The up arrow finishes the
 * screen, and an optional menu item opens the ad list.
 */
package com.lordavia.ringtonemaker.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.base.market.MarketUtils;
import com.lordavia.common.ad.NativeAd;
import com.lordavia.common.ad.analytics.Analytics;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;
import com.lordavia.ringtonemaker.ads.ActivityAdHelper;
import com.lordavia.ringtonemaker.ads.NativeAdManager;
import com.lordavia.ringtonemaker.pro.R;

public class GetMoreActivity extends BaseActivity implements View.OnClickListener {
    private boolean destroyed = false;
    private TextView commentView;
    private TextView proView;
    private TextView moreAppView;
    private TextView shareAppView;
    private TextView proTipsView;
    private LinearLayout nativeAdContainer;

    private View proLine;
    private View proTipsLine;
    private View moreAppLine;
    private View shareAppLine;
    private View nativeAdLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView so the window has an action bar for
        // getActionBar to return.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.layout_get_more);
        // findViews must run before the listeners and visibility changes below, which use the
        // fields it fills.
        findViews();
        loadNativeAd();
        commentView.setOnClickListener(this);
        proView.setOnClickListener(this);
        proTipsView.setOnClickListener(this);

        moreAppView.setOnClickListener(this);
        shareAppView.setOnClickListener(this);
        // Each row has its own divider line, which is hidden along with it.
        if (RingtoneMakerApp.isProVersion()) {
            proTipsLine.setVisibility(View.GONE);
            proLine.setVisibility(View.GONE);
            proTipsView.setVisibility(View.GONE);
            proView.setVisibility(View.GONE);
        }

        // Minimal mode leaves only the rate row and the native ad row.
        if (RingtoneMakerApp.isMinimalMode()) {
            proTipsLine.setVisibility(View.GONE);
            proLine.setVisibility(View.GONE);
            proTipsView.setVisibility(View.GONE);
            proView.setVisibility(View.GONE);
            moreAppLine.setVisibility(View.GONE);
            moreAppView.setVisibility(View.GONE);
            shareAppView.setVisibility(View.GONE);
            shareAppLine.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen("更多界面");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    private void loadNativeAd() {
        // The container and its divider are made visible only when the manager returns a view; a
        // null view leaves them as the layout declares.
        nativeAdContainer = (LinearLayout) findViewById(R.id.lvNativeAds);
        nativeAdLine = findViewById(R.id.lineNativeAds);

        View view = NativeAdManager.getInstance().loadNativeView(NativeAdManager.TYPE_MORE, new NativeAd.NativeAdListener() {
        });
        if (view != null) {
            nativeAdContainer.setVisibility(View.VISIBLE);
            nativeAdLine.setVisibility(View.VISIBLE);
            nativeAdContainer.addView(view);
        }
    }


    private void findViews() {
        commentView = (TextView) findViewById(R.id.tv_comment);
        proView = (TextView) findViewById(R.id.tv_getpro);
        proTipsView = (TextView) findViewById(R.id.tv_protips);
        moreAppView = (TextView) findViewById(R.id.tv_moreapp);
        shareAppView = (TextView) findViewById(R.id.tvShareApp);

        proLine = findViewById(R.id.lineGetpro);
        proTipsLine = findViewById(R.id.lineProtips);
        moreAppLine = findViewById(R.id.lineMoreApp);
        shareAppLine = findViewById(R.id.lineShareApp);
    }

    @Override
    public void onClick(View v) {
        // Each case logs an analytics event, then hands off to MarketUtils or to a plain-text send
        // intent.
        switch (v.getId()) {
        case R.id.tv_comment:
            MarketUtils.rateApp(GetMoreActivity.this);
            Analytics.getInstance().trackEvent("点击", "去评论-设置", "");
            break;
        case R.id.tv_moreapp:
            Analytics.getInstance().trackEvent("点击", "更多-其他APP", "");
            MarketUtils.openMoreApps(GetMoreActivity.this);
            break;
        case R.id.tvShareApp:
            Analytics.getInstance().trackEvent("点击", "分享此应用", "");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The shared text is the app name, its description and the store link, one per line.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) +
                    "\n" +
                    getResources().getString(R.string.app_desc_ringtone_cutter) +
                    "\n" +
                    MarketUtils.getAppLink(GetMoreActivity.this)
            );
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(shareIntent);
            break;

        case R.id.tv_protips:
            Analytics.getInstance().trackEvent("点击", "更多-获取优惠码", "");
            MarketUtils.openPromoCodePage(GetMoreActivity.this);
            break;

        case R.id.tv_getpro:
            Analytics.getInstance().trackEvent("点击", "更多-Pro下载", "");
            // Opens the store page of the pro package by its fixed package name.
            MarketUtils.openAppPage(GetMoreActivity.this, "com.lordavia.ringtonemaker.pro");

            break;
        default:
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The menu is inflated only when the ad menu is enabled, but true is returned either way,
        // so the bar is shown without that item.
        if (RingtoneMakerApp.isAdMenuEnabled()) {
            menuInflater.inflate(R.menu.default_options, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen and the ad item opens the ad list, both reported as handled;
        // other items go to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home: {
            finish();
            break;
        }

        case R.id.action_ad:
            ActivityAdHelper.getInstance().showAdList(this);
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
