/*
 * Receives tag metadata for an Audio41186 item, fills title, artist, album, year and description,
 * refreshes the views and shows dialog 2.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoPlainCallback
	implements MetadataListener
{
	final Audio41186 host;
	final AudioItem item;
	
	TrackInfoPlainCallback(Audio41186 host, AudioItem item) {
		this.host = host;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata meta) {
		host.removeDialog(3);
		host.clearTrackInfoRefs();
		host.trackInfoTitle = item.getTitle();
		
		// Null metadata blanks artist, album and year instead of failing; stream details are blank
		// in either case.
		if (meta != null) {
			host.trackInfoArtist = meta.getArtist();
			host.trackInfoAlbum = meta.getAlbum();
			host.trackInfoYear = meta.getYear();
		}
		else {
			host.trackInfoArtist = "";
			host.trackInfoAlbum = "";
			host.trackInfoYear = "";
		}
		
		host.trackInfoStreamDetails = "";
		host.trackInfoDescription = item.getDescription();
		host.updateTrackInfoViews();
		host.isTrackInfoShown = true;
		host.stopLoadingIndicator();
		host.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
