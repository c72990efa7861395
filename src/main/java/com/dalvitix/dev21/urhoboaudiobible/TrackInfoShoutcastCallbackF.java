package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;

/**
 * Turns a station's statistics into the track info of a live-stream item: its title followed by
 * the song playing, the station status as text, and its description. No statistics give null.
 */
abstract class TrackInfoShoutcastCallbackF implements StreamInfoListener {
    private final Context context;
    private final AudioItem item;

    TrackInfoShoutcastCallbackF(Context context, AudioItem item) {
        this.context = context;
        this.item = item;
    }

    protected abstract void finishWithResult(AuxInfo info);

    @Override
    public void onStreamInfo(StreamInfo info) {
        if (info == null || info == StreamInfo.empty()) {
            finishWithResult(null);
            return;
        }
        String sep = System.getProperty("line.separator");
        String title = item.getTitle();
        if (info.getSongTitle().length() > 0) {
            title = title + sep + sep + info.getSongTitle();
        }
        String shoutcast = context.getString(info.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + sep + context.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners())
                + sep + context.getString(R.string.metadata_peak_listeners, info.getPeakListeners())
                + sep + context.getString(R.string.metadata_max_listeners, info.getMaxListeners())
                + sep + context.getString(R.string.metadata_bitrate, info.getBitrate());
        finishWithResult(new AuxInfo(new TrackInfo(title, "", "", "", shoutcast, item.getDescription())));
    }
}
