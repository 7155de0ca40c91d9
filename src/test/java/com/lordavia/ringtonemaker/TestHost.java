/*
 * Prepares the Robolectric device for the app's tests and gives them helpers to fill the media
 * store and let asynchronous work run. setUp must run before any activity is built. It registers
 * the providers for the "media" and contacts authorities and sets storage state, permissions and
 * the player's media info. wav and addAudio then write files under the storage directory and enter
 * them in the media store. idle, passTime and waitFor let the main looper and background threads
 * make progress.
 */
package com.lordavia.ringtonemaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import host.ContactsProvider;
import host.MediaStoreProvider;

/**
 * The phone's part for runs under Robolectric: the stand-in providers, mounted storage, granted
 * permissions, and audio files entered in the media store.
 */
public class TestHost {
    public static void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Every data source then reports a 2000 ms duration and prepares with no delay. A test may
        // replace this provider after setUp.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A mono 16-bit WAV file of a tone, under the storage path. */
    public static File wav(String name, int sampleRate, int count) throws IOException {
        // The extension in name is never checked, so notes.ogg also gets WAV bytes.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so each number is byte-reversed into WAV's
            // little-endian order. The RIFF size counts the 36 header bytes after it plus 2 bytes
            // per sample, giving 1636 for 800 samples.
            out.writeInt(Integer.reverseBytes(36 + count * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(sampleRate));
            // The byte rate is two bytes per mono 16-bit sample, 16000 at 8000 Hz, and the block
            // align that follows is 2.
            out.writeInt(Integer.reverseBytes(sampleRate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(count * 2));
            for (int i = 0; i < count; i++) {
                // A sine stepping 0.1 radian per sample repeats about every 62.8 samples, roughly
                // 127 Hz at 8000 Hz. It peaks at 8000, well inside the 16-bit range.
                out.writeShort(Short.reverseBytes((short) (8000 * Math.sin(i * 0.1))));
            }
        }
        return file;
    }

    /** Enters a file in the external audio table of the media store. */
    public static Uri addAudio(File file, String title, String artist) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        // The album is derived from the title, and the search test relies on that.
        values.put(MediaStore.Audio.Media.ALBUM, "Album of " + title);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        // Returns the new row's content URI, which tests later compare with the ringtone setting
        // and share intents.
        return app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void idle() {
        // Runs the main-looper tasks that are already due, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by the given time. */
    public static void passTime(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Lets background work (loaders, decoding) and the main looper run until the check holds. */
    public static void waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
        // Runs at most 200 rounds of 20 ms, about four seconds, and returns quietly on timeout, so
        // callers assert the condition afterwards. The sleep gives background threads time to
        // work, and idle() delivers what they post to the main thread.
        for (int i = 0; i < 200 && !check.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
