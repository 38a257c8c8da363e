package com.welvirel.tl.ss.main.favorite;

/**
 * A favourited album, artist or genre as the favourites grid shows it: type names the screen
 * that opens it (AlbumActivity, or the list type ActivityCommon is called with), id is that
 * list's id, label the kind shown to the user (album, artist, genres).
 */
public class FavoriteItem {
    public String title;
    public String type;
    public String id;
    public String imageUrl;
    public String subtitle;
    public String albumArtist;
    public String label;

    public FavoriteItem(String title, String type, String id, String imageUrl, String subtitle,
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
