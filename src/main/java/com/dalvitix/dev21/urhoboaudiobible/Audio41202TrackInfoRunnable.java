/*
 * Replaces dialog 3 with dialog 2 for one item, filling the screen's track info fields from that
 * item alone and recording an analytics event under its own label.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Fallback when the file cannot be opened. Only the title and description are shown.
 */
final class Audio41202TrackInfoRunnable
  implements Runnable
{
  final Audio41202 audio;
  final AudioItem item;
  
  Audio41202TrackInfoRunnable(Audio41202 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio41202.resetTrackInfo(this.audio);
    Audio41202.updateTrackInfoView(this.audio);
    // Artist, album, year and stream statistics are blanked so that nothing left from an earlier
    // item shows.
    this.audio.trackInfoTitle = this.item.getTitle();
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    Audio41202.loadTrackInfoArt(this.audio);
    // The flag is set before showDialog(2), as on the other display paths.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
