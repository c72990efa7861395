/*
 * Receives media metadata for one item. It removes dialog 3 and the progress indicator, fills the
 * owner's track info fields, opens dialog 2 and logs an analytics event. Title and description
 * always come from the item, and a null result leaves artist, album and year empty instead of
 * failing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class MetadataCallback2 implements MetadataListener {
    final Audio41195 owner;
    final AudioItem item;

    MetadataCallback2(Audio41195 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            owner.trackInfoArtist = metadata.getArtist();
            owner.trackInfoAlbum = metadata.getAlbum();
            owner.trackInfoYear = metadata.getYear();
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Stream info text is always blanked here, so text from an earlier stream lookup is not
        // shown with metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
