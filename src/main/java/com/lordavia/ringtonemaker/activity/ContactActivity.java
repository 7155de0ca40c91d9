/*
 * Shows every contact by name. On a tap it writes the intent's data Uri into that contact's
 * CUSTOM_RINGTONE, shows a toast and finishes with RESULT_OK. The "title" extra names the screen.
 * From Android M on, the list is built only once READ_CONTACTS and WRITE_CONTACTS are both
 * granted: onCreate asks for any that are missing, and dispatchPermissionResult then builds the
 * list or closes the screen.
 */
package com.lordavia.ringtonemaker.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ActivityCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.lordavia.ringtonemaker.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Assigns the ringtone given as the intent's data to the contact tapped in the list.
 */
public class ContactActivity extends BaseActivity {
    /**
     * Tags this screen's permission request so dispatchPermissionResult can tell its result apart
     * from others.
     */
    private static final int REQUEST_CONTACTS = 12;
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        // Up navigation is handled in onOptionsItemSelected as a plain finish.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra("title"));
        setContentView(R.layout.layout_list);
        // Without the contacts permissions the list waits for dispatchPermissionResult.
        if (requestContactsPermission()) {
            setupListView();
        }
    }

    private void setupListView() {
        // The cursor's _ID becomes the adapter's item id. The click handler appends that id to
        // Contacts.CONTENT_URI to address the tapped contact.
        cursor = getContentResolver().query(Contacts.CONTENT_URI,
                new String[]{Contacts._ID, Contacts.DISPLAY_NAME}, null, null, Contacts.DISPLAY_NAME + " ASC");
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                cursor.moveToPosition(position);
                String name = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
                Uri ringtone = getIntent().getData();
                ContentValues values = new ContentValues();
                // With no intent data, the column is still written, as null, rather than left out.
                values.put(Contacts.CUSTOM_RINGTONE, ringtone == null ? null : ringtone.toString());
                getContentResolver().update(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), values, null, null);
                Toast.makeText(ContactActivity.this, getString(R.string.contact_ringtone_set, name),
                        Toast.LENGTH_SHORT).show();
                // The result carries no data; the caller learns only that a contact was set.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is still null if the screen closes before the permissions were granted.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Returns true when the list may be built now. Below Android M that is always the case. From M
     * on it is true only if both permissions are already granted; otherwise it requests just the
     * missing ones and returns false.
     */
    private boolean requestContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> missing = new ArrayList<>();
            for (String permission : new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), REQUEST_CONTACTS);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class gets the first chance to handle the result.
        if (super.dispatchPermissionResult(requestCode, permissions, grantResults)) {
            return true;
        }
        if (requestCode != REQUEST_CONTACTS) {
            return false;
        }
        // A refusal of either permission closes the screen: the list can't be read or written.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return true;
            }
        }
        // Both permissions are granted, so the query that needed them can run now.
        setupListView();
        return true;
    }
}
