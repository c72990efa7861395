/*
 * Removes dialog 3, hides the progress indicator and resets the task state. It then sets the
 * owner's title and description from the item, blanks the other fields, prepares the track info,
 * opens dialog 2 and logs the error event. The state reset here runs before the fields are
 * written, not after.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Fallback when track info could not be read: the dialog opens with only the title and description.
 */
final class TrackInfoErrorRunnable3 implements Runnable {
    final Audio41195 owner;
    final AudioItem item;

    TrackInfoErrorRunnable3(Audio41195 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.getTitle();
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.getDescription();
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
