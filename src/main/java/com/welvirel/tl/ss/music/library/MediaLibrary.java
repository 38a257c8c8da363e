package com.welvirel.tl.ss.music.library;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.welvirel.tl.ss.music.database.MusicDatabase;
import com.welvirel.tl.ss.music.listeners.ProgressListener;
import com.welvirel.tl.ss.music.model.Album;
import com.welvirel.tl.ss.music.model.Artist;
import com.welvirel.tl.ss.music.model.Song;

import java.io.File;
import java.util.ArrayList;

/**
 * The device's music as the lists show it, read from the MediaStore. A list type is one of
 * "SONGS", "ALBUMS", "ARTIST", "GENRES" or "PLAYLISTS"; the id is the album, artist, genre or
 * playlist id. Playlist -1 is the recently added songs, -2, -3 and -4 are the favourites, top
 * played and recently played songs of the MusicDatabase. Songs in folders marked "hide" are left
 * out of the MediaStore lists.
 */
public class MediaLibrary {

    /**
     * getSongs reads columns by index in this order: 0 id, 1 title, 2 album, 3 album id, 4 artist,
     * 5 artist id, 6 path, 7 track, 8 duration.
     */
    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DURATION
    };

    /**
     * Only rows marked as music and with a non-empty title are kept.
     */
    private static final String MUSIC = MediaStore.Audio.Media.IS_MUSIC + "=1 AND "
            + MediaStore.Audio.Media.TITLE + " != ''";

    /**
     * True on the first launch, after a rebuild was asked for, and once LAUNCH_COUNT reaches the
     * scan frequency LAUNCH_SCAN_SET (0 scans on every launch).
     */
    public static boolean shouldScan() {
        Preferences prefs = Preferences.getInstance();
        // With the defaults, a scan first runs on the first launch. After that it runs when
        // LAUNCH_COUNT reaches 3, and buildLibrary sets the count back to 0.
        return prefs.getBoolean(Preferences.PrefKey.FIRST_LAUNCH, true)
                || prefs.getInt(Preferences.PrefKey.LAUNCH_COUNT, 0)
                >= prefs.getInt(Preferences.PrefKey.LAUNCH_SCAN_SET, 3);
    }

    /**
     * Fills the MusicDatabase's ArtistTable from the MediaStore's artists with their track and
     * album counts, telling the listener the number of artists and then each one read. Art
     * already downloaded for an artist is kept.
     */
    public static Boolean buildLibrary(Context context, ProgressListener listener) {
        ArrayList<Artist> artists = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS, MediaStore.Audio.Artists.NUMBER_OF_ALBUMS};
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Audio.Artists.ARTIST_KEY)) {
            // The count is given before any progress, so progress can be shown against it.
            listener.onMaxChanged(cursor.getCount());
            while (cursor.moveToNext()) {
                artists.add(new Artist(cursor.getLong(0), cursor.getString(1), null,
                        cursor.getInt(2), cursor.getInt(3)));
                listener.onProgressChanged(artists.size());
            }
        }
        MusicDatabase.getInstance(context).setArtists(artists);
        // These are reset only after the artists are stored. If the query throws, the flags stay
        // set and the scan stays due.
        Preferences.getInstance().putBoolean(Preferences.PrefKey.FIRST_LAUNCH, false);
        Preferences.getInstance().putInt(Preferences.PrefKey.LAUNCH_COUNT, 0);
        return true;
    }

    public static ArrayList<Song> getSongs(String type, String id) {
        Context context = Preferences.getContext();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // This is a clone because the playlist branch replaces column 0, and PROJECTION itself
        // must keep its order.
        String[] projection = PROJECTION.clone();
        String selection = MUSIC;
        String[] selectionArgs = null;
        String sortOrder = MediaStore.Audio.Media.TITLE_KEY;
        if (type.equalsIgnoreCase("SONGS")) {
            // The column and the direction are stored apart and joined, as "title_key" + " ASC".
            // SONG_SORT_TYPE must therefore begin with a space.
            sortOrder = Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_ORDER,
                    MediaStore.Audio.Media.TITLE_KEY)
                    + Preferences.getInstance().getString(Preferences.PrefKey.SONG_SORT_TYPE, " ASC");
        } else if (type.equalsIgnoreCase("ALBUMS") || type.equalsIgnoreCase("ARTIST")) {
            selection += " AND " + (type.equalsIgnoreCase("ALBUMS") ? MediaStore.Audio.Media.ALBUM_ID
                    : MediaStore.Audio.Media.ARTIST_ID) + "=?";
            selectionArgs = new String[]{id};
        } else if (type.equalsIgnoreCase("GENRES")) {
            // Long.parseLong throws on a non-numeric id. With selection null, genre members are
            // not filtered by IS_MUSIC or by an empty title.
            uri = MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(id));
            selection = null;
        } else if (type.equalsIgnoreCase("PLAYLISTS")) {
            if (id.equals("-1")) {
                // RECENTLY_ADDED_WEEKS weeks back; DATE_ADDED is in seconds
                long weeks = Preferences.getInstance().getInt(Preferences.PrefKey.RECENTLY_ADDED_WEEKS, 1);
                selection = MediaStore.Audio.Media.DATE_ADDED + ">? AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
                // One week is 604800 seconds, so with weeks = 2 the cut-off is now minus 1209600
                // s. This list drops the empty-title filter.
                selectionArgs = new String[]{String.valueOf(System.currentTimeMillis() / 1000 - weeks * 604800)};
                sortOrder = MediaStore.Audio.Media.DATE_ADDED + " DESC";
            } else if (id.equals("-2")) {
                // The database lists are returned as stored, without the hidden-folder filter
                // below.
                return MusicDatabase.getInstance(context).getFavoriteSongs();
            } else if (id.equals("-3")) {
                return MusicDatabase.getInstance(context).getTopPlayed();
            } else if (id.equals("-4")) {
                return MusicDatabase.getInstance(context).getRecentlyPlayed();
            } else {
                // member rows give the song's id in AUDIO_ID, in play order
                projection[0] = MediaStore.Audio.Playlists.Members.AUDIO_ID;
                uri = MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(id));
                selection = null;
                sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
            }
        } else {
            // An unknown list type gives an empty list.
            return new ArrayList<>();
        }
        ArrayList<Song> songs = new ArrayList<>();
        // Columns are read by position, so every projection used here must keep PROJECTION's
        // order.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder)) {
            while (cursor != null && cursor.moveToNext()) {
                Song song = new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getString(4), cursor.getLong(5), cursor.getString(6),
                        cursor.getInt(7), cursor.getLong(8));
                // A song is dropped when its folder's visibility is "hide", in any letter case.
                if (!Preferences.getInstance().getFolderVisibility(new File(song.path).getParent())
                        .equalsIgnoreCase("hide")) {
                    songs.add(song);
                }
            }
        }
        return songs;
    }

    /**
     * True when none of the item's songs is shown, because all lie in hidden folders or it has
     * none; the album and artist lists leave such items out.
     */
    public static boolean hasNoVisibleSongs(String type, String id) {
        // This runs the full getSongs query, including the folder filter.
        return getSongs(type, id).isEmpty();
    }

    /**
     * The albums of the songs of a list, such as an artist's albums, in the order of the songs.
     */
    public static ArrayList<Album> getAlbumsFor(String type, String id) {
        ArrayList<Album> albums = new ArrayList<>();
        ArrayList<Long> albumIds = new ArrayList<>();
        for (Song song : getSongs(type, id)) {
            // Each album is looked up once, at its first song, so albums come in order of first
            // appearance.
            if (albumIds.contains(song.albumId)) {
                continue;
            }
            albumIds.add(song.albumId);
            try (Cursor cursor = Preferences.getContext().getContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{"_id", "album", "artist", "album_art"}, "_id=?",
                    new String[]{String.valueOf(song.albumId)}, null)) {
                // An album id with no row in the album table is skipped.
                if (cursor != null && cursor.moveToFirst()) {
                    albums.add(new Album(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getString(3)));
                }
            }
        }
        return albums;
    }

    public static Song getFirstPlaylistSong(String playlistId) {
        ArrayList<Song> songs = getSongs("PLAYLISTS", playlistId);
        // This is null for an empty or unknown playlist.
        return songs.isEmpty() ? null : songs.get(0);
    }

    /**
     * The song's id while the MediaStore still holds it, else null.
     */
    public static String findAudioId(String songId) {
        try (Cursor cursor = Preferences.getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media._ID + "=?", new String[]{songId}, null)) {
            // This gives null when no row matches or the query returns no cursor.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Keeps the order of the main screen's tabs, as JSON in TITLES.
     */
    public static void saveTitles(String[] titles) {
        // The titles are stored as a JSON array of strings, such as ["Songs","Albums"].
        Preferences.getInstance().putString(Preferences.PrefKey.TITLES, new Gson().toJson(titles));
    }
}
