package com.welvirel.tl.ss.main.favorite;

/**
 * A favourite album, artist or genre on the favourites tab: type names the screen it opens
 * (AlbumActivity, or the list type ActivityCommon is called with), id is that list's id, and
 * label the kind shown to the user (album, artist, genres).
 */
public class LibraryItem {

    public String title;
    public String type;
    public String id;
    public String imageUrl;
    public String subtitle;
    public String albumArtist;
    public String label;

    /**
     * Seven Strings in a row: arguments passed in the wrong order still compile, so callers must
     * keep this order.
     */
    public LibraryItem(String title, String type, String id, String imageUrl, String subtitle,
                       String albumArtist, String label) {
        this.title = title;
        this.type = type;
        this.id = id;
        this.imageUrl = imageUrl;
        this.subtitle = subtitle;
        this.albumArtist = albumArtist;
        this.label = label;
    }
}
