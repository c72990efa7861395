/*
 * Fills an Audio41191 screen's track-info fields from a media metadata result and shows dialog 2
 * after closing dialog 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class TrackInfoCallback41191 implements MetadataListener {
   final AudioItem item;
   final Audio41191 audio;

   TrackInfoCallback41191(Audio41191 audio41191, AudioItem audioitem)
   {
      audio = audio41191;
      item = audioitem;
   }

   @Override
   public final void onMetadata(TrackMetadata trackmetadata)
   {
      audio.removeDialog(3);
      audio.access$4400(audio);
      audio.trackInfoTitle = item.getTitle();
      // Null metadata still opens the dialog, with artist, album and year empty; title and
      // description always come from the playlist item.
      if (trackmetadata != null) {
         audio.trackInfoArtist = trackmetadata.getArtist();
         audio.trackInfoAlbum = trackmetadata.getAlbum();
         audio.trackInfoYear = trackmetadata.getYear();
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      // This source has no stream status text.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.getDescription();
      audio.access$4800(audio);
      audio.showingTrackInfo = true;
      audio.access$5100(audio);
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
