package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Listener for showing track info when track metadata is retrieved.
 */
final class ShowTrackInfoListenerAlt implements MetadataListener {

    private final Audio41182 audio;
    private final AudioItem item;

    ShowTrackInfoListenerAlt(Audio41182 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Every meta field is set on each call, so a null metadata result shows blanks and not values
     * left from an earlier track.
     */
    @Override
    public void onMetadataReceived(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio41182.clearLoadingState(audio);

        audio.trackTitle = item.getTitle();
        if (metadata != null) {
            audio.metaArtist = metadata.getArtist();
            audio.metaAlbum = metadata.getAlbum();
            audio.metaGenre = metadata.getGenre();
        } else {
            audio.metaArtist = "";
            audio.metaAlbum = "";
            audio.metaGenre = "";
        }
        audio.streamText = "";
        audio.trackDescription = item.getSubtitle();

        Audio41182.updateTrackInfoView(audio);

        // The flag is set before updateTrackInfoState runs, so that call sees it already true.
        audio.trackInfoShowing = true;
        Audio41182.updateTrackInfoState(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
