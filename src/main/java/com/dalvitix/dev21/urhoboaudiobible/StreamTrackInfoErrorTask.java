/*
 * Shows dialog 2 for Audio41194 with only the item's title and description, leaving every other
 * track-info field empty, and logs an error event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class StreamTrackInfoErrorTask implements Runnable {
	private final Audio41194 audio;
	private final AudioItem item;
	
	StreamTrackInfoErrorTask(Audio41194 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Audio41194.endTrackInfoTask(audio);
		// Here the fields are cleared before being filled, whereas the metadata listeners clear
		// them after populateTrackInfo.
		Audio41194.clearTrackInfoFields(audio);
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio41194.populateTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
