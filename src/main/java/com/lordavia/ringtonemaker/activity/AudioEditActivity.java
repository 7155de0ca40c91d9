/*
 * Hosts two AudioMakerView editors. The main one loads the intent's data, which is a file path or
 * the literal "record", and the second one is filled by picking another file or by recording.
 * Setup waits for the microphone permission: onCreate builds the editors at once only if the
 * permission is already held, and otherwise dispatchPermissionResult builds them after a grant or
 * closes the screen after a refusal. The second editor's listener forwards refresh and selection
 * events to the main editor, and saving goes through the main editor alone. A banner ad is created
 * during setup and follows pause, resume and destroy.
 */
package com.lordavia.ringtonemaker.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.lordavia.audio.model.Selection;
import com.lordavia.common.ad.AdSizes;
import com.lordavia.common.ad.BannerAdView;
import com.lordavia.common.ad.analytics.Analytics;
import com.lordavia.ringtonemaker.ads.ActivityAdHelper;
import com.lordavia.ringtonemaker.ads.AdManager;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;
import com.lordavia.ringtonemaker.pro.R;
import com.lordavia.ringtonemaker.widget.AudioMakerView;

public class AudioEditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These stay null until setupEditor runs, which may be never if the permission is refused.
     */
    private AudioMakerView mainMakerView, editMakerView;
    private View noEditAudioView;
    private LinearLayout adContainer;
    private BannerAdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setDisplayHomeAsUpEnabled(true);
        // If the permission is missing, a request is sent and setup waits for
        // dispatchPermissionResult.
        if(requestRecordPermission()){
            setupEditor();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen("编辑界面");
    }

    @Override
    protected void onPause() {
        super.onPause();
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover a screen closed before setup ran, for example after a refused
        // permission.
        if (mainMakerView != null) {
            mainMakerView.release();
        }
        if (editMakerView != null) {
            editMakerView.release();
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK)
            if (requestCode == 1) {
                Uri uri = data.getData();
                Analytics.getInstance().trackEvent("编辑","副音频选择音频", "");
                editMakerView.load(Uri.decode(uri.toString().replaceFirst("file://","")));
            } else if (requestCode == 2) {
                finish();
                ActivityAdHelper.getInstance().showAd(this);
            }
        // The base class is called in every case, after this class's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butSelectAudio) {
            Intent intent = new Intent(this, AudioSelectActivity.class);
            // Request code 1 is what onActivityResult matches to load the picked file into the
            // second editor.
            startActivityForResult(intent, 1);
        } else if(v.getId()==R.id.btnRecord){
            // The second editor is made visible before loading starts. onAudioReady does the same
            // once audio is ready.
            editMakerView.setVisibility(View.VISIBLE);
            noEditAudioView.setVisibility(View.GONE);
            Analytics.getInstance().trackEvent("编辑","副音频录音", "");
            // The literal "record" is passed where a path is expected. setupEditor treats
            // the same value as the recording case.
            editMakerView.load("record");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_options, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Save and help are made visible each time the menu is prepared.
        MenuItem save = menu.findItem(R.id.action_save);
        save.setVisible(true);
        MenuItem help = menu.findItem(R.id.action_help);
        help.setVisible(true);

        // The literal contains "pro", so this test holds and the ad item is hidden.
        if ("com.lordavia.ringtonemaker.pro".contains("pro")) {
            menu.findItem(R.id.action_ad).setVisible(false);
        }else if(RingtoneMakerApp.isAdFree()){
            menu.findItem(R.id.action_ad).setVisible(false);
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
            case R.id.action_help:
                success = true;
                // The class is set explicitly, so the intent goes to EditHelpActivity with data
                // "record" and the help flag set.
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("record"));
                intent.putExtra("EXTRA_ISHELP", true);
                intent.setClass(this, EditHelpActivity.class);
                startActivity(intent);
                break;
            case R.id.action_save:
                success = true;
                // Only the main editor saves. The second editor affects the result only through
                // the selections forwarded to the main one.
                mainMakerView.save();
                break;
            case android.R.id.home:
                finish();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
        }
        return success;
    }

    private void setupEditor() {
        mainMakerView = (AudioMakerView) findViewById(R.id.mainMakerView);
        editMakerView = (AudioMakerView) findViewById(R.id.editMakerView);
        noEditAudioView= findViewById(R.id.noEditAudioView);
        View butSelectAudio = findViewById(R.id.butSelectAudio);
        View btnRecord=findViewById(R.id.btnRecord);
        butSelectAudio.setOnClickListener(this);
        btnRecord.setOnClickListener(this);

        // Each editor gets this activity, its own listener and a different boolean, so events from
        // the two views are told apart.
        mainMakerView.setup(this, mainListener, true);
        editMakerView.setup(this,editListener,false);

        // getIntent().getData() must be non-null here. The same prefix stripping and decoding as
        // for picked files is used, and "record" passes through unchanged, selecting the recording
        // case.
        String filePath = Uri.decode(getIntent().getData().toString().replaceFirst("file://",""));
        if(!filePath.equals("record")) {
            Analytics.getInstance().trackEvent("编辑","主音频选择音频", "");
        }else{
            Analytics.getInstance().trackEvent("编辑", "主音频录音", "");
        }
        mainMakerView.load(filePath);
        adContainer = (LinearLayout) findViewById(R.id.lvAds);
        // With adaptive banners on, the size is set to the screen width and the ad_view_height
        // dimension.
        AdSizes.AdSize adSize = AdSizes.AdSize.BANNER;
        if (RingtoneMakerApp.useAdaptiveBanner()) {
            adSize.setWidth(getResources().getDisplayMetrics().widthPixels);
            adSize.setHeight(getResources().getDimensionPixelSize(R.dimen.ad_view_height));
        }
        adView = AdManager.getInstance().createBannerAd(this, adSize, "ca-app-pub-0000000000000000/0000000000");
        if (adView != null) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
            adView.loadAd();
        }
    }

    // 已有录音权限时返回true，否则请求权限
    private boolean requestRecordPermission() {
        boolean getPermission = true;
        // Below API 23 no runtime check is made and true is returned.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                getPermission = false;
                // Request code 11 is the one matched in dispatchPermissionResult.
                ActivityCompat.requestPermissions(AudioEditActivity.this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 11);
            }
        }
        return getPermission;
    }

    @Override
    public boolean dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class gets the first chance. If it does not handle the result, code 11 is
        // handled here. False is returned only for other codes it left unhandled.
        boolean handled=super.dispatchPermissionResult(requestCode, permissions, grantResults);
        boolean result = true;
        if (!handled) {
            if (requestCode == 11) {
                // Only the first permission and result are checked. A refusal closes the screen,
                // because the editors cannot run without the microphone.
                if (permissions[0].equals(android.Manifest.permission.RECORD_AUDIO) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupEditor();
                } else {
                    finish();
                }
            } else {
                result = false;
            }
        }
        return result;
    }
    /**
     * 主编辑界面的监听器
     */
    private AudioMakerView.Listener mainListener = new AudioMakerView.Listener() {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onAudioReady(AudioMakerView audioView) {
        }

        @Override
        public void onSelectionChanged(Selection selection, double start, double end) {
        }

        @Override
        public void onStatusChanged(boolean arePlaying) {

        }

        @Override
        public void onSelectionUpdate(Selection selection, double start, double end, int count) {

        }
    };
    /**
     * 副编辑界面的监听器
     */
    private AudioMakerView.Listener editListener = new AudioMakerView.Listener() {
        @Override
        public void onRefresh() {
            mainMakerView.refresh();
        }

        @Override
        public void onAudioReady(AudioMakerView audioView) {
            // Shows the editor and hides the placeholder once loaded audio is ready.
            editMakerView.setVisibility(View.VISIBLE);
            noEditAudioView.setVisibility(View.GONE);
        }

        @Override
        public void onSelectionChanged(Selection selection, double start, double end) {
            mainMakerView.setSelection(selection, start, end);
        }

        @Override
        public void onStatusChanged(boolean arePlaying) {
            // When the second editor starts playing, it is hidden behind the placeholder. Stopping
            // does not show it again here.
            if(arePlaying) {
                editMakerView.setVisibility(View.GONE);
                noEditAudioView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSelectionUpdate(Selection selection, double start, double end, int count) {
            // The selection, bounds and count are passed to the main editor unchanged.
            mainMakerView.updateSelection(selection, start, end, count);
        }

    };
}
