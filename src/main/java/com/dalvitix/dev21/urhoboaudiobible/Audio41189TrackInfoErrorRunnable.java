/*
 * Shows dialog 2 for an item with only its title and description filled in. Artist, album, year
 * and stream stats are left blank, and the event is recorded under an error label.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41189TrackInfoErrorRunnable implements Runnable {
	final AudioItem item;
	final Audio41189 audio;

	Audio41189TrackInfoErrorRunnable(Audio41189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio41189.resetTrackState(audio);
		Audio41189.prepareTrackDialog(audio);
		audio.trackTitle = item.getTitle();
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.streamStats = "";
		audio.trackDescription = item.getDescription();
		Audio41189.updateDialogFields(audio);
		audio.trackInfoShown = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
