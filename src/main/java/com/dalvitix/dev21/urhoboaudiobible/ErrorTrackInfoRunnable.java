/*
 * Removes dialog 3 and calls access$4400 and access$5100 before any field is filled. It then
 * blanks artist, album, year and the stream summary, calls access$4800, shows dialog 2 and logs
 * the event under an error label.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Fallback when track info cannot be read. The dialog shows only the title and the description.
 */
final class ErrorTrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio41190 audio;

   ErrorTrackInfoRunnable(Audio41190 audio41190, AudioItem audioitem)
   {
      audio = audio41190;
      item = audioitem;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.access$4400(audio);
      // The other track-info callbacks call access$5100 only after access$4800, so this runnable
      // differs from them in order.
      audio.access$5100(audio);
      audio.trackInfoTitle = item.getTitle();
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.getDescription();
      audio.access$4800(audio);
      audio.showingTrackInfo = true;
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
