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
     * Shows the same fields as the metadata path, but artist, album, year and stream text are
     * always empty. Here resetTrackInfoLayout runs before the flag is set.
     */
    @Override
    public void run() {
        audio.removeDialog(3);
        Audio41181.clearTrackInfoState(audio);

        Audio41181.resetTrackInfoLayout(audio);

        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();

        Audio41181.updateTrackInfoViews(audio);

        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
