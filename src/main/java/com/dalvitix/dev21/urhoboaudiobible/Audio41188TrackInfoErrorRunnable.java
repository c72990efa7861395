/*
 * Shows dialog 2 for an item with only its title and description filled in. Artist, album, year
 * and the shoutcast field are left blank, and the event is recorded under an error label.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41188TrackInfoErrorRunnable implements Runnable {
	final AudioItem item;
	final Audio41188 audio;

	Audio41188TrackInfoErrorRunnable(Audio41188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio41188.resetTrackState(audio);
		Audio41188.prepareTrackDialog(audio);
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio41188.updateDialogFields(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
