package com.welvirel.tl.ss.music.library;

import android.content.ContentResolver;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Deletes song files. A file the app may not delete directly, such as one on a removable card, is
 * deleted through a folder tree the user granted (request code 29); the song's MediaStore row goes
 * with the file.
 */
public class FileUtils {

    public static boolean deleteFile(File file) {
        ContentResolver resolver = Preferences.getContext().getContentResolver();
        // The granted tree is tried only when deleting the file directly fails.
        boolean deleted = file.delete() || deleteInGrantedTree(resolver, file);
        if (deleted) {
            // The MediaStore row is removed by path, and only after the file is gone.
            resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Media.DATA + "=?", new String[]{file.getAbsolutePath()});
        }
        return deleted;
    }

    /**
     * A path /storage/VOLUME/dir/name is the document VOLUME:dir/name of a tree on that volume.
     */
    private static boolean deleteInGrantedTree(ContentResolver resolver, File file) {
        // The limit of 4 keeps the rest of the path whole. For example, /storage/card/Music/a.mp3
        // splits into "", "storage", "card" and "Music/a.mp3", which gives card:Music/a.mp3.
        String[] parts = file.getAbsolutePath().split("/", 4);
        if (parts.length < 4 || !parts[1].equals("storage")) {
            return false;
        }
        String documentId = parts[2] + ":" + parts[3];
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            Uri tree = permission.getUri();
            // Only write grants are used, and only those whose tree document id is a prefix of the
            // file's id.
            if (!permission.isWritePermission()
                    || !documentId.startsWith(DocumentsContract.getTreeDocumentId(tree))) {
                continue;
            }
            try {
                return DocumentsContract.deleteDocument(resolver,
                        DocumentsContract.buildDocumentUriUsingTree(tree, documentId));
            } catch (Exception e) {
                Logger.logError(e.getMessage());
            }
        }
        return false;
    }
}
