/*
 * Receives the metadata read for one item on the Audio41197 screen. It closes dialog 3 and fills
 * the track-info fields from the item and from the metadata. It then sets showingTrackInfo, opens
 * dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoMetadataListener
    implements MetadataListener
{

    TrackInfoMetadataListener(Audio41197 audio41197, AudioItem audioitem1)
    {
        audio = audio41197;
        item = audioitem1;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        Audio41197.access$4400(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year, so no values from an earlier track are
        // shown.
        if(trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.getArtist();
            audio.trackInfoAlbum = trackmetadata.getAlbum();
            audio.trackInfoYear = trackmetadata.getYear();
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blank here, because no stream data is involved.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio41197.access$4800(audio);
        audio.showingTrackInfo = true;
        Audio41197.access$5100(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio41197 audio;
    final AudioItem item;
}
