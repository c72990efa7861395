package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Fills the info dialog from file tags; a null result leaves artist, album and year empty, and
 * stream details are always empty.
 */
final class Audio41205MediaMetadataCallback implements MetadataListener
{
	final Audio41205 activity;
	final AudioItem item;
	
	Audio41205MediaMetadataCallback(Audio41205 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
    @Override
    public final void onMetadata(TrackMetadata meta)
    {
		activity.removeDialog(3);
		activity.clearMetadataTask();

		activity.trackInfoTitle = item.getTitle();

		if (meta != null)
		{
			activity.trackInfoArtist = meta.getArtist();
			activity.trackInfoAlbum = meta.getAlbum();
			activity.trackInfoYear = meta.getYear();
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoStreamDetails = "";
		activity.trackInfoDescription = item.getDescription();

		activity.buildTrackInfoText();

		activity.trackInfoShown = true;
		activity.clearTrackInfoTask();
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
