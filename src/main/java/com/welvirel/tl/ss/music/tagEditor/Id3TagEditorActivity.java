/*
 * Loads the song's current tag into six fields and, on save, writes them back into the file and
 * then into its MediaStore row. KEYS, COLUMNS and the inputs array share one index order, so
 * position i is the same field in the tag, the row and the screen. save tries a direct write
 * first; any failure opens the grant dialog, whose folder result comes back to onActivityResult.
 * That path edits a cache copy and streams it over the song through the granted tree. onSaved runs
 * only after one of the two writes succeeds.
 */
package com.welvirel.tl.ss.music.tagEditor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ssms.slc.oneui3.R;
import com.welvirel.tl.ss.music.dialogs.GrantPermissionDialog;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edits the title, artist, album, genre, year and track of the file SONG_PATH (album ALBUM_ID),
 * writes them into the file's tag and its MediaStore row and returns RESULT_OK. When the file
 * can't be written directly, the storage folder is asked for (GrantPermissionDialog, code 29) and
 * the file is written through it; declining the grant closes the editor.
 */
public class Id3TagEditorActivity extends AppCompatActivity {

    /**
     * Tag fields in screen order; the edit-text ids in onCreate must follow the same order.
     */
    private static final FieldKey[] KEYS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM,
            FieldKey.GENRE, FieldKey.YEAR, FieldKey.TRACK};
    /**
     * MediaStore columns by the same index; the null at index 3 leaves genre out of the row
     * update, and indices 4 and 5 are numeric columns.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, null, MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.TRACK};

    private String songPath;
    /**
     * Filled in onCreate before the tag is read, since reading writes straight into these views.
     */
    private final EditText[] inputs = new EditText[KEYS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_editor);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.edit_tags);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        int[] ids = {R.id.edit_title, R.id.edit_artist, R.id.edit_album, R.id.edit_genre, R.id.edit_year, R.id.edit_track};
        for (int i = 0; i < ids.length; i++) {
            inputs[i] = findViewById(ids[i]);
        }
        findViewById(R.id.button_save).setOnClickListener(v -> save());

        songPath = getIntent().getStringExtra("SONG_PATH");
        // With no extra the id is -1 and the album-art URI simply ends in -1.
        long albumId = getIntent().getLongExtra("ALBUM_ID", -1);
        ImageView art = findViewById(R.id.album_art);
        art.setImageURI(ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId));
        try {
            Tag tag = AudioFileIO.read(new File(songPath)).getTag();
            // A file without any tag leaves every field blank rather than failing.
            for (int i = 0; i < KEYS.length && tag != null; i++) {
                inputs[i].setText(tag.getFirst(KEYS[i]));
            }
        } catch (Exception e) {
            Log.e("TagEditor", "Can't read " + songPath, e);
            Toast.makeText(this, R.string.tag_read_error, Toast.LENGTH_SHORT).show();
            // An unreadable file closes the editor at once, so save never runs on a path that
            // could not be parsed.
            finish();
        }
    }

    private void save() {
        // Only the title is required; every other field may be left empty.
        if (inputs[0].getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.tag_title_required, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            writeTags(new File(songPath));
        } catch (Exception e) {
            Log.e("TagEditor", "Can't write " + songPath + ", asking for the folder", e);
            new GrantPermissionDialog(this).show(getSupportFragmentManager(), "GRANT_PERMISSION");
            return;
        }
        onSaved();
    }

    private void writeTags(File file) throws Exception {
        AudioFile audioFile = AudioFileIO.read(file);
        // A file with no tag gets a default one, so the loop always has a tag to set fields on.
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        for (int i = 0; i < KEYS.length; i++) {
            String value = inputs[i].getText().toString().trim();
            // An emptied field removes that frame from the tag instead of storing an empty value.
            if (value.isEmpty()) {
                tag.deleteField(KEYS[i]);
            } else {
                tag.setField(KEYS[i], value);
            }
        }
        // Nothing reaches the file until commit.
        audioFile.commit();
    }

    /** Puts the new values into the song's MediaStore row, then returns RESULT_OK. */
    private void onSaved() {
        ContentValues values = new ContentValues();
        for (int i = 0; i < KEYS.length; i++) {
            String value = inputs[i].getText().toString().trim();
            // Empty year or track is left out of the row; empty artist or album is stored as an
            // empty string.
            if (COLUMNS[i] == null || (value.isEmpty() && i >= 4)) {
                continue;
            }
            if (i >= 4) {
                try {
                    // Year and track go in as integers; text such as "2k" is skipped for the row
                    // even though the tag already holds it.
                    values.put(COLUMNS[i], Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    continue;
                }
            } else {
                values.put(COLUMNS[i], value);
            }
        }
        // The row is found by its file path, not by id, so it matches only when DATA equals
        // songPath exactly.
        getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media.DATA + "=?", new String[]{songPath});
        Toast.makeText(this, R.string.tags_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The folder chosen in the grant dialog: its access is kept, the tags are written into a copy
     * in the cache and the copy is written over the song through the folder.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the grant dialog's request is handled here.
        if (requestCode != 29) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            // Cancelling the folder picker closes the editor without saving.
            finish();
            return;
        }
        Uri treeUri = data.getData();
        // Taking the permission persistently keeps the folder writable after this activity ends.
        getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        String name = new File(songPath).getName();
        // The copy keeps the song's extension because the tag library chooses its reader by file
        // extension; for "a.mp3" the copy is "tag_edit.mp3".
        File copy = new File(getCacheDir(), "tag_edit" + name.substring(name.lastIndexOf('.')));
        try {
            copyStream(new FileInputStream(songPath), new FileOutputStream(copy));
            writeTags(copy);
            Uri document = documentUri(treeUri, songPath);
            // Mode "w" writes the edited copy over the original document.
            copyStream(new FileInputStream(copy), getContentResolver().openOutputStream(document, "w"));
            onSaved();
        } catch (Exception e) {
            Log.e("TagEditor", "Can't write " + songPath + " through " + treeUri, e);
            // On failure the editor stays open with its fields intact.
            Toast.makeText(this, R.string.tag_write_error, Toast.LENGTH_SHORT).show();
        } finally {
            // The cache copy is removed whether or not the write worked.
            copy.delete();
        }
    }

    /** The document of a file on the primary storage under the granted folder tree. */
    private static Uri documentUri(Uri treeUri, String path) {
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        String root = Environment.getExternalStorageDirectory().getPath() + "/";
        // Only primary-volume trees and paths under the primary storage root are accepted;
        // anything else throws and is reported as a write error.
        if (!treeId.startsWith("primary:") || !path.startsWith(root)) {
            throw new IllegalArgumentException(path + " is not under " + treeUri);
        }
        // The document id is "primary:" plus the path relative to the root, e.g. root "/sdcard/"
        // and "/sdcard/Music/a.mp3" give "primary:Music/a.mp3".
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, "primary:" + path.substring(root.length()));
    }

    private static void copyStream(InputStream in, OutputStream out) throws Exception {
        // Both streams are closed even when reading or writing throws.
        try (InputStream i = in; OutputStream o = out) {
            byte[] buffer = new byte[65536];
            // Copies in 64 KiB chunks until read reports no more bytes.
            for (int n; (n = i.read(buffer)) > 0; ) {
                o.write(buffer, 0, n);
            }
        }
    }
}
