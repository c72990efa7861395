package com.dalvitix.dev21.urhoboaudiobible;

/**
 * The listener to asynchronously show the metadata information for a media metadata playlist item.
 *
 */
/*package*/ final class ShowMediaMetadataInfo203 implements MetadataListener {
	final Audio41203 audio;
	final AudioItem item;
	
	/*package*/ ShowMediaMetadataInfo203(final Audio41203 a, final AudioItem i) {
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
		Audio41203.resetTrackInfo(audio);
		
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
		
		Audio41203.updateTrackInfoFields(audio);
		
		// Show the new track information.
		audio.showingTrackInfo = true;
		Audio41203.updateTrackInfoDialog(audio);
    	audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
