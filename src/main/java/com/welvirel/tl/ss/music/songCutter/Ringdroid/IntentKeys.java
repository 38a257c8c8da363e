package com.welvirel.tl.ss.music.songCutter.Ringdroid;

/**
 * Intent extra names and the volume types of the song cutter.
 */
public class IntentKeys {
    public static final String RINGTONE_URI = "RINGTONE_URI";
    /**
     * Values of SongItem.type: the MediaStore volume a song came from.
     */
    public static final String TYPE_INTERNAL = "internal";
    public static final String TYPE_EXTERNAL = "external";
}
