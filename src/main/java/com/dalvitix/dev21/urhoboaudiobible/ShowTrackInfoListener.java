/*
 * Fills the Audio41181 track info dialog once metadata for the item arrives. It removes dialog 3,
 * clears the track info state, and copies the title and description from the item and artist,
 * album and year from the metadata. It then refreshes the views, shows dialog 2 and logs the
 * event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Listener for showing track info when track metadata is retrieved.
 */
final class ShowTrackInfoListener implements MetadataListener {

    private final Audio41181 audio;
    private final AudioItem item;

    ShowTrackInfoListener(Audio41181 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio41181.clearTrackInfoState(audio);

        audio.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and year empty, while title and description still
        // come from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This path always leaves the stream text empty.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        Audio41181.updateTrackInfoViews(audio);

        // The flag is set before resetTrackInfoLayout runs, so that call sees it already true.
        audio.showingTrackInfo = true;
        Audio41181.resetTrackInfoLayout(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
