/*
 * Handles a failed file-descriptor read for the Audio41197 screen. It closes dialog 3, runs two
 * screen steps, fills only title and description and blanks the other fields. It then sets
 * showingTrackInfo, opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoErrorRunnable4
    implements Runnable
{

    /**
     * Fallback when metadata can't be read: shows only the title and description.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio41197.access$4400(audio);
        Audio41197.access$5100(audio);
        audio.trackInfoTitle = item.getTitle();
        // The fields are blanked so that values from an earlier track do not carry into dialog 2.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio41197.access$4800(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    TrackInfoErrorRunnable4(Audio41197 audio41197, AudioItem audioitem1)
    {
        audio = audio41197;
        item = audioitem1;
    }

    final Audio41197 audio;
    final AudioItem item;
}
