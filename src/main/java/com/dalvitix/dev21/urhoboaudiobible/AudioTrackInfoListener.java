/*
 * Fills the Audio41193 track-info fields when metadata arrives and shows dialog 2. Title and
 * description always come from the playlist item; a null metadata leaves artist, album and year as
 * empty strings, and the stream field is always emptied.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class AudioTrackInfoListener implements MetadataListener {
	private final Audio41193 audio;
	private final AudioItem item;
	
	AudioTrackInfoListener(Audio41193 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public void onMetadata(TrackMetadata metadata) {			
		// Dialog 3 is removed and the pending task ended before any field is written.
		audio.removeDialog(3);			
		Audio41193.endTrackInfoTask(audio);			
		audio.trackInfoTitle = item.getTitle();
		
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
		Audio41193.populateTrackInfo(audio);
		
		audio.showingTrackInfo = true;
		Audio41193.clearTrackInfoFields(audio);
		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
