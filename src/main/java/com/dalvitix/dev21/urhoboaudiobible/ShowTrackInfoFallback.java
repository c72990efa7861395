package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Runnable for showing track info without metadata after reading it failed.
 */
final class ShowTrackInfoFallback implements Runnable {

    private final Audio41181 audio;
    private final AudioItem item;

    ShowTrackInfoFallback(Audio41181 audio, AudioItem item) {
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
        Audio41181.clearLoadingState(audio);

        Audio41181.updateTrackInfoState(audio);

        audio.trackTitle = item.getTitle();
        audio.metaArtist = "";
        audio.metaAlbum = "";
        audio.metaGenre = "";
        audio.streamText = "";
        audio.trackDescription = item.getSubtitle();

        Audio41181.updateTrackInfoView(audio);

        audio.trackInfoShowing = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
