package com.lordavia.ringtonemaker;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import com.lordavia.ringtonemaker.activity.*;
import com.lordavia.ringtonemaker.app.RingtoneMakerApp;
import com.lordavia.ringtonemaker.pro.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    static final Uri C = android.provider.ContactsContract.Contacts.CONTENT_URI;
    ContentResolver cr;

    @Before public void setUp() { TestHost.setUp(); cr = TestHost.app().getContentResolver(); }

    long contact(String name) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        return ContentUris.parseId(cr.insert(C, v));
    }

    String tone(long id) {
        try (Cursor c = cr.query(ContentUris.withAppendedId(C, id), new String[]{"custom_ringtone"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test public void assignsPressedRingtoneToTappedContact() throws Exception {
        TestHost.addAudio(TestHost.wav("bell.wav", 8000, 800), "Bell", "Me");
        Uri chime = TestHost.addAudio(TestHost.wav("chime.wav", 8000, 800), "Chime", "Me");
        long ann = contact("Ann"), bob = contact("Bob");
        var main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView l = main.findViewById(R.id.list);
        TestHost.waitFor(() -> l.getChildCount() == 2);
        l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, l.getItemIdAtPosition(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_item6).performClick();
        var r = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, r.requestCode);
        assertEquals(chime, r.intent.getData());
        assertEquals("Chime", r.intent.getStringExtra("title"));
        var ca = Robolectric.buildActivity(ContactActivity.class, r.intent).setup().get();
        ListView c = ca.findViewById(R.id.list);
        assertEquals(2, c.getCount());
        shadowOf(c).performItemClick(1);
        assertEquals(chime.toString(), tone(bob));
        assertNull(tone(ann));
        assertEquals(Activity.RESULT_OK, shadowOf(ca).getResultCode());
        assertTrue(ca.isFinishing());
        RingtoneMakerApp.actionCounter = 1;
        shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, null);
        assertEquals(2, RingtoneMakerApp.actionCounter);
    }

    @Test public void refusedContactsPermissionClosesScreen() {
        shadowOf(TestHost.app()).denyPermissions(READ_CONTACTS, WRITE_CONTACTS);
        var a = Robolectric.buildActivity(ContactActivity.class, new Intent()).setup().get();
        var p = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{READ_CONTACTS, WRITE_CONTACTS}, p.requestedPermissions);
        assertFalse(a.isFinishing());
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
        assertNull(((ListView) a.findViewById(R.id.list)).getAdapter());
    }
}
