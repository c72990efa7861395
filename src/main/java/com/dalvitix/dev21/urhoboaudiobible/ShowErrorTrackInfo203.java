package com.dalvitix.dev21.urhoboaudiobible;

/**
 * The runnable to asynchronously show the error message information for a playlist item.
 *
 */
/*package*/ final class ShowErrorTrackInfo203 implements Runnable {
	final Audio41203 audio;
	final AudioItem item;
	
	/*package*/ ShowErrorTrackInfo203(final Audio41203 a, final AudioItem i) {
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
		Audio41203.resetTrackInfo(audio);
		Audio41203.updateTrackInfoDialog(audio);
		
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum  = "";
		audio.trackInfoYear   = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();

		Audio41203.updateTrackInfoFields(audio);
		
		// Show the new track information.
		audio.showingTrackInfo = true;
    	audio.showDialog(2);
        // This analytics label separates the error path from the stream and metadata paths.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
