/*
 * Builds the track info fields for one item from stream info and then shows dialog 2. Dialog 3 is
 * removed and the fields are cleared first. With usable info, the song title is appended to the
 * item title, and a multi-line summary of status, listeners, peak, maximum and bitrate fills the
 * shoutcast field. Artist, album and year are always blank, and an analytics event is logged at
 * the end.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41183TrackInfoCallback implements StreamInfoListener
{
	final Audio41183 activity;
	final AudioItem item;
	
	Audio41183TrackInfoCallback(Audio41183 a, AudioItem i)
	{
		activity = a;
		item = i;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo info)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Both null and the StreamInfo.empty() instance, compared by reference, count as no info.
		if(info == null || info == StreamInfo.empty())
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			final String newLine = System.getProperty("line.separator");
			String shoutcastTitle = info.getSongTitle();
			// For example, item title "A" and song "B" give "A", a blank line, then "B"; an empty
			// song title leaves just "A".
			if(shoutcastTitle.length() > 0)
				activity.trackInfoTitle = item.getTitle() + newLine + newLine + shoutcastTitle;
			else
				activity.trackInfoTitle = item.getTitle();
			String shoutcastAvailability;
			// Any nonzero status counts as online.
			if(info.getStatus() != 0)
				shoutcastAvailability = activity.getString(R.string.metadata_status_online);
			else
				shoutcastAvailability = activity.getString(R.string.metadata_status_offline);
			// Five lines are joined with the platform line separator: availability, current and
			// unique listeners, peak, maximum and bitrate.
			activity.trackInfoShoutcast = shoutcastAvailability + newLine + activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newLine + activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newLine + activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newLine + activity.getString(R.string.metadata_bitrate, info.getBitrate());
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.fillTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
