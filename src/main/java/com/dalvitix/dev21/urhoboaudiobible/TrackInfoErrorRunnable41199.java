/*
 * Opens the Audio41199 track info dialog from the item alone and logs this path to analytics with
 * its own label.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoErrorRunnable41199 implements Runnable {
	TrackInfoErrorRunnable41199(Audio41199 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * When reading the file fails, the dialog still opens with title and description and the other fields
	 * blank.
	 */
	public final void run() {
		this.activity.removeDialog(3);
		Audio41199.resetTrackInfo(this.activity);
		// Unlike the metadata and stream callbacks, prepareTrackInfo runs here before the fields
		// are filled, instead of after showingTrackInfo is set.
		Audio41199.prepareTrackInfo(this.activity);
		this.activity.trackTitle = this.item.getTitle();
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackShoutcast = "";
		this.activity.trackDescription = this.item.getDescription();
		Audio41199.populateTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final AudioItem item;
	final Audio41199 activity;
}
