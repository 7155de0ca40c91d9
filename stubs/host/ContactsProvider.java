/*
 * Stand-in for Android's Contacts provider (authority "com.android.contacts"), absent under
 * Robolectric: the contacts table with its name and custom ringtone.
 */
package host;

public class ContactsProvider extends TableProvider {
    public ContactsProvider() {
        // Android's contacts table has many more columns than these three.
        super("_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, custom_ringtone TEXT", "contacts");
    }
}
