/*
 * Takes the media metadata for one item, fills the Audio41180 track-info fields and opens dialog 2
 * after removing dialog 3. Artist, album and year come from the metadata, or are empty when it is
 * null. Title and description always come from the item, and the stream text is always empty.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class MetadataCallback implements MetadataListener {
    MetadataCallback(Audio41180 remoteplayAudio, AudioItem item) {
        audio = remoteplayAudio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        Audio41180.clearTrackInfoState(audio);
        audio.trackInfoTitle = item.getTitle();
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.getArtist();
            audio.trackInfoAlbum = trackMetadata.getAlbum();
            audio.trackInfoYear = trackMetadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio41180.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio41180.resetTrackInfoLayout(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio41180 audio;
    final AudioItem item;
}
