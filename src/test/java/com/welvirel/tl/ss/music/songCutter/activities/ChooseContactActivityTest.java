/*
 * Drives ChooseContactActivity against a fake contacts provider registered under the contacts
 * authority. The activity first asks for permission with request code 47 and lists nothing. After
 * the permission result arrives and the main looper runs, it lists the provider's rows, writes the
 * ringtone from its intent onto the tapped contact, and finishes. The provider records each update
 * in a static map keyed by contact id, and the test reads that map back.
 */
package com.welvirel.tl.ss.music.songCutter.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.IntentKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ChooseContactActivityTest {

    /** Two contacts, Ann (7) and Bob (9), and the ringtones set on them. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so the test can read what the activity wrote; onCreate clears it when
         * setupContentProvider creates the provider, so each test starts with an empty map.
         */
        static final Map<String, String> ringtones = new HashMap<>();

        @Override
        public boolean onCreate() {
            ringtones.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns the same two rows whatever its uri, selection or order, so
            // addRow needs a two-column projection, which this data takes as id and then name.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"7", "Ann"});
            cursor.addRow(new Object[]{"9", "Bob"});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The key is the last path segment of the update uri, which the test expects to be the
            // contact id, such as 9 for Bob; only the CUSTOM_RINGTONE value is kept, and returning
            // 1 reports one row changed.
            ringtones.put(uri.getLastPathSegment(), values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
            return 1;
        }

        /**
         * The remaining operations are not used by this flow, so they report nothing done.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsAreAskedForThenTheTappedContactGetsTheRingtone() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        String ringtone = "content://media/external/audio/media/5";
        ChooseContactActivity activity = Robolectric.buildActivity(ChooseContactActivity.class,
                new Intent().putExtra(IntentKeys.RINGTONE_URI, ringtone)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Before the permission is granted the list stays empty, and the last permission request
        // carries code 47.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(47, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Granting in the shadow application first lets the activity's permission checks pass when
        // it handles the result below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        activity.onRequestPermissionsResult(47, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Running the main looper lets the list load and lay out its rows, so getChildAt can find
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", ((TextView) list.getChildAt(1).findViewById(R.id.text_view_name)).getText().toString());
        // Row 1 is Bob, id 9, so only his entry should receive the ringtone and Ann's should stay
        // unset.
        list.getChildAt(1).performClick();

        assertEquals(ringtone, Contacts.ringtones.get("9"));
        assertNull(Contacts.ringtones.get("7"));
        assertTrue(activity.isFinishing());
    }
}
