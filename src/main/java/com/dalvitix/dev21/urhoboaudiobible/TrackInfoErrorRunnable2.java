/*
 * Shows dialog 2 for an item on Audio41186 after track info could not be read, logging the event
 * under its own error label.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoErrorRunnable2
	implements Runnable
{
	final Audio41186 host;
	final AudioItem item;
	
	TrackInfoErrorRunnable2(Audio41186 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}
	
	/**
	 * Error path. It shows the dialog with only the item's title and description filled in.
	 */
	public final void run() {
		host.removeDialog(3);
		host.clearTrackInfoRefs();
		host.stopLoadingIndicator();
		host.trackInfoTitle = item.getTitle();
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoStreamDetails = "";
		host.trackInfoDescription = item.getDescription();
		// All fields are set before the views are refreshed from them, so no stale values remain
		// from an earlier item.
		host.updateTrackInfoViews();
		host.isTrackInfoShown = true;
		host.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
