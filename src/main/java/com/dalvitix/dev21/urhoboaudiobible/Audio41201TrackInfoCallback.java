/*
 * On metadata arrival, removes dialog 3 and closes the task, then takes the title and description
 * from the item and artist, album and year from the metadata. Those three become empty when the
 * metadata is null. It builds and shows dialog 2, resetting track-info state just before showing
 * it, and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41201TrackInfoCallback implements MetadataListener

{

    final Audio41201 activity;
    final AudioItem item;



Audio41201TrackInfoCallback(Audio41201 activity, AudioItem item)
{
    this.activity = activity;
    this.item = item;
}



@Override
public final void onMetadata(TrackMetadata metadata)
{
    activity.removeDialog(3);
    activity.closeTrackInfoTask();

    activity.trackInfoTitle = item.getTitle();

    if (metadata != null)
    {
        activity.trackInfoArtist = metadata.getArtist();
        activity.trackInfoAlbum = metadata.getAlbum();
        activity.trackInfoYear = metadata.getYear();
    }
    else
    {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }

    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    activity.createTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.resetTrackInfoState();
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
}


}
