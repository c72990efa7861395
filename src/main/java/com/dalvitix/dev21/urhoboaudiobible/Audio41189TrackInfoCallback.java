/*
 * Receives metadata for one item, fills the track-info fields from it and the item, then shows
 * dialog 2 and logs the event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41189TrackInfoCallback implements MetadataListener {
	final AudioItem item;
	final Audio41189 audio;

	Audio41189TrackInfoCallback(Audio41189 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		Audio41189.resetTrackState(audio);
		audio.trackTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year blank; the stream
		// stats are always cleared here.
		if (metadata != null) {
			audio.trackArtist = metadata.getArtist();
			audio.trackAlbum = metadata.getAlbum();
			audio.trackYear = metadata.getYear();
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.streamStats = "";
		audio.trackDescription = item.getDescription();
		Audio41189.updateDialogFields(audio);
		audio.trackInfoShown = true;
		Audio41189.prepareTrackDialog(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
