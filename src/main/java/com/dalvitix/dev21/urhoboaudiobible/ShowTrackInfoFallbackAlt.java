package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Runnable for showing track info without metadata after reading it failed.
 */
final class ShowTrackInfoFallbackAlt implements Runnable {

    private final Audio41182 audio;
    private final AudioItem item;

    ShowTrackInfoFallbackAlt(Audio41182 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the same fields as the metadata path, but artist, album, genre and stream text are
     * always empty. Here updateTrackInfoState runs before the flag is set.
     */
    @Override
    public void run() {
        audio.removeDialog(3);
        Audio41182.clearLoadingState(audio);

        Audio41182.updateTrackInfoState(audio);

        audio.trackTitle = item.getTitle();
        audio.metaArtist = "";
        audio.metaAlbum = "";
        audio.metaGenre = "";
        audio.streamText = "";
        audio.trackDescription = item.getSubtitle();

        Audio41182.updateTrackInfoView(audio);

        audio.trackInfoShowing = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
