/*
 * Gives the absolute path of the external storage directory, where AudioMakerView.save writes its
 * WAV files.
 */
package com.lordavia.ringtonemaker.util;

import android.content.Context;
import android.os.Environment;

public class StoragePathUtil {
    /**
     * The path of the external storage, where the audio files live.
     */
    public static String getStoragePath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
