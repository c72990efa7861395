/*
 * Shows metadata for one item in the track info dialog. It removes dialog 3 and resets the
 * screen's fields. The title and description come from the item, and artist, album and year come
 * from the metadata. It then loads the art, sets the shown flag, updates the view, shows dialog 2
 * and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41202MetadataCallback
  implements MetadataListener
{
  final Audio41202 audio;
  final AudioItem item;
  
  Audio41202MetadataCallback(Audio41202 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    Audio41202.resetTrackInfo(this.audio);
    this.audio.trackInfoTitle = this.item.getTitle();
    // A null result still shows the dialog, with artist, album and year blank.
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.getArtist();
      this.audio.trackInfoAlbum = metadata.getAlbum();
      this.audio.trackInfoYear = metadata.getYear();
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Stream statistics do not apply on this path and are blanked.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    Audio41202.loadTrackInfoArt(this.audio);
    this.audio.showingTrackInfo = true;
    Audio41202.updateTrackInfoView(this.audio);
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
