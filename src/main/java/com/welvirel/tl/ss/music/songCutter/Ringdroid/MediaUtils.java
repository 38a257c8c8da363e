/*
 * Holds the song cutter's helpers: content-resolver queries over contacts and MediaStore audio, a
 * search of the in-app library, badge colours, duration text and runtime-permission checks. The
 * queries build a LIKE selection whose values go in as bound arguments, then read the cursor in a
 * try/finally that closes it. The permission helpers return true only when everything is already
 * granted. Otherwise they may start a request whose answer reaches the activity later under the
 * given code, so false means "not granted yet", not "denied".
 */
package com.welvirel.tl.ss.music.songCutter.Ringdroid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.model.Song;
import com.welvirel.tl.ss.music.songCutter.Ringdroid.soundfile.SoundFile;
import com.welvirel.tl.ss.music.songCutter.models.ContactItem;
import com.welvirel.tl.ss.music.songCutter.models.SongItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Random;

/**
 * Queries and permission checks of the song cutter. Permission requests use the codes the song
 * cutter screens answer: 45 storage, 46 microphone, 47 contacts.
 */
public class MediaUtils {

    public static final int REQUEST_STORAGE = 45;
    public static final int REQUEST_RECORD = 46;
    public static final int REQUEST_CONTACTS = 47;

    /**
     * Opaque ARGB values, ten in all.
     */
    private static final int[] BADGE_COLORS = {
            0xffe57373, 0xfff06292, 0xffba68c8, 0xff7986cb, 0xff4fc3f7,
            0xff4db6ac, 0xff81c784, 0xffffb74d, 0xffa1887f, 0xff90a4ae};
    /**
     * One unseeded generator shared by all calls, so picks differ between runs.
     */
    private static final Random random = new Random();

    /**
     * Contacts whose name contains the filter (all for an empty or null filter), by name; none
     * while contacts may not be read.
     */
    public static ArrayList<ContactItem> getContacts(Context context, String filter) {
        ArrayList<ContactItem> contacts = new ArrayList<>();
        // Without the permission the provider query is not attempted and the caller gets an empty
        // list.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return contacts;
        }
        String selection = null;
        String[] args = null;
        if (filter != null && filter.length() > 0) {
            selection = ContactsContract.Contacts.DISPLAY_NAME + " LIKE ?";
            // The filter is a bound argument, so quotes in it cannot break the SQL, but % and _
            // typed by the user still act as LIKE wildcards.
            args = new String[]{"%" + filter + "%"};
        }
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME},
                selection, args, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                ContactItem item = new ContactItem();
                // Column indexes follow the projection: 0 is the id, 1 the display name.
                item.id = cursor.getString(0);
                item.name = cursor.getString(1);
                contacts.add(item);
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /** A colour of the badge palette, picked at random. */
    public static int getBackgroundColor(Context context) {
        // nextInt(length) gives 0 to length - 1, so every colour can be picked.
        return BADGE_COLORS[random.nextInt(BADGE_COLORS.length)];
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(Context context, int seconds) {
        // From an hour on: 3725 gives 1, 62 % 60 = 2 and 5, so "1:02:05". Below an hour: 125 gives
        // "2:05".
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The audio files of the internal and the external volume whose title, artist or album holds
     * the filter (all for a null or empty filter). Without showAll, only files SoundFile can read.
     */
    public static Collection<SongItem> getSongs(Context context, boolean showAll, String filter) {
        ArrayList<SongItem> songs = new ArrayList<>();
        // The internal volume is queried first, so its songs come first. Each volume is sorted by
        // title on its own, so the combined list is not sorted as a whole.
        querySongs(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, IntentKeys.TYPE_INTERNAL, showAll, filter, songs);
        querySongs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, IntentKeys.TYPE_EXTERNAL, showAll, filter, songs);
        return songs;
    }

    private static void querySongs(Context context, Uri uri, String type, boolean showAll, String filter,
                                   ArrayList<SongItem> songs) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder selection = new StringBuilder();
        // Builds "(data LIKE ? OR data LIKE ? ...)" with one argument "%.ext" per supported
        // extension, eight in all.
        if (!showAll) {
            selection.append("(");
            for (String extension : SoundFile.getSupportedExtensions()) {
                // args is empty until the first term is added, so its size tells whether an OR is
                // needed.
                if (args.size() > 0) {
                    selection.append(" OR ");
                }
                selection.append(MediaStore.Audio.Media.DATA).append(" LIKE ?");
                args.add("%." + extension);
            }
            selection.append(")");
        }
        if (filter != null && filter.length() > 0) {
            // The AND is added only when the extension group exists, so a filter on its own stands
            // without a leading AND.
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            selection.append("(" + MediaStore.Audio.Media.TITLE + " LIKE ? OR " + MediaStore.Audio.Media.ARTIST
                    + " LIKE ? OR " + MediaStore.Audio.Media.ALBUM + " LIKE ?)");
            // One argument for each of the three placeholders, in the order title, artist, album.
            for (int i = 0; i < 3; i++) {
                args.add("%" + filter + "%");
            }
        }
        Cursor cursor;
        try {
            // A null selection, used when neither group was built, selects every row; the argument
            // array is then empty.
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION},
                    selection.length() > 0 ? selection.toString() : null, args.toArray(new String[0]),
                    MediaStore.Audio.Media.TITLE);
        } catch (RuntimeException e) {
            // A volume that isn't there (no internal store) adds no songs.
            e.printStackTrace();
            return;
        }
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                SongItem item = new SongItem();
                // Indexes follow the projection. The duration is kept as the provider's string.
                item.id = cursor.getString(0);
                item.type = type;
                item.filePath = cursor.getString(1);
                item.title = cursor.getString(2);
                item.artist = cursor.getString(3);
                item.duration = cursor.getString(4);
                songs.add(item);
            }
        } finally {
            cursor.close();
        }
    }

    /** The library's songs whose title or artist holds the text, case ignored. */
    public static ArrayList<Song> searchSongs(String text) {
        ArrayList<Song> found = new ArrayList<>();
        // A null text becomes "", which every string contains, so every song with a non-null title
        // or artist is returned. Both sides are lower-cased with the default locale.
        String query = text == null ? "" : text.toLowerCase();
        for (Song song : MediaLibrary.getSongs("SONGS", "")) {
            if ((song.title != null && song.title.toLowerCase().contains(query))
                    || (song.artist != null && song.artist.toLowerCase().contains(query))) {
                found.add(song);
            }
        }
        return found;
    }

    /** True when storage can be read; else, when request is true, asks for it (code 45). */
    public static boolean checkStoragePermission(Activity activity, boolean request) {
        return checkOrRequest(activity, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_STORAGE, request);
    }

    /** True when the microphone can be used; else asks for it (code 46). */
    public static boolean checkRecordPermission(Activity activity) {
        return checkOrRequest(activity, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD, true);
    }

    /** True when contacts can be read and written; else asks for it (code 47). */
    public static boolean checkContactsPermission(Activity activity) {
        // Both permissions are needed. If either is missing, both are requested together.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACTS);
        return false;
    }

    /**
     * With request false this only checks and never shows a prompt.
     */
    private static boolean checkOrRequest(Activity activity, String permission, int requestCode, boolean request) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (request) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return false;
    }
}
