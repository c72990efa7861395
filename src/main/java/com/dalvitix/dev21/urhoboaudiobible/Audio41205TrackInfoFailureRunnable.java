/*
 * Shows dialog 2 with only the item's title and description, for when fuller track details could
 * not be read.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41205TrackInfoFailureRunnable implements Runnable
{
	final Audio41205 activity;
	final AudioItem item;
	
	Audio41205TrackInfoFailureRunnable(Audio41205 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 and both task references are cleared before dialog 2 is shown.
		activity.removeDialog(3);
		activity.clearMetadataTask();
		activity.clearTrackInfoTask();
		
		activity.trackInfoTitle = item.getTitle();
		// Artist, album, year and stream details are blanked so values left from an earlier track
		// don't appear in the text.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoStreamDetails = "";
		activity.trackInfoDescription = item.getDescription();
		// The text is built from the fields set just above, so it must come after them and before
		// showDialog(2).
		activity.buildTrackInfoText();
		activity.trackInfoShown = true;
		activity.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
