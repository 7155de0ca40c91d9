/*
 * Lists audio files from the device's internal and external media stores in one list, plays a
 * preview when a row is tapped, and offers a per-row menu to edit, delete, share, set as ringtone,
 * notification or alarm, assign to a contact, or show details. onCreate checks the storage state
 * and the storage permission before setupListView builds the adapter and starts two loaders: id 0
 * for the internal store and id 1 for the external store. onCursorLoaded merges their results once
 * both are back, and reloadCursors restarts both with the search text. Row actions read whatever
 * row the adapter's cursor currently points at. Playback runs on a single-thread executor and
 * shares mediaPlayer and playingPosition with the UI thread, where bindRowIcon reads them to draw
 * the playing row.
 */
package com.lordavia.ringtonemaker.activity;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.lordavia.audio.model.Selection;
import com.lordavia.common.ad.AdSizes;
import com.lordavia.common.ad.BannerAdView;
import com.lordavia.common.ad.Logger;
import com.lordavia.common.ad.NativeAd;
import com.lordavia.common.ad.analytics.Analytics;
import com.lordavia.base.market.MarketUtils;
import com.lordavia.ringtonemaker.SettingKeys;
import com.lordavia.ringtonemaker.ads.ActivityAdHelper;
import com.lordavia.ringtonemaker.ads.AdManager;
import com.lordavia.ringtonemaker.ads.NativeAdManager;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;
import com.lordavia.ringtonemaker.pro.R;
import com.lordavia.ringtonemaker.util.StoragePathUtil;
import com.lordavia.ringtonemaker.widget.ConfirmDialog;
import com.lordavia.ringtonemaker.widget.ContextMenuDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The media select screen.
 * This activity can be invoked to pick an audio file from the previously
 * recorded files, to operate on that file.
 */

