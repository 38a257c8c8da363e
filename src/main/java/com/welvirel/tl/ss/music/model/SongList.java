/*
 * Wraps a list of songs in one Serializable object; getSongs returns the stored list itself, not a
 * copy.
 */
package com.welvirel.tl.ss.music.model;

import java.io.Serializable;
import java.util.ArrayList;

public class SongList implements Serializable {

    private ArrayList<Song> songs;

    public SongList(ArrayList<Song> songs) {
        this.songs = songs;
    }

    public ArrayList<Song> getSongs() {
        return this.songs;
    }
}
