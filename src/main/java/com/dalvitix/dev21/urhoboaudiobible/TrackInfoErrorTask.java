/*
 * Removes dialog 3 and calls access$4400 and then access$5100 before any field is set.
 * TrackInfoCallback2 calls access$5100 after access$4800 instead. Artist, album, year and stream
 * status are blanked, and trackInfoShown is set before dialog 2 opens.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Error path for track info: dialog 2 still opens, but only title and description are filled.
 */
final class TrackInfoErrorTask implements Runnable 
{
	final Audio41187 activity;
	final AudioItem currentAudioItem;
	
	TrackInfoErrorTask(Audio41187 act, AudioItem item)
	{
		activity = act;
		currentAudioItem = item;
	}
		
	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Audio41187.access$4400(activity);
		Audio41187.access$5100(activity);
		activity.trackInfoTitle = currentAudioItem.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoStreamStatus = "";
		activity.trackInfoDescription = currentAudioItem.getDescription();
		Audio41187.access$4800(activity);
		activity.trackInfoShown = true;
		activity.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
