/*
 * Fills the track info dialog from a stream info lookup. After removing dialog 3 and resetting the
 * fields, it builds the title and a block of stream statistics, blanks the tag fields, takes the
 * description from the item, loads the art and shows dialog 2, then logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41202TrackInfoCallback
  implements StreamInfoListener
{
  final Audio41202 audio;
  final AudioItem item;
  
  Audio41202TrackInfoCallback(Audio41202 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo info)
  {
    this.audio.removeDialog(3);
    Audio41202.resetTrackInfo(this.audio);
    // A null info or the shared empty instance, compared by reference, falls back to the plain
    // title with no statistics.
    if ((info != null) && (info != StreamInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      // Example: item title T and song title S give T, two line separators, then S; an empty song
      // title leaves just T.
      if (info.getSongTitle().length() > 0) {
        this.audio.trackInfoTitle = this.item.getTitle() + separator + separator + info.getSongTitle();
      } else {
        this.audio.trackInfoTitle = this.item.getTitle();
      }
      // Status 0 reads as offline and any other value as online. Lines follow for current and
      // unique listeners, peak, max and bitrate, joined by the platform line separator with none
      // at the end.
      this.audio.trackInfoShoutcast = (this.audio.getString(info.getStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + this.audio.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()) }) + separator + this.audio.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.getPeakListeners()) }) + separator + this.audio.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.getMaxListeners()) }) + separator + this.audio.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.getBitrate()) }));
    }
    else
    {
      this.audio.trackInfoTitle = this.item.getTitle();
      this.audio.trackInfoShoutcast = "";
    }
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoDescription = this.item.getDescription();
    // All fields are set before the view update and showDialog(2), so the dialog reads the new
    // values.
    Audio41202.loadTrackInfoArt(this.audio);
    this.audio.showingTrackInfo = true;
    Audio41202.updateTrackInfoView(this.audio);
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
  }
}
