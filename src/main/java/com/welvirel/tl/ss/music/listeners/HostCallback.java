package com.welvirel.tl.ss.music.listeners;

/**
 * The activity hosting a song list, told when a song is picked to play.
 */
public interface HostCallback {

    /**
     * Carries no song; only signals that one was picked.
     */
    void onSongSelected();
}
