/*
 * Drives MainActivity under Robolectric against a media store that TestHost fills, and checks the
 * audio list, its search, the row menu actions and the screens the menus open. setUp stores three
 * files in the external audio table: a .ogg, Bell and Chime. Most tests then call start, which
 * builds the activity and waits for rows. Rows are read through the ListView's attached children,
 * so a position means a row's place in the shown order. Row actions go through menuItem, which
 * opens a row's options dialog and clicks one entry; any follow-up dialog is taken as the latest
 * dialog shown.
 */
package com.lordavia.ringtonemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.lordavia.ringtonemaker.activity.AudioDetailsActivity;
import com.lordavia.ringtonemaker.activity.AudioEditActivity;
import com.lordavia.ringtonemaker.activity.EditHelpActivity;
import com.lordavia.ringtonemaker.activity.GetMoreActivity;
import com.lordavia.ringtonemaker.activity.MainActivity;
import com.lordavia.ringtonemaker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    /**
     * Tests check whether Bell's file still exists after a delete, and read its length for the
     * size shown in details.
     */
    private File bell;
    /**
     * Chime's folder also receives the stuck.wav entry in the delete test.
     */
    private File chime;
    /**
     * The media store URI of Chime, which the ringtone setting and the share intent are both
     * expected to carry.
     */
    private Uri chimeUri;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        // Insertion order sets the row order. Chime is added last and is expected first under
        // newest-first sorting, then Bell. notes.ogg holds WAV bytes, but its extension matches
        // neither loader pattern, so it never shows. Bell is 800 samples at 8000 Hz (0.1 s) and
        // Chime is 1600 samples (0.2 s).
        bell = TestHost.wav("bell.wav", 8000, 800);
        TestHost.addAudio(TestHost.wav("notes.ogg", 8000, 800), "Notes", "Someone");
        chime = TestHost.wav("chime.wav", 8000, 1600);
        TestHost.addAudio(bell, "Bell", "Someone");
        chimeUri = TestHost.addAudio(chime, "Chime", "Ringtone Maker Pro");
    }

    private void start() throws Exception {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        list = (ListView) main.findViewById(R.id.list);
        // The rows come from a loader, so this polls for up to about four seconds until the first
        // row is attached.
        TestHost.waitFor(() -> list.getChildCount() > 0);
    }

    /**
     * Reads only rows the ListView has attached, which covers the few rows these tests create.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Opens a row's context menu with its options button and clicks an item of it. */
    private void menuItem(int position, int itemId) {
        list.getChildAt(position).findViewById(R.id.row_options_button).performClick();
        // The options menu is expected to be a Dialog, so its entry is found by id in the latest
        // one shown. idle() then runs whatever the click posted.
        ShadowDialog.getLatestDialog().findViewById(itemId).performClick();
        TestHost.idle();
    }

    @Test
    public void listsAudioOfBothStoresExternalFirstNewestFirst() throws Exception {
        // This is an internal-store ringtone. It is expected after both external rows, with the
        // ringtone type icon because IS_RINGTONE is 1.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Audio.Media.DATA, "/system/media/audio/ringtones/Ring.wav");
        values.put(MediaStore.Audio.Media.TITLE, "Ring");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        TestHost.app().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        start();
        // Notes is absent because its .ogg name matches neither extension pattern.
        assertEquals(List.of("Chime", "Bell", "Ring"), titles());
        assertEquals("Someone", ((TextView) list.getChildAt(1).findViewById(R.id.row_artist)).getText().toString());
        ImageView ringIcon = (ImageView) list.getChildAt(2).findViewById(R.id.row_icon);
        assertEquals(R.drawable.type_ringtone, shadowOf(ringIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void searchFiltersByTitleArtistOrAlbum() throws Exception {
        start();
        // A PopupMenu supplies an empty Menu for the activity to fill, which gives the test access
        // to the search item's SearchView.
        Menu menu = new PopupMenu(main, list).getMenu();
        main.onCreateOptionsMenu(menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search_filter).getActionView();
        // Each query is expected to restart the loader, so waitFor polls until the rows change.
        search.setQuery("Chime", false);
        TestHost.waitFor(() -> list.getChildCount() == 1);
        assertEquals(List.of("Chime"), titles());
        // This matches no title or artist, only Bell's album "Album of Bell", which
        // TestHost.addAudio builds from the title.
        search.setQuery("Album of Bell", false);
        TestHost.waitFor(() -> titles().equals(List.of("Bell")));
        assertEquals(List.of("Bell"), titles());
    }

    @Test
    public void loaderSelectionFiltersExtensionsAndSearchText() throws Exception {
        start();
        // Id 0 without arguments is expected to query the internal store with only the extension
        // and path rules.
        android.content.CursorLoader plain = (android.content.CursorLoader) main.onCreateLoader(0, null);
        assertEquals("(((_DATA LIKE ?) OR (_DATA LIKE ?))) AND (_DATA NOT LIKE ?)", plain.getSelection());
        // The two extension patterns line up, in order, with the mp3 and wav returned by
        // Selection.getAudioExtensions.
        assertEquals(List.of("%.mp3", "%.wav", "%espeak-data/scratch%"), List.of(plain.getSelectionArgs()));
        assertEquals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, plain.getUri());
        Bundle args = new Bundle();
        args.putString("filter", "bell");
        // Id 1 with a filter is expected to query the external store. It appends the same %text%
        // pattern three times, once each for title, artist and album.
        android.content.CursorLoader filtered = (android.content.CursorLoader) main.onCreateLoader(1, args);
        assertTrue(filtered.getSelection().endsWith(" AND ((TITLE LIKE ?) OR (ARTIST LIKE ?) OR (ALBUM LIKE ?)))"));
        assertEquals(List.of("%.mp3", "%.wav", "%espeak-data/scratch%", "%bell%", "%bell%", "%bell%"),
                List.of(filtered.getSelectionArgs()));
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, filtered.getUri());
    }

    @Test
    public void tapPlaysRowAndSecondTapStops() throws Exception {
        start();
        // Position 1 is Bell. An AnimationDrawable icon marks the row that is playing.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        ImageView icon = (ImageView) list.getChildAt(1).findViewById(R.id.row_icon);
        TestHost.waitFor(() -> icon.getDrawable() instanceof AnimationDrawable);
        assertTrue(icon.getDrawable() instanceof AnimationDrawable);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        TestHost.idle();
        // The row view is looked up again because the list may rebind its children after playback
        // stops.
        assertFalse(((ImageView) list.getChildAt(1).findViewById(R.id.row_icon)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void tapOrPauseWhilePreparingReleasesThePlayer() throws Exception {
        // Collects each new player's shadow. ASSERT makes any call that the player's current state
        // forbids fail the test.
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(shadow);
        });
        // A 1000 ms preparation delay keeps each player in PREPARING, because idle() runs only
        // tasks already due and nothing here moves the looper clock on.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 1000));
        start();
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        TestHost.waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.PREPARING);
        // A second tap on the row that is preparing must release the player (END) rather than wait
        // for it.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // A third tap creates a fresh player. Pausing the activity while that player prepares must
        // release it as well.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        TestHost.waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.PREPARING);
        controller.pause().resume();
        assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState());
    }

    @Test
    public void deleteAfterConfirmationRemovesFileAndRow() throws Exception {
        start();
        // In the row menu, tv_item2 is delete. For Bell, the confirmation is expected to use the
        // confirm_delete_non_ringtonemaker text filled with the storage path.
        menuItem(1, R.id.tv_item2);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.confirm_delete_non_ringtonemaker, Environment.getExternalStorageDirectory().getAbsolutePath()),
                ((TextView) confirm.findViewById(R.id.tv_message)).getText().toString());
        // Cancelling must leave the file on disk.
        confirm.findViewById(R.id.btn_negative).performClick();
        assertTrue(bell.exists());
        menuItem(1, R.id.tv_item2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertFalse(bell.exists());
        // After the delete only Chime remains, since Notes is always filtered out.
        TestHost.waitFor(() -> list.getChildCount() == 1);
        assertEquals(List.of("Chime"), titles());
        // stuck.wav is made a directory that holds a file, so deleting it as a file fails. As the
        // newest entry it becomes row 0.
        File stuck = new File(chime.getParentFile(), "stuck.wav");
        new File(stuck, "part").mkdirs();
        TestHost.addAudio(stuck, "Stuck", "Someone");
        TestHost.waitFor(() -> list.getChildCount() == 2);
        menuItem(0, R.id.tv_item2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        // A failed delete is expected to show delete_failed and to leave the media store entry in
        // place.
        assertEquals(main.getString(R.string.delete_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, main.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "title = ?", new String[]{"Stuck"}, null).getCount());
    }

    @Test
    public void setAsRingtoneNeedsWriteSettings() throws Exception {
        start();
        AppOpsManager ops = main.getSystemService(AppOpsManager.class);
        // With the WRITE_SETTINGS app op errored, Set as ringtone (tv_item3) on Chime is expected
        // to open the settings screen instead of writing the ringtone.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ERRORED);
        menuItem(0, R.id.tv_item3);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertNull(Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE));
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The row menu dialog is still the latest one, so its entry is clicked again once the op
        // is allowed.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_item3).performClick();
        assertEquals(chimeUri.toString(), Settings.System.getString(main.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void shareSendsContentUriOfExternalAndInternalRows() throws Exception {
        // This internal row is inserted before start. Since external rows come first, it sits at
        // position 2.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.Audio.Media.DATA, "/system/media/audio/Ring.wav");
        values.put(MediaStore.Audio.Media.TITLE, "Ring");
        Uri ringUri = TestHost.app().getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        start();
        menuItem(0, R.id.tv_item7);
        // The started activity is a chooser, which wraps the share intent in EXTRA_INTENT. That
        // intent's EXTRA_STREAM must be the row's own content URI, whichever store the row came
        // from.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(chimeUri, share.getParcelableExtra(Intent.EXTRA_STREAM));
        menuItem(2, R.id.tv_item7);
        share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(ringUri, share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void detailsShowSixValues() throws Exception {
        start();
        // tv_item8 opens details for Bell. The captured intent is then used to build a real
        // AudioDetailsActivity.
        menuItem(1, R.id.tv_item8);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioDetailsActivity.class.getName(), intent.getComponent().getClassName());
        AudioDetailsActivity details = Robolectric.buildActivity(AudioDetailsActivity.class, intent).setup().get();
        // "2.0s" matches the 2000 ms that TestHost.setUp makes every ShadowMediaPlayer report, not
        // the file itself, which is 800 samples at 8000 Hz (0.1 s). The size is 44 header bytes
        // plus 1600 sample bytes, 1644, formatted for the locale.
        String[] expected = {"Title : Bell", "Artist : Someone", "Album : Album of Bell",
                "Size : " + android.text.format.Formatter.formatFileSize(details, bell.length()),
                "Path : " + bell.getAbsolutePath(), "Duration : 2.0s"};
        int[] ids = {R.id.tv_title, R.id.et_artist, R.id.et_album, R.id.tv_size, R.id.tv_path, R.id.tv_time};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) details.findViewById(ids[i])).getText().toString());
        }
    }

    @Test
    public void recordOpensHelpUntilSeenAndMoreOpensMoreScreen() throws Exception {
        start();
        // Until KEY_IS_TIP_EDIT is true, Record is expected to open the help screen first, with
        // data "record".
        shadowOf(main).clickMenuItem(R.id.action_record);
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(EditHelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("record", help.getData().toString());
        // commit() writes synchronously, so the flag is in place before the next click.
        main.getSharedPreferences(SettingKeys.voiceChangerDefault, 0).edit().putBoolean("KEY_IS_TIP_EDIT", true).commit();
        shadowOf(main).clickMenuItem(R.id.action_record);
        assertEquals(AudioEditActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_more);
        assertEquals(GetMoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOpensExitPopupWhoseRatePartGivesWayOnceRated() throws Exception {
        start();
        // Back on the main screen is expected to show an exit PopupWindow instead of finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        PopupWindow popup = shadowOf(TestHost.app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The rate button is expected to start an ACTION_VIEW intent. After that, the next popup
        // should hide both the rate button and the rate notice.
        popup.getContentView().findViewById(R.id.btn_gotorate).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        View content = shadowOf(TestHost.app()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, content.findViewById(R.id.btn_gotorate).getVisibility());
        assertEquals(View.GONE, content.findViewById(R.id.pnl_rateNotification).getVisibility());
        // The exit button is expected to finish the activity.
        content.findViewById(R.id.btn_sureexit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void storageProblemsShowErrorAndBuildNoList() {
        // A read-only or removed card must leave the list view out and show an alert that names
        // the storage path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        MainActivity readOnly = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(readOnly.findViewById(R.id.list));
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(readOnly.getString(R.string.sdcard_readonly, path),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity removed = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(removed.findViewById(R.id.list));
        assertEquals(removed.getString(R.string.no_sdcard, path), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void deniedStoragePermissionClosesScreen() {
        // With write access denied, creation is expected to request it under code 11, and a denied
        // answer must finish the screen.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity denied = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(11, shadowOf(denied).getLastRequestedPermission().requestCode);
        denied.onRequestPermissionsResult(11, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());
    }
}
