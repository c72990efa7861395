package com.dalvitix.dev21.urhoboaudiobible;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of a track, as MediaMetadataRetriever reads them. A tag the file
 * does not have is null.
 */
public class TrackMetadata {
    private final String artist;
    private final String album;
    private final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags from a retriever whose data source is set. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        return new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
