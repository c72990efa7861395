/*
 * Handles a metadata failure. It removes dialog 3, closes the task and resets state before filling
 * anything, then keeps only the item's title and description, blanks the remaining fields and
 * shows dialog 2.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41201TrackInfoErrorTask implements Runnable

{

    final Audio41201 activity;
    final AudioItem item;



Audio41201TrackInfoErrorTask(Audio41201 activity, AudioItem item)
{
    this.activity = activity;
    this.item = item;
}



@Override
public final void run()
{
    activity.removeDialog(3);
    activity.closeTrackInfoTask();
    activity.resetTrackInfoState();

    activity.trackInfoTitle = item.getTitle();
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.getDescription();
    activity.createTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}


}
