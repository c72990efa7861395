/*
 * Fills the owner's track info from a stream-info result for one item and opens dialog 2. Dialog 3
 * and the progress indicator are removed first, then the title and stream text are set, the
 * remaining fields are blanked and taken from the item, prepareTrackInfo runs, and an analytics
 * event is logged. A null or empty result gives only the item's title and no stream text; artist,
 * album and year are always blank here.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoCallback4 implements StreamInfoListener {
    final Audio41195 owner;
    final AudioItem item;

    TrackInfoCallback4(Audio41195 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        // Both null and the shared empty instance count as no result, and the empty check compares
        // references.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A non-empty song title follows a blank line: item title X and song Y give X, two
            // line separators, then Y.
            if (streamInfo.getSongTitle().length() > 0) {
                owner.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getSongTitle();
            } else {
                owner.trackInfoTitle = item.getTitle();
            }
            StringBuilder sb = new StringBuilder();
            // A status of 0 reads as offline and any other value as online; the five parts are
            // joined by the platform line separator, with none at the end.
            sb.append(streamInfo.getStatus() != 0 ? owner.getString(R.string.metadata_status_online)
                    : owner.getString(R.string.metadata_status_offline));
            sb.append(lineSep);
            sb.append(owner.getString(R.string.metadata_current_listeners,
                    streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()));
            sb.append(lineSep);
            sb.append(owner.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()));
            sb.append(lineSep);
            sb.append(owner.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()));
            sb.append(lineSep);
            sb.append(owner.getString(R.string.metadata_bitrate, streamInfo.getBitrate()));
            owner.trackInfoShoutcast = sb.toString();
        } else {
            owner.trackInfoTitle = item.getTitle();
            owner.trackInfoShoutcast = "";
        }
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoDescription = item.getDescription();
        owner.prepareTrackInfo();
        owner.showingTrackInfo = true;
        // The state is reset only after showingTrackInfo is set, and before dialog 2 is requested.
        owner.resetTrackInfoState();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
