package com.dalvitix.dev21.urhoboaudiobible;

final class MetadataCallback41199 implements MetadataListener {
	MetadataCallback41199(Audio41199 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills track info from media metadata; null metadata leaves artist, album and year empty.
	 */
	public final void onMetadata(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		Audio41199.resetTrackInfo(this.activity);
		this.activity.trackTitle = this.item.getTitle();
		if (metadata != null) {
			this.activity.trackArtist = metadata.getArtist();
			this.activity.trackAlbum = metadata.getAlbum();
			this.activity.trackYear = metadata.getYear();
		} else {
			this.activity.trackArtist = "";
			this.activity.trackAlbum = "";
			this.activity.trackYear = "";
		}

		// Stream details do not apply to this source, so that text is cleared.
		this.activity.trackShoutcast = "";
		this.activity.trackPath = this.item.getPath();
		Audio41199.populateTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		Audio41199.prepareTrackInfo(this.activity);
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final AudioItem item;
	final Audio41199 activity;
}
