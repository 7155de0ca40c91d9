/*
 * Drives the audio editor through its screens under Robolectric and checks the sound, the drawing
 * and the saved file from outside the editor. The test WAV files come from TestHost and the
 * expected samples from AudioCodec. Playback is captured from ShadowAudioTrack into played,
 * drawing is read back from ShadowCanvas, and the views are driven by synthetic touches. The
 * helpers build on each other: open builds the editor, ready waits for its Play label, touch taps
 * or drags, play taps the control and collects the played bytes, and save picks the menu item and
 * finds the saved media row. ShadowCanvas's drawing history needs the legacy graphics mode.
 */
package com.lordavia.ringtonemaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lordavia.audio.codec.AudioCodec;
import com.lordavia.ringtonemaker.activity.AudioEditActivity;
import com.lordavia.ringtonemaker.activity.AudioSelectActivity;
import com.lordavia.ringtonemaker.activity.EditHelpActivity;
import com.lordavia.ringtonemaker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

/**
 * The editor's jobs through its screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class EditorTest {
    /** Bytes given to AudioTrack (synchronized). */
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        TestHost.setUp();
        // Appends every buffer written to any AudioTrack; play resets the buffer before each run,
        // so it holds one playback at a time.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
    }

    @Test
    public void helpLeadsToTheEditorOrJustCloses() {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse("/sdcard/bell.wav"), TestHost.app(), EditHelpActivity.class);
        // false means the editor opens after the last page with the same file; true, help opened
        // only for reading, just closes.
        for (boolean isHelp : new boolean[]{false, true}) {
            Activity help = Robolectric.buildActivity(EditHelpActivity.class,
                    intent.putExtra("EXTRA_ISHELP", isHelp)).setup().get();
            ViewPager pager = (ViewPager) help.findViewById(R.id.viewpager);
            assertEquals(4, pager.getAdapter().getCount());
            assertTrue(help.findViewById(R.id.indicator).isShown());
            // Jumps to the last of the four pages, without animation, before the finish button is
            // pressed.
            pager.setCurrentItem(3, false);
            help.findViewById(R.id.butNoTipCompleted).performClick();
            assertTrue(help.isFinishing());
            Intent next = shadowOf(help).getNextStartedActivity();
            if (isHelp) {
                assertNull(next);
            } else {
                assertEquals(AudioEditActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(intent.getData(), next.getData());
            }
        }
    }

    @Test
    public void editorShowsWaveformAndMarkersOfWavAndMp3() throws Exception {
        // The accented name checks that a non-ASCII path opens; the MP3 is read from the test
        // resources.
        for (File file : new File[]{TestHost.wav("bell é.wav", 8000, 8000), new File("src/test/resources/tone.mp3")}) {
            View view = ready(open(Uri.fromFile(file).toString()), R.id.mainMakerView);
            ShadowCanvas canvas = draw(view);
            // Markers start at the top; waveform lines are centred.
            List<Float> markers = new ArrayList<>();
            int wave = 0;
            for (int i = 0; i < canvas.getLinePaintHistoryCount(); i++) {
                ShadowCanvas.LinePaintHistoryEvent line = canvas.getDrawnLine(i);
                // A line starting at y 0 counts as a marker. With the whole file selected, the two
                // markers sit at x 0 and at width - 1.
                if (line.startY == 0) {
                    markers.add(line.startX);
                }
                // Counts lines that start below the top and run downward: the waveform's columns.
                wave += line.startY > 0 && line.startY < line.stopY ? 1 : 0;
            }
            assertEquals(Arrays.asList(0f, view.getWidth() - 1f), markers);
            // More columns than half the view width means the waveform spans most of the view.
            assertTrue(wave > view.getWidth() / 2);
        }
    }

    @Test
    public void playsTheSamplesBetweenTheMarkers() throws Exception {
        File file = TestHost.wav("bell.wav", 8000, 8000);
        // The reference samples come straight from the file, so a full play must match them
        // exactly.
        short[] sound = AudioCodec.read(file).getSamples();
        View view = ready(open(file.getPath()), R.id.mainMakerView);
        assertArrayEquals(sound, play(view));
        // At y 10, a drag from x 0 through a quarter to half the width moves the start marker to
        // the middle, which leaves the second half: about 4000 of the 8000 samples.
        touch(view, 10, 0, view.getWidth() / 4f, view.getWidth() / 2f);
        short[] part = play(view);
        // Allows up to 80 samples either way around the half.
        assertEquals(4000, part.length, 80);
        // The part played must equal the last part.length samples of the file, so the end marker
        // stayed at the end.
        assertArrayEquals(Arrays.copyOfRange(sound, sound.length - part.length, sound.length), part);
    }

    @Test
    public void recordingBecomesTheSecondAudio() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                // Every read fills the buffer with 1234, so the recording is a flat signal the
                // test can recognise.
                Arrays.fill(data, offset, offset + size, (short) 1234);
                // Pauses 5 ms per read so that the recording fills gradually rather than at once.
                LockSupport.parkNanos(5000000);
                return size;
            }
        });
        Activity activity = open(TestHost.wav("bell.wav", 8000, 8000).getPath());
        activity.findViewById(R.id.btnRecord).performClick();
        View edit = activity.findViewById(R.id.editMakerView);
        TestHost.idle();
        // While capture runs, the edit view draws the recording text.
        assertTrue(shown(edit).contains(activity.getString(R.string.recording)));
        // Lets roughly ten 5 ms reads reach the recording before the tap stops it.
        Thread.sleep(50);
        // A tap on the bottom row of the view hits its control, which stops the recording here.
        touch(edit, edit.getHeight() - 1, 10, 10);
        short[] recorded = play(ready(activity, R.id.editMakerView));
        assertTrue(recorded.length > 0);
        for (short sample : recorded) {
            // Every sample of the second audio is the recorded 1234, so nothing else was mixed
            // into it.
            assertEquals(1234, sample);
        }
    }

    @Test
    public void secondAudioPickedFromTheListIsMixedIntoTheSave() throws Exception {
        // The second file has 3000 samples against the first file's 8000, so only the first 3000
        // samples get a sum.
        File first = TestHost.wav("bell.wav", 8000, 8000), second = TestHost.wav("chimé.wav", 8000, 3000);
        TestHost.addAudio(second, "Chime", "Home");
        Activity activity = open(first.getPath());
        ready(activity, R.id.mainMakerView);
        activity.findViewById(R.id.butSelectAudio).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity select = Robolectric.buildActivity(AudioSelectActivity.class, pick).setup().get();
        ListView list = (ListView) select.findViewById(R.id.list);
        // The first row is the only audio added, the second file.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The selection screen's result intent is handed to the editor as its answer to the pick.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        ready(activity, R.id.editMakerView);
        short[] expected = AudioCodec.read(first).getSamples(), added = AudioCodec.read(second).getSamples();
        for (int i = 0; i < added.length; i++) {
            // The compound += narrows back to short, so a sum that overflows wraps here.
            expected[i] += added[i];
        }
        assertArrayEquals(expected, samples(save(activity)));
    }

    @Test
    public void saveWritesTheSelectionAsAnAppRingtone() throws Exception {
        File file = TestHost.wav("bell.wav", 8000, 8000);
        Activity activity = open(file.getPath());
        View view = ready(activity, R.id.mainMakerView);
        // At y 10, a drag from the right edge through three quarters to half the width moves the
        // end marker to the middle, which keeps the first half.
        touch(view, 10, view.getWidth() - 1, view.getWidth() * 0.75f, view.getWidth() / 2f);
        Cursor row = save(activity);
        short[] samples = samples(row);
        assertEquals(4000, samples.length, 80);
        // The saved file must hold the source's first samples.length samples unchanged.
        assertArrayEquals(Arrays.copyOf(AudioCodec.read(file).getSamples(), samples.length), samples);
        assertEquals(1, row.getInt(row.getColumnIndex("is_ringtone")));
        String title = row.getString(row.getColumnIndex("title"));
        // The title must begin with the source's name and an underscore; the rest of it is not
        // checked.
        assertTrue(title, title.startsWith("bell_"));
        assertEquals(activity.getString(R.string.saved_as, title), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editorRefusesAnUnreadableFileAndADeniedMicrophone() throws Exception {
        File broken = TestHost.wav("broken.wav", 8000, 10);
        // Overwrites the generated WAV with plain text, so decoding it fails.
        Files.write(broken.toPath(), "not a sound".getBytes());
        Activity activity = open(broken.getPath());
        TestHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.file_read_error), ShadowToast.getTextOfLatestToast());
        // An empty string means the view drew no text at all, not even a Play label.
        assertEquals("", shown(activity.findViewById(R.id.mainMakerView)));
        assertFalse(activity.isFinishing());

        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone denied, the editor opened with the path record gets a denial under
        // request code 11 and must close.
        Activity refused = open("record");
        refused.onRequestPermissionsResult(11, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
    }

    private static Activity open(String path) {
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path), TestHost.app(), AudioEditActivity.class);
        return Robolectric.buildActivity(AudioEditActivity.class, intent).setup().get();
    }

    /** The view once it shows its audio's Play control. */
    private static View ready(Activity activity, int id) throws Exception {
        View view = activity.findViewById(id);
        // The Play label marks the end of loading; the assert repeats the check so the test fails
        // here if the label never came.
        TestHost.waitFor(() -> shown(view).contains("Play"));
        assertTrue(shown(view).contains("Play"));
        return view;
    }

    private static ShadowCanvas draw(View view) {
        // Math.max keeps the bitmap at least 1 by 1, because a view not yet laid out has zero size
        // and createBitmap rejects zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** The texts the view draws. */
    private static String shown(View view) {
        ShadowCanvas canvas = draw(view);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            // Texts are joined with no separator, so callers match them with contains.
            texts.append(canvas.getDrawnTextEvent(i).text);
        }
        return texts.toString();
    }

    /** A tap or a drag at height y through the x positions. */
    private static void touch(View view, float y, float... xs) {
        for (int i = 0; i < xs.length; i++) {
            // The first point is DOWN, the last is UP and any in between are MOVE. For example, xs
            // 10, 10 is DOWN then UP at x 10, a tap. A single x gives only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < xs.length - 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xs[i], y, 0));
        }
    }

    /** Taps the control; returns the samples played. */
    private short[] play(View view) throws Exception {
        played.reset();
        // Tapping x 10 on the bottom row hits the play control.
        touch(view, view.getHeight() - 1, 10, 10);
        // The label turns to Stop straight after the tap, before any waiting, which shows that
        // playback has begun.
        assertTrue(shown(view).contains("Stop"));
        TestHost.waitFor(() -> shown(view).contains("Play"));
        // Two bytes per 16-bit sample, read as little-endian; an odd trailing byte would be
        // dropped by the division.
        short[] samples = new short[played.size() / 2];
        ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /** Saves through the menu; returns the app's media row. */
    private static Cursor save(Activity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_save);
        // The saved row is found by its artist being the app's name, and the first match is taken.
        Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "artist = ?", new String[]{activity.getString(R.string.app_name)}, null);
        assertTrue(row.moveToFirst());
        return row;
    }

    private static short[] samples(Cursor row) throws IOException {
        // _data is the media row's file path column; the file is decoded again to compare samples.
        return AudioCodec.read(new File(row.getString(row.getColumnIndex("_data")))).getSamples();
    }
}
