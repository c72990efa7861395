/*
 * Turns a SHOUTcast status result into an Audio41193 screen's track-info fields: closes dialog 3,
 * ends the task, fills title, status text and description, then opens dialog 2.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class StreamInfoCallback41193 implements StreamInfoListener {
	private final Audio41193 audio;
	private final AudioItem item;
	
	StreamInfoCallback41193(Audio41193 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		audio.removeDialog(3);	
		Audio41193.endTrackInfoTask(audio);
		
		// Compared by identity, so only null or the shared empty() instance falls back to the
		// playlist title with no status text.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			
			// If we have a valid stream title
			if (streamInfo.getSongTitle().length() > 0) {
				// Combine the name from the playlist and the one from the stream server
				audio.trackInfoTitle = item.getTitle() + newLine + newLine + streamInfo.getSongTitle();
			} else {
				// Otherwise, just use the name from the playlist
				audio.trackInfoTitle = item.getTitle();
			}
			
			// Five lines: online when status is nonzero, else offline, then listener counts, peak,
			// maximum and bitrate; e.g. title A with song B gives A, a blank line, then B.
			audio.trackInfoShoutcast = (streamInfo.getStatus() != 0
				? audio.getString(R.string.metadata_status_online)
				: audio.getString(R.string.metadata_status_offline)) + newLine +
			audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + newLine +
			audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + newLine +
			audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + newLine +
			audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		} else {
			// Just use the name from the playlist
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		
		// The status page carries no artist, album or year, so both branches blank them.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";		
		audio.trackInfoDescription = item.getDescription();		
		Audio41193.populateTrackInfo(audio);
		
		audio.showingTrackInfo = true;
		Audio41193.clearTrackInfoFields(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
