/*
 * Receives the metadata read for one item. It closes dialog 3 and fills the activity's track-info
 * fields from the item and from the metadata. It then marks track info as shown, opens dialog 2
 * and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class MetadataTrackInfoListener
    implements MetadataListener
{

    MetadataTrackInfoListener(Audio41198 audio41198, AudioItem audioitem1)
    {
        audio = audio41198;
        item = audioitem1;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        Audio41198.access$4400(audio);
        audio.mTrackTitle = item.getTitle();
        // A null result blanks artist, album and year, so no values from an earlier track remain.
        if(trackmetadata != null)
        {
            audio.mTrackArtist = trackmetadata.getArtist();
            audio.mTrackAlbum = trackmetadata.getAlbum();
            audio.mTrackYear = trackmetadata.getYear();
        } else
        {
            audio.mTrackArtist = "";
            audio.mTrackAlbum = "";
            audio.mTrackYear = "";
        }
        // Always blank on this path, because it carries no stream data.
        audio.mTrackShoutcast = "";
        audio.mTrackDescription = item.getDescription();
        Audio41198.access$4800(audio);
        audio.mShowingTrackInfo = true;
        Audio41198.access$5100(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio41198 audio;
    final AudioItem item;
}
