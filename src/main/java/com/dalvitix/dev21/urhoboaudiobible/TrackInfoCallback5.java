package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoCallback5 implements StreamInfoListener {
	TrackInfoCallback5(Audio41200 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills the track info fields from stream info and shows dialog 2 after removing dialog 3.
	 */
	public final void onStreamInfo(StreamInfo info) {
		this.activity.removeDialog(3);
		Audio41200.resetTrackInfo(this.activity);
		// Null and the empty instance both fall back to the bare item title with no stream text.
		if (info != null && info != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// The description goes below the title after a blank line, hence two separators.
			if (info.getDescription().length() > 0) {
				this.activity.trackInfoTitle = this.item.getTitle() + separator + separator + info.getDescription();
			} else {
				this.activity.trackInfoTitle = this.item.getTitle();
			}

			String status;
			// Any nonzero status counts as online.
			if (info.getStatus() != 0) {
				status = this.activity.getString(R.string.metadata_status_online);
			} else {
				status = this.activity.getString(R.string.metadata_status_offline);
			}

			this.activity.trackInfoShoutcast = status + separator + this.activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + separator + this.activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + separator + this.activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + separator + this.activity.getString(R.string.metadata_bitrate, info.getBitrate());
		} else {
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoShoutcast = "";
		}

		// Stream info has no artist, album or year, so these stay empty.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoPath = this.item.getPath();
		Audio41200.populateTrackInfo(this.activity);
		this.activity.showingTrackInfo = true;
		Audio41200.prepareTrackInfo(this.activity);
		this.activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}

	final AudioItem item;
	final Audio41200 activity;
}
