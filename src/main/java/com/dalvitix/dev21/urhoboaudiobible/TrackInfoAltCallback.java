/*
 * Receives stream info for an Audio41187 item and fills the host's track-info fields before
 * showing dialog 2. With usable info, the song title is added under the item title and a status
 * text is built with one line each for online state, listeners, peak, maximum and bitrate. With
 * null or empty info only the item title is kept and the status is blank. Description always comes
 * from the item.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoAltCallback
	implements StreamInfoListener
{
	final Audio41187 host;
	final AudioItem item;
	
	TrackInfoAltCallback(Audio41187 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo si) {
		host.removeDialog(3);
		Audio41187.access$4400(host);
	
		// Reference comparison, so only the exact StreamInfo.empty() result counts as no data.
		if ((si != null) && (si != StreamInfo.empty())) {
			String lineBreak = System.getProperty("line.separator");
			String displayStr = "";
			
			if (si.getSongTitle().length() > 0) {
				// Example: item "Psalm 23" with song "Verse 1" gives "Psalm 23", a blank line,
				// then "Verse 1".
				host.trackInfoTitle = item.getTitle() + lineBreak + lineBreak + si.getSongTitle();
			}
			else {
				host.trackInfoTitle = item.getTitle();
			}
			
			// Any non-zero status reads as online, zero as offline.
			displayStr = (si.getStatus() != 0) ?
				host.getString(R.string.metadata_status_online) :
				host.getString(R.string.metadata_status_offline);
			displayStr += lineBreak;
			displayStr += host.getString(R.string.metadata_current_listeners, new Object[]{si.getCurrentListeners(), si.getUniqueListeners()});
			displayStr += lineBreak;
			displayStr += host.getString(R.string.metadata_peak_listeners, new Object[]{si.getPeakListeners()});
			displayStr += lineBreak;
			displayStr += host.getString(R.string.metadata_max_listeners, new Object[]{si.getMaxListeners()});
			displayStr += lineBreak;
			displayStr += host.getString(R.string.metadata_bitrate, new Object[]{si.getBitrate()});
			host.trackInfoStreamStatus = displayStr;
		}
		else {
			host.trackInfoTitle = item.getTitle();
			host.trackInfoStreamStatus = "";
		}
		// Stream info has no tags, so artist, album and year are always cleared here.
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoDescription = item.getDescription();
		Audio41187.access$4800(host);
		// Marked shown before showDialog(2), after all fields are set.
		host.trackInfoShown = true;
		Audio41187.access$5100(host);
		host.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
