/*
 * Unlike the metadata and stream callbacks, it resets the layout before filling the fields rather
 * than after. The analytics label marks this error path.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * On a failed lookup, shows the info dialog with only the item's title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Audio41180 remoteplayAudio, AudioItem item) {
        audio = remoteplayAudio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio41180.clearTrackInfoState(audio);
        Audio41180.resetTrackInfoLayout(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio41180.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The label separates this path from the metadata and stream paths in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio41180 audio;
    final AudioItem item;
}
