/*
 * Handles the case where the file descriptor for an item could not be read. It closes dialog 3,
 * runs two activity steps, keeps only the item's title and description, marks track info as shown,
 * opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class ShowTrackInfoErrorRunnable
    implements Runnable
{

    ShowTrackInfoErrorRunnable(Audio41198 audio41198, AudioItem audioitem1)
    {
        audio = audio41198;
        item = audioitem1;
    }

    /**
     * Fallback when metadata can't be read: shows only the title and description.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio41198.access$4400(audio);
        Audio41198.access$5100(audio);
        audio.mTrackTitle = item.getTitle();
        // Artist, album, year and shoutcast text are blanked, so nothing from a previously shown
        // track is kept.
        audio.mTrackArtist = "";
        audio.mTrackAlbum = "";
        audio.mTrackYear = "";
        audio.mTrackShoutcast = "";
        audio.mTrackDescription = item.getDescription();
        Audio41198.access$4800(audio);
        audio.mShowingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio41198 audio;
    final AudioItem item;
}
