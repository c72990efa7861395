/*
 * Fills the track info dialog for a stream once its info arrives. It removes dialog 3, builds the
 * title and a multi-line stream text from the info, and takes the description from the item. It
 * then refreshes the view, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Listener for showing stream info when it's retrieved.
 */
final class ShowStreamInfoListener implements StreamInfoListener {

    private final Audio41182 audio;
    private final AudioItem item;

    ShowStreamInfoListener(Audio41182 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        audio.removeDialog(3);
        Audio41182.clearLoadingState(audio);

        // Null and the result of StreamInfo.empty() (compared with ==) both give the item title
        // alone and an empty stream text.
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            audio.trackTitle = item.getTitle();
            audio.streamText = "";
        } else {
            String ls = System.getProperty("line.separator");
            // The song title is appended after a blank line only when it is non-empty. For
            // example, item "Morning" with song "Psalm 23" gives "Morning", an empty line, then
            // "Psalm 23".
            if (streamInfo.getSongTitle().length() > 0) {
                audio.trackTitle = item.getTitle() + ls + ls
                    + streamInfo.getSongTitle();
            } else {
                audio.trackTitle = item.getTitle();
            }

            // Five lines: status, where any nonzero value counts as online, then current listeners
            // with the unique count, peak, max and bitrate.
            audio.streamText =
                (streamInfo.getStatus() != 0
                    ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline)) + ls
                + audio.getString(R.string.metadata_current_listeners,
                    streamInfo.getCurrentListeners(),
                    streamInfo.getUniqueListeners()) + ls
                + audio.getString(R.string.metadata_peak_listeners,
                    streamInfo.getPeakListeners()) + ls
                + audio.getString(R.string.metadata_max_listeners,
                    streamInfo.getMaxListeners()) + ls
                + audio.getString(R.string.metadata_bitrate,
                    streamInfo.getBitrate());
        }

        // Artist, album and year are always blank on this path.
        audio.metaArtist = "";
        audio.metaAlbum = "";
        audio.metaYear = "";
        // The description always comes from the item, whatever the stream info holds.
        audio.trackDescription = item.getDescription();

        Audio41182.updateTrackInfoView(audio);

        // The flag is set before updateTrackInfoState runs, so that call sees it already true.
        audio.trackInfoShowing = true;
        Audio41182.updateTrackInfoState(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
