/*
 * Handles a finished stream status lookup for Audio41181. It writes the track-info strings from
 * the result, removes dialog 3, shows dialog 2 and records an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Fills the track-info fields from stream status and shows the info dialog. The title and description
 * always come from the item.
 */
final class StreamInfoCallback41181 implements StreamInfoListener {
    StreamInfoCallback41181(Audio41181 remoteplayAudio, AudioItem item) {
        audio = remoteplayAudio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        audio.removeDialog(3);
        Audio41181.clearTrackInfoState(audio);
        // Null and the shared empty result, which is compared by reference, both give the item
        // title alone and empty stream text.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                // With a song title, the text is the item title, a blank line made of two
                // separators, then the song title.
                audio.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(sep).append(sep).append(streamInfo.getSongTitle()).toString();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }
            // Builds five separator-joined lines: status (0 shows offline, any other value
            // online), current with unique listeners, peak, maximum, and bitrate, each from a
            // formatted resource string.
            audio.trackInfoShoutcast = (new StringBuilder()).append(streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)).append(sep).append(audio.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners()) })).append(sep).append(audio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.getPeakListeners()) })).append(sep).append(audio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.getMaxListeners()) })).append(sep).append(audio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.getBitrate()) })).toString();
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        // These three fields are always emptied by this callback.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        Audio41181.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio41181.resetTrackInfoLayout(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }

    final Audio41181 audio;
    final AudioItem item;
}
