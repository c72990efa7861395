package com.dalvitix.dev21.urhoboaudiobible;

/**
 * The listener to asynchronously show the metadata information for a media metadata playlist item.
 *
 */
/*package*/ final class TrackInfoListener implements MetadataListener {
	final Audio41204 audio;
	final AudioItem item;
	
	/*package*/ TrackInfoListener(final Audio41204 a, final AudioItem i) {
		audio = a;
		item  = i;
	}
	
	/**
	 * The title and description come from the playlist item, while artist, album and year come
	 * from the metadata. Null metadata leaves those three blank, and the stream status is always
	 * empty.
	 */
	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Remove the progress dialog.
		audio.removeDialog(3);
		Audio41204.resetTrackInfo(audio);
		
		audio.trackInfoTitle = item.getTitle();
		if (null != metadata) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum  = metadata.getAlbum();
			audio.trackInfoYear   = metadata.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum  = "";
			audio.trackInfoYear   = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		
		Audio41204.updateTrackInfoFields(audio);
		
		// Show the new track information.
		audio.showingTrackInfo = true;
		Audio41204.updateTrackInfoDialog(audio);
    	audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
