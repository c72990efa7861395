/*
 * Shows dialog 2 for Audio41193 with only the item's title and description, leaving every other
 * track-info field empty, and logs an error event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoErrorTask2 implements Runnable {
	private final Audio41193 audio;
	private final AudioItem item;
	
	TrackInfoErrorTask2(Audio41193 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void run() {
		audio.removeDialog(3);
		Audio41193.endTrackInfoTask(audio);
		// Fields are cleared first here, so the values set below are the ones populateTrackInfo
		// uses.
		Audio41193.clearTrackInfoFields(audio);
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio41193.populateTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
