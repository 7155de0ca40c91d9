/*
 * Stand-in for Android's MediaStore audio provider (authority "media"), absent under Robolectric:
 * the internal and external audio tables.
 */
package host;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MediaStoreProvider extends TableProvider {
    public MediaStoreProvider() {
        super("_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, date_added INTEGER, title TEXT, artist TEXT,"
                        + " album TEXT, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0, mime_type TEXT",
                "internal/audio/media", "external/audio/media");
    }

    /** A row's MIME type, which RingtoneManager checks before it takes the row as a sound. */
    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[]{MediaStore.Audio.Media.MIME_TYPE}, null, null, null)) {
            // For a whole-table URI this returns the first row's type, where MediaStore answers
            // with a directory type.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
