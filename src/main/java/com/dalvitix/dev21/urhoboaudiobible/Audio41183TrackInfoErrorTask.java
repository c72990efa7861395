/*
 * Shows dialog 2 for one item when track info cannot be read. It removes dialog 3, resets and
 * prepares the dialog, then sets the fields to the item's title and description with every other
 * field blank. It then marks the info as showing and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Fallback when track info cannot be read: dialog 2 opens with only the title and description.
 */
final class Audio41183TrackInfoErrorTask implements Runnable
{
	final Audio41183 activity;
	final AudioItem item;
	
	Audio41183TrackInfoErrorTask(Audio41183 a, AudioItem i)
	{
		activity = a;
		item = i;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Unlike the callbacks, which call prepareTrackInfoDialog after fillTrackInfo, this path
		// prepares the dialog before the fields are set.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.fillTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
