/*
 * Builds the track-info dialog from stream info. It removes dialog 3 and closes the task, derives
 * the title and a multi-line shoutcast summary, clears artist, album and year, then shows dialog 2
 * and logs an event. Null or empty info yields the plain item title and an empty summary.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41201StreamInfoCallback implements StreamInfoListener

{

    final Audio41201 activity;
    final AudioItem item;



Audio41201StreamInfoCallback(Audio41201 activity, AudioItem item)
{
    this.activity = activity;
    this.item = item;
}



@Override
public final void onStreamInfo(StreamInfo info)
{
    activity.removeDialog(3);
    activity.closeTrackInfoTask();

    // Compared by identity with StreamInfo.empty(), so only that exact instance counts as empty
    // here.
    if (info == null || info == StreamInfo.empty())
    {
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoShoutcast = "";
    }
    else
    {
        String separator =  System.getProperty("line.separator");

        // A non-empty song title follows a blank line. For example, title Radio and song Hymn give
        // Radio, two separators, then Hymn.
        if (info.getSongTitle().length() > 0)
        {
            activity.trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
        }
        else
        {
            activity.trackInfoTitle = item.getTitle();
        }

        StringBuilder shoutcast = new StringBuilder();

        String status;
        // Any nonzero status is shown as online; only 0 is offline.
        if (info.getStatus() != 0)
        {
            status = activity.getString(R.string.metadata_status_online);
        }
        else
        {
            status = activity.getString(R.string.metadata_status_offline);
        }

        // Five lines joined by the platform line separator: status, current and unique listeners,
        // peak, max, then bitrate.
        shoutcast.append(status).append(separator).
                append(activity.getString(R.string.metadata_current_listeners, info.getCurrentListeners(),
                info.getUniqueListeners())).append(separator).
                append(activity.getString(R.string.metadata_peak_listeners, info.getPeakListeners())).
                append(separator).
                append(activity.getString(R.string.metadata_max_listeners, info.getMaxListeners())).
                append(separator).
                append(activity.getString(R.string.metadata_bitrate, info.getBitrate()));

        activity.trackInfoShoutcast = shoutcast.toString();
    }

    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoDescription = item.getDescription();
    activity.createTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.resetTrackInfoState();
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
}


}
