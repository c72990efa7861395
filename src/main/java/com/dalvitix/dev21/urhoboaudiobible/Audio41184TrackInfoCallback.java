/*
 * Fills Audio41184's track info fields for one item from stream info and shows dialog 2. Dialog 3
 * is removed and the fields are reset first. Usable info appends the song title to the item title
 * and builds a multi-line listener and bitrate summary. Artist, album and year stay blank, the
 * track info task is cleared before the dialog is shown, and an analytics event is logged.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41184TrackInfoCallback implements StreamInfoListener
{
	final Audio41184 activity;
	final AudioItem item;

	Audio41184TrackInfoCallback(Audio41184 a, AudioItem i)
	{
		activity = a;
		item = i;
	}

	@Override
	public final void onStreamInfo(final StreamInfo info)
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Null, or the StreamInfo.empty() instance compared by reference, leaves only the item's
		// title and an empty summary.
		if(info == null || info == StreamInfo.empty())
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			final String newLine = System.getProperty("line.separator");
			String shoutcastTitle = info.getSongTitle();
			// For example, item "A" and song "B" give "A", a blank line, then "B"; without a song
			// title only "A" is shown.
			if(shoutcastTitle.length() > 0)
				activity.trackInfoTitle = item.getTitle() + newLine + newLine + shoutcastTitle;
			else
				activity.trackInfoTitle = item.getTitle();
			String shoutcastAvailability;
			// A nonzero status reads as online and zero as offline.
			if(info.getStatus() != 0)
				shoutcastAvailability = activity.getString(R.string.metadata_status_online);
			else
				shoutcastAvailability = activity.getString(R.string.metadata_status_offline);
			// The five summary lines are joined with the platform line separator: availability,
			// current and unique listeners, peak, maximum and bitrate.
			activity.trackInfoShoutcast = shoutcastAvailability + newLine + activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newLine + activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newLine + activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newLine + activity.getString(R.string.metadata_bitrate, info.getBitrate());
		}
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = item.getDescription();
		activity.populateTrackInfoViews();
		activity.trackInfoShowing = true;
		activity.clearTrackInfoTask();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
