/*
 * Follows a contact's ringtone through the screens under Robolectric, using the contacts provider
 * of the test environment. Two audio entries and two contacts are added. A long press on the first
 * main-list row opens the context menu, and its sixth item starts the contact screen for a result.
 * The test builds that screen from the request intent, taps the second contact, and checks that
 * only that contact got the ringtone. The second test refuses one of the two contact permissions
 * and expects the screen to close without a list adapter.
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
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.lordavia.ringtonemaker.activity.ContactActivity;
import com.lordavia.ringtonemaker.activity.MainActivity;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;
import com.lordavia.ringtonemaker.pro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * A contact's ringtone, from the main list's context menu through the contact screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private static final Uri CONTACTS = ContactsContract.Contacts.CONTENT_URI;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        TestHost.setUp();
        resolver = TestHost.app().getContentResolver();
    }

    /** Enters a contact of the given name and returns its id. */
    private long addContact(String name) {
        ContentValues values = new ContentValues();
        // Only the display name is set, so the custom ringtone column starts out empty and
        // ringtoneOf returns null for it.
        values.put("display_name", name);
        return ContentUris.parseId(resolver.insert(CONTACTS, values));
    }

    /** The contact's custom ringtone, or null. */
    private String ringtoneOf(long contactId) {
        // The query goes to the single contact's uri and asks for just the custom_ringtone column,
        // so index 0 below is that column.
        Uri contact = ContentUris.withAppendedId(CONTACTS, contactId);
        try (Cursor cursor = resolver.query(contact, new String[]{"custom_ringtone"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void assignsPressedRingtoneToTappedContact() throws Exception {
        TestHost.addAudio(TestHost.wav("bell.wav", 8000, 800), "Bell", "Me");
        Uri chime = TestHost.addAudio(TestHost.wav("chime.wav", 8000, 800), "Chime", "Me");
        long ann = addContact("Ann");
        long bob = addContact("Bob");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.list);
        // Waits until both audio rows are drawn, because the list fills after setup returns.
        TestHost.waitFor(() -> list.getChildCount() == 2);
        // Row 0 turns out to be the Chime entry, as the asserted request data shows, even though
        // Bell was added first.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // tv_item6 is the menu entry that leads to the contact screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_item6).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The main screen starts the contact screen for a result under code 2, and passes the
        // row's uri as data and its title as an extra.
        assertEquals(2, request.requestCode);
        assertEquals(chime, request.intent.getData());
        assertEquals("Chime", request.intent.getStringExtra("title"));

        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, request.intent).setup().get();
        ListView contactList = contacts.findViewById(R.id.list);
        // One row for each of the two added contacts.
        assertEquals(2, contactList.getCount());
        // Position 1 is the second contact added; the asserts below show that the ringtone lands
        // on that contact only.
        shadowOf(contactList).performItemClick(1);
        assertEquals(chime.toString(), ringtoneOf(bob));
        assertNull(ringtoneOf(ann));
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());
        assertTrue(contacts.isFinishing());

        // Set to a known value so that the check below shows the result handler added exactly one.
        RingtoneMakerApp.actionCounter = 1;
        // Feeding RESULT_OK back for the same request raises actionCounter from 1 to 2.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(2, RingtoneMakerApp.actionCounter);
    }

    @Test
    public void refusedContactsPermissionClosesScreen() {
        // With both permissions denied, the screen has to request them when it is created.
        shadowOf(TestHost.app()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, new Intent()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(contacts).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                request.requestedPermissions);
        assertFalse(contacts.isFinishing());
        // One grant and one denial together are enough to close the screen, and no list adapter is
        // ever set.
        contacts.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(contacts.isFinishing());
        assertNull(((ListView) contacts.findViewById(R.id.list)).getAdapter());
    }
}
