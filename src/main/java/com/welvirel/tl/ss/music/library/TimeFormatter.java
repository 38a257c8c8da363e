package com.welvirel.tl.ss.music.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.dialogs.DeleteFilesDialog;
import com.welvirel.tl.ss.music.dialogs.GrantPermissionDialog;
import com.welvirel.tl.ss.music.dialogs.WriteSettingsDialog;
import com.welvirel.tl.ss.music.listeners.SongDeletionListener;
import com.welvirel.tl.ss.music.model.Song;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Helpers the screens share: album art, durations and counts as text, permissions, and the song
 * actions (delete, share, set as ringtone, add to a playlist) on the MediaStore.
 */
public class TimeFormatter {

    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART, albumId);
    }

    /**
     * Minutes are padded only when hours are shown, e.g. 65 gives "1:05" and 3725 gives "1:02:05".
     */
    private static String clock(Locale locale, long seconds) {
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(locale, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(locale, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A length in seconds as m:ss, or h:mm:ss from an hour on, e.g. 3725 gives "1:02:05".
     */
    public static String formatDuration(Context context, long seconds) {
        return clock(context.getResources().getConfiguration().locale, seconds);
    }

    /**
     * A length in milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String format(long millis) {
        // Milliseconds are truncated to whole seconds, e.g. 59999 gives "0:59".
        return clock(Locale.getDefault(), millis / 1000);
    }

    /**
     * The plural text of the given plurals resource for the count, e.g. "3 tracks".
     */
    public static String formatPlural(Context context, int pluralsId, int count) {
        // The count is passed twice: once to pick the plural form, once as the format argument.
        return context.getResources().getQuantityString(pluralsId, count, count);
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics, so no context is needed. At density 2.0, 8dp gives
        // 16px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Storage needs no run-time grant before Android 6.
     */
    public static boolean skipPermissionCheck() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * True when the app may write to storage; otherwise asks for it (request code 33) and is false.
     */
    public static boolean checkStoragePermission(Activity activity) {
        // Only the write permission is checked, but read and write are both requested. The answer
        // arrives in the activity's onRequestPermissionsResult with code 33.
        if (skipPermissionCheck() || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 33);
        return false;
    }

    /**
     * Files outside the primary storage, as on a removable card, can only be deleted through a
     * folder tree the user granted.
     */
    private static boolean needsFolderGrant(Context context, ArrayList<Song> songs) {
        // Any persisted tree grant, whatever its folder, counts as enough and skips the grant
        // dialog.
        if (!context.getContentResolver().getPersistedUriPermissions().isEmpty()) {
            return false;
        }
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (Song song : songs) {
            // A plain prefix test on the path string; one song outside the primary storage is
            // enough to need the grant.
            if (!song.path.startsWith(primary)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks to confirm, then deletes the songs and tells the listener. When a folder grant is
     * needed first, it asks for that instead; the grant comes back to the fragment's
     * onActivityResult with request code 29, which calls this again.
     */
    public static void deleteSongs(Fragment fragment, ArrayList<Song> songs, SongDeletionListener listener) {
        showDeletion(fragment.getContext(), fragment.getFragmentManager(), new GrantPermissionDialog(fragment),
                songs, listener);
    }

    /**
     * The context must be a FragmentActivity, or the cast throws. No listener is told when the
     * deletion ends.
     */
    public static void deleteSongs(Context context, ArrayList<Song> songs) {
        FragmentActivity activity = (FragmentActivity) context;
        showDeletion(activity, activity.getSupportFragmentManager(), new GrantPermissionDialog(activity),
                songs, null);
    }

    private static void showDeletion(Context context, FragmentManager manager, GrantPermissionDialog grant,
                                     ArrayList<Song> songs, SongDeletionListener listener) {
        if (needsFolderGrant(context, songs)) {
            // Returns without the delete dialog; the deletion must be started again once the grant
            // exists.
            grant.show(manager, "GRANT_PERMISSION");
            return;
        }
        DeleteFilesDialog dialog = new DeleteFilesDialog();
        dialog.setFiles(songs);
        dialog.setCallback(listener);
        dialog.show(manager, "DELETE_FILES");
    }

    /**
     * Lets the user pick one of the playlists, then adds the songs to it.
     */
    public static void addToPlaylist(Context context, ArrayList<Song> songs) {
        // ids and names are filled in the same order, so the dialog's index which picks the
        // matching id.
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        Cursor cursor = query(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME},
                null, null, MediaStore.Audio.Playlists.NAME);
        // A failed query leaves both lists empty, and the dialog then offers no playlists.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
                names.add(cursor.getString(1));
            }
            cursor.close();
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.choose_playlist)
                .setItems(names.toArray(new String[0]),
                        (dialog, which) -> addSongsToPlaylist(context, ids.get(which), songs))
                .show();
    }

    /**
     * Appends one song to the end of a playlist; the path is not needed by the MediaStore.
     */
    public static void addToPlaylist(Context context, long songId, long playlistId, String path) {
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        int count = 0;
        Cursor cursor = query(context, members, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                null, null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
        // The new member goes one past the current count, e.g. 4 members give play order 5. A
        // failed query gives 1.
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, count + 1);
        context.getContentResolver().insert(members, values);
    }

    public static void addSongsToPlaylist(Context context, long playlistId, ArrayList<Song> songs) {
        // Each song counts the members again, so a batch gets consecutive play orders. The toast
        // shows even for an empty list.
        for (Song song : songs) {
            addToPlaylist(context, song.id, playlistId, song.path);
        }
        Toast.makeText(context, R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
    }

    public static void deletePlaylist(Context context, String id) {
        context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{id});
    }

    /**
     * Offers the song's file to other apps, as its MediaStore content uri.
     */
    public static void shareSong(Context context, String path) {
        Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{path}, null);
        // A failed query shares nothing.
        if (cursor == null) {
            return;
        }
        // A path with no MediaStore row shares nothing, but the cursor is still closed.
        if (cursor.moveToFirst()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            share(context, intent);
        }
        cursor.close();
    }

    /**
     * Offers the songs' files to other apps together, as their MediaStore content uris.
     */
    public static void shareSongs(Context context, ArrayList<Song> songs) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Song song : songs) {
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.id));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        share(context, intent);
    }

    /** Opens the chooser for a send intent whose stream extras are audio content uris. */
    private static void share(Context context, Intent intent) {
        intent.setType("audio/*");
        // The receiving app needs this grant to open the content uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.share_song));
        // Starting an activity from a context that is not an activity requires a new task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Makes the song the phone's ringtone; first asks for the write-settings grant when missing.
     */
    public static void setRingtone(AppCompatActivity activity, long songId) {
        // Writing settings is a special grant, checked from Android 6 on. The dialog only asks for
        // it, so the user must set the ringtone again afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(activity)) {
            new WriteSettingsDialog().show(activity.getSupportFragmentManager(), "WRITE_SETTINGS");
            return;
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
        ContentValues values = new ContentValues();
        // The row is marked as a ringtone before it is made the default.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        activity.getContentResolver().update(uri, values, null, null);
        RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
        Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_SHORT).show();
    }

    public static long[] toSongIds(ArrayList<Song> songs) {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = songs.get(i).id;
        }
        return ids;
    }

    /**
     * A content query that gives null instead of throwing when the query fails.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        // Any exception, including a SecurityException, is logged and turned into null, so every
        // caller must check for null.
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            Logger.logError(e.getMessage());
            return null;
        }
    }
}
