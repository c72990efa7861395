/*
 * Holds the six strings of one track's info, fixed at construction and handed out through
 * package-level getters. Values are stored exactly as given, with no checks; TrackInfoCallbackF,
 * for one, passes tag values straight through and an empty stream status for files.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * The six fields of Radio62127's track info dialog.
 */
final class TrackInfo {
    private final String title;
    private final String artist;
    private final String album;
    private final String year;
    private final String shoutcast;
    private final String comment;

    TrackInfo(String title, String artist, String album, String year, String shoutcast, String comment) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.shoutcast = shoutcast;
        this.comment = comment;
    }

    String getTitle() {
        return title;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    String getShoutcast() {
        return shoutcast;
    }

    String getComment() {
        return comment;
    }
}
