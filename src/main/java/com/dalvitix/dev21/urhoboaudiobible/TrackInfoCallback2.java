/*
 * Receives metadata for currentAudioItem. It removes dialog 3 and calls access$4400, fills the
 * track-info fields of Audio41187, then calls access$4800, sets trackInfoShown, calls access$5100
 * and opens dialog 2. Stream status is always cleared here, and an analytics event is sent last.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoCallback2 implements MetadataListener 
{
	final Audio41187 activity;
	final AudioItem currentAudioItem;
	
	TrackInfoCallback2(Audio41187 act, AudioItem item)
	{
		activity = act;
		currentAudioItem = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata) 
	{
		activity.removeDialog(3);
		Audio41187.access$4400(activity);
		activity.trackInfoTitle = currentAudioItem.getTitle();
		// A null result still opens the dialog, with artist, album and year left blank.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.getArtist();
			activity.trackInfoAlbum = metadata.getAlbum();
			activity.trackInfoYear = metadata.getYear();
		}
		else 
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoStreamStatus = "";
		activity.trackInfoDescription = currentAudioItem.getDescription();
		Audio41187.access$4800(activity);
		activity.trackInfoShown = true;
		Audio41187.access$5100(activity);
		activity.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
