package com.dalvitix.dev21.urhoboaudiobible;

/**
 * The runnable to asynchronously show the error message information for a playlist item.
 *
 */
/*package*/ final class TrackInfoErrorRunnable204 implements Runnable {
	final Audio41204 audio;
	final AudioItem item;
	
	/*package*/ TrackInfoErrorRunnable204(final Audio41204 a, final AudioItem i) {
		audio = a;
		item  = i;
	}

	/**
	 * Shows the dialog with only the item's title and description; all other fields are blank.
	 */
	@Override
	public final void run() {
		// Remove the progress dialog.
		audio.removeDialog(3);
		Audio41204.resetTrackInfo(audio);
		Audio41204.updateTrackInfoDialog(audio);
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear   = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();

		Audio41204.updateTrackInfoFields(audio);
		
		// Show the new track information.
		audio.showingTrackInfo = true;
    	audio.showDialog(2);
        // This analytics label separates the error path from the stream and metadata paths.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
