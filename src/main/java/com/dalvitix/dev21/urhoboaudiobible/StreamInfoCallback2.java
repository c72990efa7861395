/*
 * Receives stream info for currentAudioItem, removes dialog 3, calls resetTrackState, fills the
 * track-info fields of Audio41188 and opens dialog 2. A null or empty result keeps only the item
 * title and a blank status text. Otherwise the song title is added under the item title, and a
 * status block is built from the counters in the info.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class StreamInfoCallback2 implements StreamInfoListener 
{
	final Audio41188 activity;
	final AudioItem currentAudioItem;
	
	StreamInfoCallback2(Audio41188 act, AudioItem item)
	{
		activity = act;
		currentAudioItem = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info) 
	{
		activity.removeDialog(3);
		Audio41188.resetTrackState(activity);
		if (info == null || info == StreamInfo.empty())
		{
			activity.trackInfoTitle = currentAudioItem.getTitle();
			activity.trackInfoShoutcast = "";
		}
		else
		{
			final String br = System.getProperty("line.separator");
			
			// For item title A and song title B, this gives A, two line separators, then B. An
			// empty song title leaves just A.
			if (info.getSongTitle().length() > 0)
				activity.trackInfoTitle = currentAudioItem.getTitle() + br + br + info.getSongTitle();
			else
				activity.trackInfoTitle = currentAudioItem.getTitle();
			
			// A non-zero status reads as online and zero as offline. Each later line is one
			// formatted string resource.
			activity.trackInfoShoutcast = (info.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : 
					activity.getString(R.string.metadata_status_offline)) + br +
			activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + br +
			activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + br +
			activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + br +
			activity.getString(R.string.metadata_bitrate, info.getBitrate());
		}
		// Artist, album and year are always blank for streams.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoDescription = currentAudioItem.getDescription();
		Audio41188.updateDialogFields(activity);
		activity.showingTrackInfo = true;
		Audio41188.prepareTrackDialog(activity);
		activity.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}

}
