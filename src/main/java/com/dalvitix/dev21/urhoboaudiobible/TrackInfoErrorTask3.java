package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Runnable to display the basic track info on the main thread when the
 * metadata could not be read
 */
final class TrackInfoErrorTask3 implements Runnable {

    final Audio41196 audio;
    final AudioItem item;

    TrackInfoErrorTask3 (Audio41196 audio1, AudioItem item) {
        super ();
        audio = audio1;
        this.item = item;
    }

    /**
     * This must run on the main thread because it changes dialogs. Only the title and description are
     * shown, and every other field is blank.
     */
    public final void run () {
        // Dismiss the dialog
        audio.removeDialog (3);
        // Clear any current track info
        audio.clearTrackInfo ();
        // Here the dialog refresh comes right after clearing, before the new fields are applied.
        audio.updateTrackInfoDialog ();
        // Display the track info dialog box
        audio.trackInfoTitle = item.getTitle ();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription ();
        audio.applyTrackInfo ();
        audio.showingTrackInfo = true;
        audio.showDialog (2);
        Analytics.trackEvent ("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
