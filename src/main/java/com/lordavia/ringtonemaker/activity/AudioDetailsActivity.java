/*
 * Shows the details of one audio file, passed in by the launching intent, with a banner ad beneath
 * them. onCreate sets up the action bar and layout, binds the text views, fills them from the
 * "DETAILS" string array, and then adds a banner if the ad manager returns one. A MediaPlayer is
 * prepared only to read the track length, and it is held until onDestroy releases it. The banner
 * follows the activity through pause, resume and destroy.
 */
package com.lordavia.ringtonemaker.activity;

import android.app.ActionBar;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.common.ad.AdSizes;
import com.lordavia.common.ad.BannerAdView;
import com.lordavia.common.ad.analytics.Analytics;
import com.lordavia.ringtonemaker.ads.ActivityAdHelper;
import com.lordavia.ringtonemaker.ads.AdManager;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;
import com.lordavia.ringtonemaker.pro.R;

import java.io.IOException;

public class AudioDetailsActivity extends BaseActivity{
    private TextView albumView;
    private TextView artistView;
    private TextView timeView;
    private TextView titleView;
    private TextView pathView;
    private TextView sizeView;

    private LinearLayout adContainer;
    private BannerAdView adView;

    private MediaPlayer mediaPlayer;
    /**
     * Set from the intent extra "DETAILS": index 0 title, 1 artist, 2 album, 3 size and 4 path.
     * The path is shown and is also the player's data source.
     */
    private String[] details;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(android.view.Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(R.string.context_menu_details);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_audio_details);
        // Binds the text views that the next call fills in, so it must run after setContentView
        // and before loadDetails.
        findViews();
        loadDetails();
        adContainer = (LinearLayout) findViewById(R.id.lvAds);
        AdSizes.AdSize adSize = AdSizes.AdSize.LARGE_BANNER;
        // With adaptive banners on, the size is set to the full screen width and the
        // ad_view_height dimension.
        if (RingtoneMakerApp.useAdaptiveBanner()) {
            adSize.setWidth(getResources().getDisplayMetrics().widthPixels);
            adSize.setHeight(getResources().getDimensionPixelSize(R.dimen.ad_view_height));
        }
        adView = AdManager.getInstance().createBannerAd(this, adSize, "ca-app-pub-0000000000000000/0000000000");
        // A null banner leaves the container in its layout state, so the screen has no ad.
        if (adView != null) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            adView.loadAd();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to this screen is counted again.
        Analytics.getInstance().trackScreen("音频详细信息界面");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The ad menu item exists only when the ad menu is enabled, but true is returned either
        // way.
        if (RingtoneMakerApp.isAdMenuEnabled()) {
            inflater.inflate(R.menu.default_options, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.action_ad:
                success = true;
                ActivityAdHelper.getInstance().showAd(this);
                break;
            // The up arrow enabled in onCreate closes this screen instead of going to a parent.
            case android.R.id.home:
                finish();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    private void loadDetails() {
        // The intent must carry at least five strings under "DETAILS", or the index reads below
        // fail.
        details=getIntent().getStringArrayExtra("DETAILS");
        titleView.setText(getResources().getText(R.string.audio_detail_title)+" : "+details[0]);
        artistView.setText(getResources().getText(R.string.audio_detail_artist)+" : "+details[1]);
        albumView.setText(getResources().getText(R.string.audio_detail_album)+" : "+details[2]);
        pathView.setText(getResources().getText(R.string.audio_detail_path)+" : "+details[4]);
        sizeView.setText(getResources().getText(R.string.audio_detail_size)+" : "+details[3]);
        mediaPlayer=new MediaPlayer();
        try {
            mediaPlayer.setDataSource(details[4]);
            mediaPlayer.prepare();
            // getDuration is in milliseconds, so 83500 becomes 83.5 and the text ends in "83.5s".
            float time=mediaPlayer.getDuration()/1000f;
            timeView.setText(getResources().getText(R.string.audio_detail_time)+" : "+String.valueOf(time)+"s");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    private void findViews() {
        titleView=(TextView) findViewById(R.id.tv_title);
        artistView=(TextView)findViewById(R.id.et_artist);
        albumView=(TextView)findViewById(R.id.et_album);
        timeView=(TextView)findViewById(R.id.tv_time);
        sizeView=(TextView)findViewById(R.id.tv_size);
        pathView=(TextView) findViewById(R.id.tv_path);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player's resources. Setting the field to null stops a second release.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (adView != null) {
            adView.destroy();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded so the banner stops and restarts with the screen.
        if (adView != null) {
            adView.pause();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
