package com.dalvitix.dev21.urhoboaudiobible;

/**
 * The listener to asynchronously show the metadata information for a streamed ShoutCast playlist item.
 *
 */
/*package*/ final class ShowOnlineTrackInfo203 implements StreamInfoListener {
	/**
	 * The activity and playlist item are fixed at construction, so the callback always describes
	 * the item it was created for.
	 */
	final Audio41203 audio;
	final AudioItem item;
	
	/*package*/ ShowOnlineTrackInfo203(final Audio41203 a, final AudioItem i) {
		audio = a;
		item  = i;
	}

	// Post the result from the asynchronous ShoutCast metadata fetch.
	@Override
	public final void onStreamInfo(StreamInfo info) {
		// Remove the progress dialog.
		audio.removeDialog(3);
		Audio41203.resetTrackInfo(audio);
		
		// We got the information.
		if (null != info && info != StreamInfo.empty()) {
			// The platform line separator is used for every break in the title and the status
			// block.
			final String lb = System.getProperty("line.separator");
			
			// An empty song title leaves only the playlist title. Otherwise the title, a blank
			// line and the song title follow, so "Station" and "Song" give "Station", "", "Song".
			if (info.getSongTitle().length() > 0) {
				audio.trackInfoTitle = item.getTitle() + lb + lb + info.getSongTitle();
			} else {
				audio.trackInfoTitle = item.getTitle();
			}

			// Any non-zero status reads as online and only zero as offline. Five entries are
			// joined by separators, with none after the bitrate.
			audio.trackInfoShoutcast = (info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) + lb +
				audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + lb +
				audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + lb +
				audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + lb +
				audio.getString(R.string.metadata_bitrate, info.getBitrate());
			
		} else {
			// Otherwise simply use the title provided by the playlist.
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		
		// Stream info has no artist, album or year, so these are always blank on this path.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear   = "";
		audio.trackInfoDescription = item.getDescription();

		Audio41203.updateTrackInfoFields(audio);
		
		// Show the new track information.
		audio.showingTrackInfo = true;
		// The fields and the flag are set before the dialog is refreshed and shown.
		Audio41203.updateTrackInfoDialog(audio);
    	audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
