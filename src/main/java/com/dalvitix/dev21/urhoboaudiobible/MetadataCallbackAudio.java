/*
 * Fills the screen's track info fields from retrieved metadata for the given item and opens the
 * track info dialog with id 2, after closing the loading dialog with id 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Callback listener for MediaMetadata retrieval
 */
final class MetadataCallbackAudio implements MetadataListener {

    final Audio41196 audio;
    final AudioItem item;

    MetadataCallbackAudio (Audio41196 audio1, AudioItem item) {
        super ();
        audio = audio1;
        this.item = item;
    }

    public final void onMetadata (TrackMetadata metadata) {
        // Dismiss the loading dialog
        audio.removeDialog (3);
        // Clear any current track info
        audio.clearTrackInfo ();
        // Fill in the track info
        audio.trackInfoTitle = item.getTitle ();
        // A null result still shows the dialog, with blank artist, album and year; title and
        // description always come from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist ();
            audio.trackInfoAlbum = metadata.getAlbum ();
            audio.trackInfoYear = metadata.getYear ();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription ();
        // Display track info
        audio.applyTrackInfo ();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoDialog ();
        audio.showDialog (2);
        // Log
        Analytics.trackEvent ("Audio", "Show Track Info", "MediaMetadata");
    }
}