public class MainActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks,
        View.OnClickListener,
        ContextMenuDialog.ContextMenuBuilder.ContextMenuListener {
    private static final String[] internalProjection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"",   // Uri column
    };
    /**
     * Same columns in the same order as internalProjection, so MergeCursor rows from either store
     * expose the URI column at the same index. Only that column's name differs, because it carries
     * the external store's URI.
     */
    private static final String[] externalProjection = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"",      // Uri column
    };
    private SearchView searchView;
    private SimpleCursorAdapter cursorAdapter;
    /**
     * True only when the launching intent's action is ACTION_GET_CONTENT. It is forwarded to the
     * editor and recorder as "was_get_content_intent".
     */
    private boolean wasGetContent;
    /**
     * False limits the query to known audio extensions, and true matches every _DATA path. Only a
     * WHAT_REFRESH_LISTVIEW message sets it to true.
     */
    private boolean showAllFiles;
    /**
     * Latest loader results for each store. Both are nulled before every (re)load so the adapter
     * receives a merged cursor only after both loaders have delivered.
     */
    private Cursor internalCursor;
    private Cursor externalCursor;
    /**
     * Set by each row tap on the UI thread and read by the playback task on the executor thread.
     */
    private File selectedFile;
    /**
     * Adapter position of the row whose preview is loading or playing, or -1 when none is.
     * bindRowIcon compares it with each row's position.
     */
    private int playingPosition = -1;
    private MediaPlayer mediaPlayer;
    /**
     * One worker thread runs playback requests in the order of the taps. onDestroy shuts it down.
     */
    private final ExecutorService playExecutor = Executors.newSingleThreadExecutor();
    private LinearLayout adContainer;
    private BannerAdView adBanner;
    /**
     * Created on the first back press and reused afterwards. Only its content view is replaced on
     * each show.
     */
    private PopupWindow exitPopup;
    private String storagePath;
    private ListView listView;

    /**
     * Set at the start of onDestroy so that messages still queued in the handler are ignored.
     */
    private boolean destroyed = false;
    /**
     * Delivers work from the playback thread to the thread that created it, which is the main
     * thread because onCreate builds it. The weak reference keeps queued messages from holding the
     * activity alive.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public ActivityHandler(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d("jdoe", "activity:" + activityRef.get() + "   msg.what" + msg.what);
            if (activityRef != null && activityRef.get() != null) {
                MainActivity activity = activityRef.get();
                // A message can arrive after onDestroy has run, when the activity still exists but
                // must not show toasts or restart loaders.
                if (activity.destroyed) return;
                switch (msg.what) {
                    // Sent by the playback task when the file cannot be opened. Toasts need the
                    // main thread, so the task posts here rather than showing one itself.
                    case WHAT_PLAY_ERROR:
                        Toast.makeText(activity, R.string.play_error, Toast.LENGTH_SHORT).show();
                        return;
                    case WHAT_REFRESH_LISTVIEW:
                        Log.d("jdoe", "WHAT_REFRESH_LISTVIEW");
                        // Drops the extension filter, then restarts both loaders so onCreateLoader
                        // picks up the new flag.
                        activity.showAllFiles = true;
                        activity.reloadCursors();
                        return;
                }
            }
        }
    }
    private MainActivity.ActivityHandler handler;

    private static final int WHAT_PLAY_ERROR = 1;
    private static final int WHAT_REFRESH_LISTVIEW = 2;
    private View awardView;
    private ContextMenuDialog contextDialog;

    /**
     * The callbacks interface is implemented raw, so the loader and its result are cast before
     * being passed to onCursorLoaded.
     */
    @Override
    public void onLoadFinished(Loader loader, Object o) {
        onCursorLoaded((Loader<Cursor>) loader, (Cursor) o);
    }

    /**
     * This is the entry point for this activity. Create the ListView and
     * set it as the content view.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Built on the main thread, so handleMessage runs there too.
        handler = new MainActivity.ActivityHandler(this);
        ActionBar ab = getActionBar();
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowTitleEnabled(true);
        showAllFiles = false;

        storagePath = StoragePathUtil.getStoragePath(getApplicationContext());

        // The read-only and shared states are tested before the general not-mounted case so each
        // gets its own message. Every branch shows a dialog whose OK button finishes the activity,
        // and returns before any layout or loader is set up.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showErrorDialog(getResources().getString(R.string.sdcard_readonly, storagePath));
            return;
        }
        if (status.equals(Environment.MEDIA_SHARED)) {
            showErrorDialog(getResources().getString(R.string.sdcard_shared, storagePath));
            return;
        }
        if (!status.equals(Environment.MEDIA_MOUNTED)) {
            showErrorDialog(getResources().getString(R.string.no_sdcard, storagePath));
            return;
        }

        // wasGetContent stays false when there is no intent or no action.
        Intent intent = getIntent();
        if (intent != null && intent.getAction() != null) {
            wasGetContent = intent.getAction().equals(Intent.ACTION_GET_CONTENT);
        }
        setContentView(R.layout.media_select);

        AdSizes.AdSize adSize = AdSizes.AdSize.BANNER;
        // With adaptive banners the ad takes the full screen width and the height set in the
        // ad_view_height dimension. Otherwise the fixed banner size is used.
        if (RingtoneMakerApp.useAdaptiveBanner()) {
            adSize.setWidth(getResources().getDisplayMetrics().widthPixels);
            adSize.setHeight(getResources().getDimensionPixelSize(R.dimen.ad_view_height));
        }
        adContainer = (LinearLayout) findViewById(R.id.lvAds);
        adBanner = AdManager.getInstance().createBannerAd(this, adSize, "ca-app-pub-0000000000000000/0000000000");
        // The ad container is shown only when the ad manager returned a banner. onResume may hide
        // it again while an ad-free period is running.
        if (adBanner != null) {
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adBanner);
            adBanner.loadAd();
        }
        awardView = findViewById(R.id.ivAward);
        // The award icon animates and opens the lucky roller only when ads are on and promotion is
        // not hidden. Otherwise it is removed from the layout.
        if (!RingtoneMakerApp.isAdFree() && !RingtoneMakerApp.isPromotionHidden()) {
            awardView = findViewById(R.id.ivAward);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.award);
            awardView.startAnimation(animation);
            awardView.setOnClickListener(this);
        } else {
            awardView.setVisibility(View.GONE);
        }

        // When permission must still be asked, the list is built later by dispatchPermissionResult
        // once the user grants it.
        if (requestStoragePermission()) {
            setupListView();
        }
    }

    private void setupListView() {
        try {
            // Maps five columns to five row views. _ID appears twice only so that the icon and the
            // options button pass through the ViewBinder below, which binds both of them itself.
            cursorAdapter = new SimpleCursorAdapter(
                    this,
                    R.layout.media_select_row,
                    null,
                    // Map from database columns...
                    new String[] {
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media._ID
                    },
                    // To widget ids...
                    new int[] {
                            R.id.row_artist,
                            R.id.row_album,
                            R.id.row_title,
                            R.id.row_icon,
                            R.id.row_options_button
                    },
                    0);

            listView = (ListView) findViewById(R.id.list);
            listView.setAdapter(cursorAdapter);
            // Lets focusable children such as the options button take clicks inside a row.
            listView.setItemsCanFocus(true);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    final ImageView rowIcon = (ImageView) view.findViewById(R.id.row_icon);
                    // Reads the adapter's cursor at its current position, not at the clicked
                    // position. The file is taken from that row's DATA column.
                    Cursor cursor = cursorAdapter.getCursor();
                    String filename = cursor.getString(
                            cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    selectedFile = new File(filename);
                    // A tap on the row that is already playing stops it instead of restarting it.
                    // The player is released and the row icons are redrawn.
                    if (playingPosition == position) {
                        // Stop is refused while the player is still preparing; release ends any
                        // state.
                        if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        playingPosition = -1;
                        cursorAdapter.notifyDataSetChanged();
                        return;
                    }

                    // Any previous player is stopped and released before a new one is made, so
                    // only one plays at a time. One thread takes the taps in turn, so two quick
                    // taps can't both replace the player.
                    playExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                            mediaPlayer = new MediaPlayer();
                            // Set before preparing, so a redraw during preparation already marks
                            // this row as playing.
                            playingPosition = position;
                            try {
                                FileInputStream inputStream = new FileInputStream(selectedFile);
                                try {
                                    // The player keeps its own copy of the descriptor, so the
                                    // stream can be closed right after this call.
                                    mediaPlayer.setDataSource(inputStream.getFD());
                                } finally {
                                    inputStream.close();
                                }
                                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();
                                        // View updates and the completion listener are attached on
                                        // the UI thread, after playback has started.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateRowPlayState(rowIcon, true);
                                                watchPlaybackCompletion();
                                            }
                                        });
                                    }
                                });
                                // Set first: the prepared event may come before a later call.
                                mediaPlayer.prepareAsync();
                            } catch (IOException e) {
                                // Open or read failures do not reach the UI directly. A
                                // WHAT_PLAY_ERROR message makes the handler show a toast on the
                                // main thread.
                                Message message = Message.obtain();
                                message.what = WHAT_PLAY_ERROR;
                                handler.sendMessage(message);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            // Both cursors are cleared before the loaders start, so onCursorLoaded waits until it
            // holds results from both stores.
            internalCursor = null;
            externalCursor = null;
            // Loader 1 queries the external store and loader 0 the internal store, as defined in
            // onCreateLoader. No filter is passed on the first load.
            getLoaderManager().initLoader(1, null, this);
            getLoaderManager().initLoader(0, null, this);

        } catch (Exception e) {
            Logger.error("loadData", e);
        }
        // A long press opens the row menu for the cursor's current row, like the options button.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showContextMenu(cursorAdapter.getCursor());
                return true;
            }
        });
        // Returning true marks the view as bound here. Returning false lets the adapter set the
        // text of the artist, album and title views itself.
        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.row_options_button) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openContextMenu(v);
                        }
                    });
                } else {
                    if (view.getId() == R.id.row_icon) {
                        bindRowIcon((ImageView) view, cursor);
                    } else {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Builds the row menu with the cursor row's title as its heading. The eight items are set in
     * the same order as the tv_item1 to tv_item8 cases in onClick, which receives their taps
     * through this activity as listener.
     */
    private void showContextMenu(Cursor cursor) {
        String title = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

        ContextMenuDialog.ContextMenuBuilder builder = new ContextMenuDialog.ContextMenuBuilder(this, R.style.context_menu_dialog);
        builder.setTitle(title);
        builder.setItem1(R.string.edit_intent);
        builder.setItem2(R.string.delete);
        builder.setItem3(R.string.context_menu_default_ringtone);
        builder.setItem4(R.string.context_menu_default_notification);
        builder.setItem5(R.string.context_menu_alarm);
        builder.setItem6(R.string.choose_contact_ringtone_button);
        builder.setItem7(R.string.context_menu_share);
        builder.setItem8(R.string.context_menu_details);
        builder.setListener(this);
        contextDialog = builder.build();
        contextDialog.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().trackScreen("音频列表主界面");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An ad-free period is stored as an expiry time in milliseconds, with -1 meaning none was
        // ever set. For example, with an expiry at T the banner stays hidden while the current
        // time is before T and shows again from T onward.
        SharedPreferences prefs = getSharedPreferences(SettingKeys.voiceChangerDefault, MODE_PRIVATE);
        long expireTime = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (adBanner != null && (expireTime == -1 || System.currentTimeMillis() >= expireTime)) {
            adContainer.setVisibility(View.VISIBLE);
        } else if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
        if (adBanner != null) adBanner.resume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * destroyed is set before anything else so that pending handler messages are dropped. Shutting
     * down the executor lets a running playback task finish but accepts no new ones.
     */
    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
        playExecutor.shutdown();
        if (adBanner != null)
            adBanner.destroy();
    }

    /**
     * The shared counter shows an interstitial each time it has reached 2 and then resets it to 1.
     * From then on every second counted action shows an ad: 1 goes to 2, then 2 shows the ad and
     * goes back to 1.
     */
    private void countAdTrigger() {
        if(RingtoneMakerApp.actionCounter == 2 ) {
            RingtoneMakerApp.actionCounter = 1;
            ActivityAdHelper.getInstance().showInterstitial(MainActivity.this);
        } else {
            RingtoneMakerApp.actionCounter++;
        }
    }

    @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event, not auto-repeats, opens the exit popup. The popup
        // replaces the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
   }

    /**
     * Handles taps from the exit popup buttons, the award icon and the row menu items. Menu items
     * act on the adapter cursor's current row.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_gotorate:
                exitPopup.dismiss();
                MarketUtils.rateApp(this);
                Analytics.getInstance().trackEvent("点击", "去评论-退出", "");
                break;
            case R.id.btn_sureexit:
                exitPopup.dismiss();
                finish();
                break;
            case R.id.ivAward:
                Intent intent = new Intent(MainActivity.this, LuckyRollerAct.class);
                startActivity(intent);
                break;
            case R.id.tv_item1:
                contextDialog.dismiss();
                openEditor();
                break;
            case R.id.tv_item2:
                contextDialog.dismiss();
                Analytics.getInstance().trackEvent("点击", "铃声-删除", "");
                confirmDelete();
                break;
            case R.id.tv_item3:
                // Without permission to write system settings, the system settings screen opens
                // and the menu stays open. The user must then pick the item again.
                if (!checkWriteSettings()) return;
                contextDialog.dismiss();
                setDefaultRingtone();
                Analytics.getInstance().trackEvent("点击", "设置-铃声", "");
                countAdTrigger();
                break;
            case R.id.tv_item4:
                if (!checkWriteSettings()) return;
                contextDialog.dismiss();
                Analytics.getInstance().trackEvent("点击", "设置-通知", "");
                setDefaultNotification();
                countAdTrigger();
                break;
            case R.id.tv_item5:
                if (!checkWriteSettings()) return;
                contextDialog.dismiss();
                Analytics.getInstance().trackEvent("点击", "设置-闹铃", "");
                setDefaultAlarm();
                countAdTrigger();
                break;
            case R.id.tv_item6:
                contextDialog.dismiss();
                chooseContact();
                break;
            case R.id.tv_item7:
                contextDialog.dismiss();
                Analytics.getInstance().trackEvent("点击", "铃声-分享", "");
                shareRingtone();
                break;
            case R.id.tv_item8:
                contextDialog.dismiss();
                showDetails();
                break;
            default:
                break;
        }
    }

    /**
     * Called with true it swaps in the animated bars drawable and starts it. In either case it
     * asks the adapter to redraw so every row's icon is rebound through bindRowIcon.
     */
    private void updateRowPlayState(ImageView playIcon, boolean playing) {
        if (playing) {
            playIcon.setImageResource(R.drawable.music_bar);
            AnimationDrawable animation = (AnimationDrawable) playIcon.getDrawable();
            animation.start();
        }
        cursorAdapter.notifyDataSetChanged();
    }

    /**
     * After a track ends, only the playing mark is cleared and the rows redrawn. The finished
     * player is kept until the next tap or onPause releases it.
     */
    public void watchPlaybackCompletion() {
        if (null != mediaPlayer) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playingPosition = -1;
                    cursorAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The row matching playingPosition gets the animated icon and a pressed background. Other rows
     * get an icon chosen in priority order ringtone, alarm, notification, then music, so a file
     * flagged as both ringtone and alarm shows the ringtone icon.
     */
    private void bindRowIcon(ImageView v, Cursor c) {
        if (playingPosition == c.getPosition()) {
            updateRowPlayState(v, true);
            ((View) v.getParent()).setBackgroundColor(getResources().getColor(R.color.btn_default_pressed));
            return;
        }

        if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            v.setImageResource(R.drawable.type_ringtone);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
            v.setImageResource(R.drawable.type_alarm);
        } else if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            v.setImageResource(R.drawable.type_notification);
        } else {
            v.setImageResource(R.drawable.type_music);
        }
        ((View) v.getParent()).setBackgroundResource(R.drawable.type_bkgnd_music_selector);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        // Request code 2 is the contact chooser started by chooseContact. A successful assignment
        // counts toward the interstitial. Other results, such as request 6 from the settings
        // screen, go to the base class.
        if (resultCode == RESULT_OK && requestCode == 2) {
            Analytics.getInstance().trackEvent("点击", "设置-铃声-分配到联系人", "");
            countAdTrigger();
            return;
        }
        super.onActivityResult(requestCode, resultCode, dataIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.select_options, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search_filter);
        // Each text change or submit restarts both loaders, so the list filters as the user types.
        searchView = (SearchView) searchItem.getActionView();
        searchView.setIconifiedByDefault(true);
        searchView.setIconified(true);
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    reloadCursors();
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    reloadCursors();
                    return true;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On losing focus the search collapses and its query is cleared. Clearing the
                    // query fires onQueryTextChange, which reloads the list with no filter.
                    if (!hasFocus) {
                        searchItem.collapseActionView();
                        searchView.setQuery("", false);
                    }
                }
            });
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case R.id.action_more:
                Intent intent = new Intent();
                intent.setClass(this, GetMoreActivity.class);
                startActivity(intent);
                break;
            case R.id.action_record:
                openRecorder();
                break;
            default:
               handle = false;
                break;
        }
        return handle;
    }

    private void showExitDialog() {
        View contentView = View.inflate(this, R.layout.pop_exit, null);
        Button btn_gotorate = (Button) contentView.findViewById(R.id.btn_gotorate);
        Button btn_sureexit = (Button) contentView.findViewById(R.id.btn_sureexit);
        SharedPreferences prefs = getSharedPreferences(SettingKeys.voiceChangerDefault, MODE_PRIVATE);
        boolean isCommented = prefs.getBoolean(SettingKeys.keyIsCommented, false);
        // Once the user has rated the app, or when promotion is hidden, the rate button and its
        // note are removed. A native exit ad then fills the space, but only if the ad manager
        // returned a view.
        if (isCommented || RingtoneMakerApp.isPromotionHidden()) {
            btn_gotorate.setVisibility(View.GONE);
            contentView.findViewById(R.id.pnl_rateNotification).setVisibility(View.GONE);
            LinearLayout rootAd = (LinearLayout) contentView.findViewById(R.id.rootAd);
            NativeAdManager nativeAdManager = NativeAdManager.getInstance();
            View exitAdView = nativeAdManager.loadNativeView(NativeAdManager.TYPE_EXIT, new NativeAd.NativeAdListener() {
            });
            if (exitAdView != null) {
                rootAd.setVisibility(View.VISIBLE);
                rootAd.removeAllViews();
                rootAd.addView(exitAdView);
            }
        }
        btn_gotorate.setOnClickListener(this);
        btn_sureexit.setOnClickListener(this);
        // A tap anywhere on the popup content outside the buttons closes it without exiting.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPopup.dismiss();
            }
        });
        if (exitPopup == null) {
            exitPopup = new PopupWindow(this);
            exitPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            exitPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            exitPopup.setBackgroundDrawable(new BitmapDrawable());
            //设置动画
            exitPopup.setAnimationStyle(R.style.popwindow_bottom_menu);
            exitPopup.setFocusable(true); // 设置PopupWindow可获得焦点
            exitPopup.setOutsideTouchable(true); // 设置PopupWindow可触摸补充
        }
        exitPopup.setContentView(contentView);
        // The ad container only serves as the anchor that gives access to the activity's window.
        // The popup covers the whole screen from the top.
        exitPopup.showAtLocation(adContainer, Gravity.TOP, 0, 0);
        exitPopup.update();
    }

    /**
     * The details screen receives a five-entry string array: title, artist, album, formatted size
     * and file path.
     */
    private void showDetails() {
        loadAudioDetails();
        Intent intent = new Intent();
        intent.putExtra("DETAILS", audioDetails);
        intent.setClass(this, AudioDetailsActivity.class);
        startActivity(intent);
    }

    /**
     * Refilled by each loadAudioDetails call and then passed in the intent, so it always holds the
     * last row whose details were shown.
     */
    String[] audioDetails= new String[5];
    protected void loadAudioDetails() {
        Cursor cursor = cursorAdapter.getCursor();
        audioDetails[0] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        audioDetails[1] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        audioDetails[2] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
        audioDetails[4] = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        // The size comes from the file on disk rather than from the media store, so a missing file
        // reports a length of zero.
        long audioSize = new File(audioDetails[4]).length();
        audioDetails[3] = Formatter.formatFileSize(this, audioSize);
    }

    /**
     * Shares the media store URI of the current row, built from the URI column and _ID the same
     * way as getSelectedUri, with the title as subject and chooser heading.
     */
    private void shareRingtone() {
        Cursor cursor = cursorAdapter.getCursor();
        String filename = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        String mimeType = "audio/*";

        String title = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

        // Create the share intent
        int column = findUriColumn(cursor);
        String contentUriStr = cursor.getString(column);
        String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        String fullUriStr = contentUriStr + "/" + id;
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(fullUriStr));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(shareIntent, title));
    }

    /**
     * The three default setters differ only in ringtone type and message. Each uses the content
     * URI of the current row and shows a confirmation toast.
     */
    private void setDefaultRingtone() {
        RingtoneManager.setActualDefaultRingtoneUri(
                this, RingtoneManager.TYPE_RINGTONE, getSelectedUri());
        Toast.makeText(
                this,
                R.string.default_ringtone_success_message,
                Toast.LENGTH_SHORT)
                .show();
    }

    private void setDefaultNotification() {
        RingtoneManager.setActualDefaultRingtoneUri(
                this, RingtoneManager.TYPE_NOTIFICATION, getSelectedUri());
        Toast.makeText(
                this,
                R.string.default_notification_success_message,
                Toast.LENGTH_SHORT)
                .show();
    }

    private void setDefaultAlarm() {
        RingtoneManager.setActualDefaultRingtoneUri(
                this, RingtoneManager.TYPE_ALARM, getSelectedUri());
        Toast.makeText(
                this,
                R.string.default_alarm_success_message,
                Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Looks for the constant URI column that both projections add. Each store URI is tried first
     * without quotes and then with them, since the name reported for the quoted literal may keep
     * the quotes. Returns the first match, or -1.
     */
    private int findUriColumn(Cursor c) {
        List<String> columnNames = Arrays.asList(
                new String[]{
                        MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString(),
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()
                });
        for (String name : columnNames) {
            int column = c.getColumnIndex(name);
            if (column >= 0) {
                return column;
            }
            int quotedColumn = c.getColumnIndex("\"" + name + "\"");
            if (quotedColumn >= 0) {
                return quotedColumn;
            }
        }
        return -1;
    }

    private Uri getSelectedUri() {
        Cursor cursor = cursorAdapter.getCursor();
        int column = findUriColumn(cursor);
        if (column == -1) {
            return null;
        }
        String contentUriStr = cursor.getString(column);
        String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        String fullUriStr = contentUriStr + "/" + id;
        return Uri.parse(fullUriStr);
    }

    private void confirmDelete() {
        Cursor cursor = cursorAdapter.getCursor();
        CharSequence dialogBody;
        String artist = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
        // Files whose artist equals the app name get the message for files this app made. Others
        // get a message naming the storage path.
        if (artist.equals(getResources().getText(R.string.app_name))) {
            dialogBody = getResources().getText(R.string.confirm_delete_ringdroid);
        } else {
            dialogBody = getString(R.string.confirm_delete_non_ringtonemaker, storagePath);
        }
        CharSequence title;
        // The dialog title is the delete string whichever type flag the row has.
        if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
            title = getResources().getText(R.string.delete);
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
            title = getResources().getText(R.string.delete);
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
            title = getResources().getText(R.string.delete);
        } else if (cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
            title = getResources().getText(R.string.delete);
        } else {
            title = getResources().getText(R.string.delete);
        }

        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(dialogBody);
        // Only a confirmed delete counts toward the interstitial. Cancel simply closes the dialog.
        dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedFile();
                countAdTrigger();
            }
        });
        dialog.setNegativeButton(R.string.cancel, null);
        dialog.show();
    }

    private void deleteSelectedFile() {
        Cursor cursor = cursorAdapter.getCursor();
        String filename = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        // The URI column is checked before the file is deleted, so a file is never removed when
        // its media store row cannot be addressed.
        int column = findUriColumn(cursor);
        if (column == -1) {
            showErrorDialog(getResources().getText(R.string.delete_failed));
            return;
        }
        // The file is deleted first and the media store row only afterwards. If the file delete
        // fails, the row is kept and the error dialog appears.
        boolean result = new File(filename).delete();
        if (!result) {
            showErrorDialog(getResources().getText(R.string.delete_failed));
            return;
        }
        String contentUriStr = cursor.getString(column);
        String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        String fullUriStr = contentUriStr + "/" + id;
        getContentResolver().delete(Uri.parse(fullUriStr), null, null);
    }

    /**
     * The dialog cannot be cancelled, and its OK button finishes the activity, so every error
     * shown this way ends the screen.
     */
    private void showErrorDialog(CharSequence message) {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getText(R.string.alert_title_failure))
                .setMessage(message)
                .setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                .setCancelable(false)
                .show();
    }

    private void openRecorder() {
        try {
            // Starts the editor with the "record" URI. Until the "KEY_IS_TIP_EDIT" preference is
            // true, the edit help screen opens first, with EXTRA_ISHELP set to false.
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("record"));
            SharedPreferences prefs = getSharedPreferences(SettingKeys.voiceChangerDefault, MODE_PRIVATE);
            intent.putExtra("was_get_content_intent", wasGetContent);
            if (prefs.getBoolean("KEY_IS_TIP_EDIT", false)) {
                intent.setClass(this, AudioEditActivity.class);
            } else {
                intent.putExtra("EXTRA_ISHELP", false);
                intent.setClass(this, EditHelpActivity.class);
            }
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("onRecord", e);
        }
    }

    /**
     * Request code 2 is matched in onActivityResult to count the assignment. Failures are logged,
     * and the method returns true in every case.
     */
    private boolean chooseContact() {
        try {
            Cursor cursor = cursorAdapter.getCursor();
            String title = cursor.getString(
                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));

            Intent intent = new Intent(Intent.ACTION_EDIT, getSelectedUri());
            intent.putExtra("title", title);
            intent.setClass(this, ContactActivity.class);
            startActivityForResult(intent, 2);
        } catch (Exception e) {
            Logger.error("chooseContactForRingtone", e);
        }
        return true;
    }

    /**
     * Opens the editor on the row's file as a file URI. Like openRecorder, it shows the help
     * screen first while "KEY_IS_TIP_EDIT" is unset.
     */
    private void openEditor() {
        Cursor cursor = cursorAdapter.getCursor();
        String filename = cursor.getString(
                cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(new File(filename)));
            intent.putExtra("was_get_content_intent", wasGetContent);
            SharedPreferences prefs = getSharedPreferences(SettingKeys.voiceChangerDefault, MODE_PRIVATE);
            if (prefs.getBoolean("KEY_IS_TIP_EDIT", false)) {
                intent.setClass(this, AudioEditActivity.class);
            } else {
                intent.putExtra("EXTRA_ISHELP", false);
                intent.setClass(this, EditHelpActivity.class);
            }
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("startRingdroidEditor", e);
        }
    }

    /**
     * Re-loads cursors with the current name filter.
     */
    private void reloadCursors() {
        // Both cursors are cleared so the adapter keeps its current list until both restarted
        // loaders have returned. restartLoader discards the old results so the new filter takes
        // effect.
        internalCursor = null;
        externalCursor = null;
        Bundle cursorBundle = new Bundle();
        cursorBundle.putString("filter", searchView.getQuery().toString());
        getLoaderManager().restartLoader(1, cursorBundle, this);
        getLoaderManager().restartLoader(0, cursorBundle, this);
    }

    /**
     * Id 0 queries the internal store and id 1 the external store. Any other id yields no loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String selection;
        ArrayList<String> selectionArgs;
        Uri baseUri;
        String[] projection;
        switch (id) {
            case 0:
                baseUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                projection = internalProjection;
                break;
            case 1:
                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                projection = externalProjection;
                break;
            default:
                return null;
        }
        selection = "";
        selectionArgs = new ArrayList<String>();
        // The placeholders in the selection and the entries in selectionArgs must stay in the same
        // order. The extension or all-files arguments come first, and the filter arguments are
        // appended after them.
        if (showAllFiles) {
            selection = selection + "(_DATA LIKE ?)";
            selectionArgs.add("%");
        } else {
            selection = audioFilesSelection(selectionArgs);
        }
        String filter = null;
        if (args != null) {
            filter = args.getString("filter");
        }
        // A filter such as "rock" becomes "%rock%" and is matched against title, artist and album.
        // It is added three times, once for each placeholder, and combined with AND around the
        // earlier condition.
        if (filter != null && filter.length() > 0) {
            filter = "%" + filter + "%";
            selection = "(" + selection + " AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))";
            selectionArgs.add(filter);
            selectionArgs.add(filter);
            selectionArgs.add(filter);
        }
        String[] selectionArgsArray = selectionArgs.toArray(new String[selectionArgs.size()]);
        // Newest entries come first, sorted by descending _id within each store.
        return new CursorLoader(this, baseUri, projection, selection, selectionArgsArray,
                "_id DESC");
    }

    /**
     * The audio files that are listed: the codec's extensions, no temporary sound files. Their
     * args are appended to selectionArgs.
     */
    static String audioFilesSelection(List<String> selectionArgs) {
        String selection = "";
        String[] audioExtensions = Selection.getAudioExtensions();
        selection = selection + "(";
        for (String extension : audioExtensions) {
            selectionArgs.add("%." + extension);
            if (selection.length() > 1) {
                selection = selection + " OR ";
            }
            selection = selection + "(_DATA LIKE ?)";
        }
        selection = selection + ")";
        selection = "(" + selection + ") AND (_DATA NOT LIKE ?)";
        selectionArgs.add("%espeak-data/scratch%"); // Never show temporary sound files.
        return selection;
    }

    /**
     * Called when media list is loaded.
     * @param loader CursorLoader.
     * @param cursor Cursor with media info.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // Stores each result by loader id. Results from any other loader are ignored.
        switch (loader.getId()) {
            case 0:
                internalCursor = cursor;
                break;
            case 1:
                externalCursor = cursor;
                break;
            default:
                return;
        }
        // Only when both stores have delivered does the adapter get a merged cursor, with external
        // rows listed before internal ones. Positions, and so playingPosition, follow that order.
        if (internalCursor != null && externalCursor != null) {
            MergeCursor mergeCursor = new MergeCursor(new Cursor[]{externalCursor, internalCursor});
            cursorAdapter.swapCursor(mergeCursor);
        }
    }

    /**
     * Called when media list is reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        cursorAdapter.swapCursor(null);
    }

    @Override
    protected void onPause() {
        // Leaving the screen stops and releases any preview. It also clears the playing mark so
        // the row icon returns to its type.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playingPosition = -1;
            cursorAdapter.notifyDataSetChanged();
        }
        if (adBanner != null) {
            adBanner.pause();
        }
        super.onPause();
    }

    /**
     * From API 23, changing default sounds needs the user-granted write settings permission.
     * Without it, the system screen for this app opens under request code 6 and false is returned
     * so the caller stops.
     */
    private boolean checkWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean permission = Settings.System.canWrite(this);
            if (!permission) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 6);
                return false;
            }
        }
        return true;
    }

    /**
     * From API 23, asks for storage write permission with request code 11 and returns false. The
     * answer arrives in dispatchPermissionResult.
     */
    private boolean requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class may consume the result first. Only unclaimed codes are handled here.
        if (super.dispatchPermissionResult(requestCode, permissions, grantResults)) {
            return true;
        }
        switch (requestCode) {
            case 11:
                // Only the first permission in the result is checked. A grant builds the list and
                // starts the loaders, and a denial closes the activity.
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupListView();
                } else {
                    finish();
                }
                return true;
        }
        return false;
    }
}
