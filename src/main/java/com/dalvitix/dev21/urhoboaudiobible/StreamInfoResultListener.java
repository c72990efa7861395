/*
 * Handles stream info for one item. It closes dialog 3 and builds a title plus a multi-line status
 * text. It blanks artist, album and year, takes the description from the item, marks track info as
 * shown, opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class StreamInfoResultListener
    implements StreamInfoListener
{

    StreamInfoResultListener(Audio41198 audio41198, AudioItem audioitem1)
    {
        audio = audio41198;
        item = audioitem1;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        audio.removeDialog(3);
        Audio41198.access$4400(audio);
        // Null or empty info keeps just the item title and leaves the status text blank.
        if(streaminfo == null || streaminfo == StreamInfo.empty())
        {
            audio.mTrackTitle = item.getTitle();
            audio.mTrackShoutcast = "";
        } else
        {
            String s = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after one blank line, so "Station"
            // and "Song" give three lines: "Station", an empty line, then "Song".
            if(streaminfo.getSongTitle().length() > 0)
                audio.mTrackTitle = (new StringBuilder())
                        .append(item.getTitle())
                        .append(s)
                        .append(s)
                        .append(streaminfo.getSongTitle())
                        .toString();
            else
                audio.mTrackTitle = item.getTitle();
            // Five lines joined by the platform line separator. The first line reads offline when
            // status is 0 and online for any other value. The next lines hold current and unique
            // listeners, then peak listeners, max listeners and bitrate, each filled into its
            // string resource.
            audio.mTrackShoutcast = (new StringBuilder())
                    .append(streaminfo.getStatus() == 0 ? audio.getString(R.string.metadata_status_offline) : audio.getString(R.string.metadata_status_online))
                    .append(s)
                    .append(audio.getString(R.string.metadata_current_listeners, new Object[] {
                        Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
                    }))
                    .append(s)
                    .append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
                        Integer.valueOf(streaminfo.getPeakListeners())
                    }))
                    .append(s)
                    .append(audio.getString(R.string.metadata_max_listeners, new Object[] {
                        Integer.valueOf(streaminfo.getMaxListeners())
                    }))
                    .append(s)
                    .append(audio.getString(R.string.metadata_bitrate, new Object[] {
                        Integer.valueOf(streaminfo.getBitrate())
                    }))
                    .toString();
        }
        // These are blank on both branches, because stream info carries no artist, album or year.
        audio.mTrackArtist = "";
        audio.mTrackAlbum = "";
        audio.mTrackYear = "";
        audio.mTrackDescription = item.getDescription();
        Audio41198.access$4800(audio);
        audio.mShowingTrackInfo = true;
        Audio41198.access$5100(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "7.html");
    }

    final Audio41198 audio;
    final AudioItem item;
}
