/*
 * Fills the activity's track info fields for one item from received metadata and then shows dialog
 * 2. Dialog 3 is removed and the fields are cleared first, so no values from an earlier lookup
 * remain. An analytics event is logged at the end.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41183MetadataCallback implements MetadataListener
{
	final Audio41183 activity;
	final AudioItem item;
	
	Audio41183MetadataCallback(Audio41183 a, AudioItem i)
	{
		activity = a;
		item = i;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.getTitle();
		// Null metadata still opens the dialog, showing only the title and description.
		if(metadata != null)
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
		// Metadata results always leave the shoutcast field blank; only the stream info callback
		// fills it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.fillTrackInfo();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
