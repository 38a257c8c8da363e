package com.welvirel.tl.ss.music.songCutter.models;

/**
 * One audio file of the song cutter's list. type is IntentKeys.TYPE_INTERNAL or TYPE_EXTERNAL,
 * the MediaStore volume id belongs to; duration is in milliseconds.
 */
public class SongItem {
    public String id;
    public String type;
    public String filePath;
    public String title;
    public String artist;
    /**
     * Kept as text, so it must be parsed before any arithmetic.
     */
    public String duration;
}
