package com.welvirel.tl.ss.music.listeners;

/**
 * Told when a deletion of songs has ended, so the list can reload.
 */
public interface SongDeletionListener {

    /**
     * Not always called: a deletion started from a plain context has no listener.
     */
    void onSongDeleted();
}
