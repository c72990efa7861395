/*
 * Turns a stream's status report into the track-info fields, then shows dialog 2 and logs the
 * event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41189StreamInfoCallback implements StreamInfoListener {
	final AudioItem item;
	final Audio41189 audio;

	Audio41189StreamInfoCallback(Audio41189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		audio.removeDialog(3);
		Audio41189.resetTrackState(audio);
		// This is an identity test: only a non-null object other than the shared
		// StreamInfo.empty() instance counts as data. Otherwise the title comes from the item
		// alone and the stats are blank.
		if (info != null && info != StreamInfo.empty()) {
			final String separator = System.getProperty("line.separator");
			// A song title is appended after an empty line; for example, item "Station" and song
			// "Tune" give "Station", an empty line, then "Tune".
			if(info.getSongTitle().length() > 0) {
				audio.trackTitle = item.getTitle() + separator + separator + info.getSongTitle();
			} else {
				audio.trackTitle = item.getTitle();
			}
			// The stats are five lines: online or offline depending on whether the status is
			// non-zero, then current and unique listeners, peak listeners, maximum listeners and
			// bitrate.
			audio.streamStats = (info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + separator + 
					audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + separator + 
					audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + separator + 
					audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + separator + 
					audio.getString(R.string.metadata_bitrate, info.getBitrate());
		} else {
			audio.trackTitle = item.getTitle();
			audio.streamStats = "";
		}
		// Streams fill no artist, album or year, so these are cleared.
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackDescription = item.getDescription();
		Audio41189.updateDialogFields(audio);
		audio.trackInfoShown = true;
		Audio41189.prepareTrackDialog(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}

}
