/*
 * Stand-in for Android's own content providers, which are absent under Robolectric: each URI path
 * (less a trailing row id) is a table of an in-memory SQLite database. Selections and arguments run
 * as they come, and changes reach the cursors that watch them.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class TableProvider extends ContentProvider {
    private final String columns;
    private final String[] paths;
    private SQLiteDatabase db;

    protected TableProvider(String columns, String... paths) {
        this.columns = columns;
        this.paths = paths;
    }

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so each provider instance starts empty, unlike
        // Android's providers, which keep their data on disk.
        db = SQLiteDatabase.create(null);
        for (String path : paths) {
            db.execSQL("CREATE TABLE " + path.replace('/', '_') + " (" + columns + ")");
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = new Target(uri, selection, selectionArgs);
        Cursor cursor = db.query(target.table, projection, target.selection, target.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert(new Target(uri, null, null).table, null, values));
        changed(row, 1);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs);
        return changed(uri, db.update(target.table, values, target.selection, target.args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = new Target(uri, selection, selectionArgs);
        return changed(uri, db.delete(target.table, target.selection, target.args));
    }

    /** Tells the cursors that watch the URI, as Android's providers do. */
    private int changed(Uri uri, int count) {
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives no type for any URI, while Android's own providers give a MIME type for
        // the URIs they serve.
        return null;
    }

    /** The table of a URI and, for a row URI, the selection narrowed to that row. */
    private static class Target {
        final String table;
        final String selection;
        final String[] args;

        Target(Uri uri, String selection, String[] selectionArgs) {
            List<String> segments = new ArrayList<>(uri.getPathSegments());
            List<String> args = new ArrayList<>();
            String last = segments.get(segments.size() - 1);
            if (TextUtils.isDigitsOnly(last)) {
                segments.remove(segments.size() - 1);
                args.add(last);
                selection = "(_id = ?)" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            }
            if (selectionArgs != null) {
                args.addAll(java.util.Arrays.asList(selectionArgs));
            }
            this.table = TextUtils.join("_", segments);
            this.selection = selection;
            this.args = args.toArray(new String[args.size()]);
        }
    }
}
