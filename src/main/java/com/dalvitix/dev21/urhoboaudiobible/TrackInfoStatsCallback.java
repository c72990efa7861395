/*
 * Turns stream server statistics for an item into track info text on the screen and opens the
 * track info dialog with id 2, after closing the loading dialog with id 3. Audio41197.access$4400
 * is called before the fields are filled, and access$4800 and access$5100 after, on either side of
 * setting showingTrackInfo.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Callback for Shoutcast server stats retrieval
 */
final class TrackInfoStatsCallback implements StreamInfoListener {

    final Audio41197 audio;
    final AudioItem item;

    TrackInfoStatsCallback (Audio41197 audio1, AudioItem item) {
        super ();
        this.audio = audio1;
        this.item = item;
    }

    public final void onStreamInfo (StreamInfo stats) {
        // Dismiss the loading dialog box
        audio.removeDialog (3);
        // Clear any current track info
        Audio41197.access$4400 (audio);
        // Fill in the track info
        if (stats != null && stats != StreamInfo.empty ()) {
            // Reached only when stats is non-null and is not the same object StreamInfo.empty()
            // returns; lines are joined with the platform line separator.
            String nl = System.getProperty ("line.separator");
            if (stats.getSongTitle ().length () > 0) {
                // Example: item title "Radio" and song title "Hymn" give "Radio", a blank line,
                // then "Hymn".
                audio.trackInfoTitle = item.getTitle () + nl + nl
                        + stats.getSongTitle ();
            } else {
                audio.trackInfoTitle = item.getTitle ();
            }
            // Any nonzero status reads as online; then one resource string each for current and
            // unique listeners, peak, maximum and bitrate, separated by line breaks with none
            // after the last.
            audio.trackInfoShoutcast = ((stats.getStatus () != 0) ? audio
                    .getString (R.string.metadata_status_online)
                    : audio.getString (R.string.metadata_status_offline))
                    + nl
                    + audio.getString (
                    R.string.metadata_current_listeners,
                    Integer.valueOf (stats.getCurrentListeners ()),
                    Integer.valueOf (stats.getUniqueListeners ()))
                    + nl
                    + audio.getString (R.string.metadata_peak_listeners,
                    Integer.valueOf (stats.getPeakListeners ())) + nl
                    + audio.getString (R.string.metadata_max_listeners,
                    Integer.valueOf (stats.getMaxListeners ())) + nl
                    + audio.getString (R.string.metadata_bitrate,
                    Integer.valueOf (stats.getBitrate ()));
        } else {
            audio.trackInfoTitle = item.getTitle ();
            audio.trackInfoShoutcast = "";
        }
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription ();
        Audio41197.access$4800 (audio);
        audio.showingTrackInfo = true;
        Audio41197.access$5100 (audio);
        audio.showDialog (2);
        // Log
        Analytics.trackEvent ("Audio", "Show Track Info", "7.html");
    }
}
