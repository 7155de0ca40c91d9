/*
 * Lists the audio files that MainActivity.audioFilesSelection picks, first from external storage
 * and then from internal, each group newest first. A tap returns the chosen file as a file Uri
 * with RESULT_OK. The merged cursor backs the list for the whole life of the screen and is closed
 * in onDestroy.
 */
package com.lordavia.ringtonemaker.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.lordavia.ringtonemaker.pro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the editor's second audio from the audio files that the main list shows. A tap returns the
 * file's Uri.
 */
public class AudioSelectActivity extends BaseActivity {
    /**
     * SimpleCursorAdapter needs the _ID column; DATA gives the file path, and TITLE and ARTIST
     * give the two text lines.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST
    };
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list);

        // The same files as the main list.
        List<String> args = new ArrayList<>();
        // audioFilesSelection fills args with the values for the selection's placeholders, so both
        // queries get the same selection and values.
        String selection = MainActivity.audioFilesSelection(args);
        String[] selectionArgs = args.toArray(new String[args.size()]);
        // The merged cursor stacks the external rows above the internal ones, so a list position
        // maps straight to one row of this cursor.
        cursor = new MergeCursor(new Cursor[]{
                getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                        selection, selectionArgs, "_id DESC"),
                getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, PROJECTION,
                        selection, selectionArgs, "_id DESC")});

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                new int[]{android.R.id.text1, android.R.id.text2}, 0));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The handler moves the cursor to the list position and reads DATA from there; it
                // does not use the id, which could come from either query.
                cursor.moveToPosition(position);
                File file = new File(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This is the only place the cursor is closed; the adapter reads from it until the screen
        // ends.
        cursor.close();
    }
}
