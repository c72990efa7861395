/*
 * Builds the owner's track info for one item from a stream-info result, then opens dialog 2.
 * Dialog 3 is removed and the earlier track info cleared first; then the title and stream text are
 * set, artist, album and year are blanked, the description is taken from the item and
 * applyTrackInfo runs. updateTrackInfoDialog and the analytics event follow. A missing or empty
 * result leaves only the item's title, with no stream text.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoCallbackCopy implements StreamInfoListener {
    final Audio41196 owner;
    final AudioItem item;

    TrackInfoCallbackCopy(Audio41196 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        // The empty result is detected by reference, so only the shared empty instance or null
        // takes the fallback branch.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A song title is appended after a blank line, e.g. X with song Y becomes X, two line
            // separators, Y; an empty song title leaves X alone.
            if (streamInfo.getSongTitle().length() > 0) {
                owner.trackInfoTitle = item.getTitle() + lineSep + lineSep + streamInfo.getSongTitle();
            } else {
                owner.trackInfoTitle = item.getTitle();
            }
            StringBuilder sb = new StringBuilder();
            // Status 0 gives the offline text and any nonzero status the online text; the
            // listener, peak, max and bitrate lines follow, each after a line separator.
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
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        // The dialog state is updated after showingTrackInfo is set, and before dialog 2 is shown.
        owner.updateTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }
}
