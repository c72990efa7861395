/*
 * Fills Audio41191's track-info fields from a stream status report and then shows the info dialog.
 * It removes dialog 3 and calls access$4400. It then builds the title and a multi-line stream
 * summary from the StreamInfo, blanks artist, album and year, and copies the item description.
 * After that it calls access$4800, sets showingTrackInfo, calls access$5100, shows dialog 2 and
 * logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class AltTrackInfoCallback implements StreamInfoListener {
   final AudioItem item;
   final Audio41191 audio;
   
   AltTrackInfoCallback(Audio41191 audio41191, AudioItem audioitem)
   {
      audio = audio41191;
      item = audioitem;
   }

   @Override
   public final void onStreamInfo(StreamInfo streaminfo)
   {
      audio.removeDialog(3);
      audio.access$4400(audio);
      // A null result and the shared StreamInfo.empty() instance are handled alike, compared by
      // reference. Either one leaves only the item title and an empty stream summary.
      if (streaminfo != null && streaminfo != StreamInfo.empty()) {
         String s = System.getProperty("line.separator");
         // Example: item title A and song title B give A, two line separators, then B, so B
         // appears after one blank line. An empty song title leaves just A.
         if (streaminfo.getSongTitle().length() > 0) {
            audio.trackInfoTitle = item.getTitle() + s + s + streaminfo.getSongTitle();
         } else {
            audio.trackInfoTitle = item.getTitle();
         }
         StringBuilder builder = new StringBuilder();
         // Any non-zero status reads as online. Every line ends with the platform separator except
         // the last, the bitrate line.
         builder.append(streaminfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)).append(s);
         builder.append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners()))).append(s);
         builder.append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(streaminfo.getPeakListeners()))).append(s);
         builder.append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(streaminfo.getMaxListeners()))).append(s);
         builder.append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(streaminfo.getBitrate())));
         audio.trackInfoShoutcast = builder.toString();
      } else {
         audio.trackInfoTitle = item.getTitle();
         audio.trackInfoShoutcast = "";
      }
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoDescription = item.getDescription();
      audio.access$4800(audio);
      audio.showingTrackInfo = true;
      audio.access$5100(audio);
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "7.html");
   }

}
