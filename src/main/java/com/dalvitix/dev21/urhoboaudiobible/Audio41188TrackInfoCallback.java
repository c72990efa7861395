/*
 * Receives metadata for one item and turns it into the track-info fields, then shows dialog 2 and
 * logs the event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41188TrackInfoCallback implements MetadataListener {
	final AudioItem item;
	final Audio41188 audio;

	Audio41188TrackInfoCallback(Audio41188 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed and the track state reset before the fields are refilled.
		audio.removeDialog(3);
		Audio41188.resetTrackState(audio);
		audio.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with artist, album and year blank; the title and
		// description always come from the item.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.getArtist();
			audio.trackInfoAlbum = metadata.getAlbum();
			audio.trackInfoYear = metadata.getYear();
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getDescription();
		Audio41188.updateDialogFields(audio);
		audio.showingTrackInfo = true;
		Audio41188.prepareTrackDialog(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
