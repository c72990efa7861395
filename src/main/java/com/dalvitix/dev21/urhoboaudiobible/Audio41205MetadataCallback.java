/*
 * Turns stream status for an item into the activity's track-info fields, then closes dialog 3,
 * drops the finished task and shows dialog 2. A null info, or the very object StreamInfo.empty()
 * returns (== compares references), leaves only the item title. Otherwise the title gains the song
 * title after two line breaks, and the stream details become an online or offline line followed by
 * listener counts and bitrate, one per line. Artist, album and year are emptied in both cases, and
 * the item's description is always copied.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41205MetadataCallback implements StreamInfoListener
{
	final Audio41205 activity;
	final AudioItem item;
	
	Audio41205MetadataCallback(Audio41205 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		activity.removeDialog(3);
		activity.clearMetadataTask();

		String NL = System.getProperty("line.separator");

		if ((info == null) || ( info == StreamInfo.empty() ))
		{
			activity.trackInfoTitle = item.getTitle();
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoStreamDetails = "";
		}
		else
		{
			String basicInfo = "";
			String extraInfo = "";

			if (info.getSongTitle().length() > 0)
			{
				basicInfo = item.getTitle() + NL + NL + info.getSongTitle();
			}
			else
			{
				basicInfo = item.getTitle();
			}

			// Any non-zero status counts as online.
			if (info.getStatus() != 0)
			{
				extraInfo = activity.getString(R.string.metadata_status_online) + NL;
			}
			else
			{
				extraInfo = activity.getString(R.string.metadata_status_offline) + NL;
			}
			extraInfo += activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + NL;
			extraInfo += activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + NL;
			extraInfo += activity.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + NL;
			extraInfo += activity.getString(R.string.metadata_bitrate, info.getBitrate());

			activity.trackInfoTitle = basicInfo;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoStreamDetails = extraInfo;
		}

		activity.trackInfoDescription = item.getDescription();

		activity.buildTrackInfoText();
		
		activity.trackInfoShown = true;
		activity.clearTrackInfoTask();
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "7.html");
	}
}
