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
     * Fallback when metadata can't be read: shows only the title and artwork.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio41198.access$4400(audio);
        Audio41198.access$5100(audio);
        audio.trackTitle = item.getTitle();
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackInfoArtwork = item.getArtwork();
        Audio41198.access$4800(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The label separates this failure path from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio41198 audio;
    final AudioItem item;
}
