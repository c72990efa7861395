/*
 * Builds the track-info text for a stream: the item's title, optionally joined to the current song
 * title, plus a block of server statistics, then shows dialog 2 in place of dialog 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41185MetadataCallback implements StreamInfoListener {
  final Audio41185 activity;
  final AudioItem item;

  Audio41185MetadataCallback(Audio41185 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo info) {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    // The comparison with StreamInfo.empty() is by reference, so only that exact instance counts
    // as empty.
    if ((info != null) && (info != StreamInfo.empty())) {
      String separator = System.getProperty("line.separator");
      // Two separators leave a blank line; e.g. title "Psalms" and song "Track 3" give "Psalms",
      // an empty line, then "Track 3".
      if (info.getSongTitle().length() > 0)
        this.activity.trackInfoTitle = (this.item.getTitle() + separator + separator + info.getSongTitle());
      else
        this.activity.trackInfoTitle = this.item.getTitle();
      // Five lines: online when getStatus() is non-zero and offline otherwise, then listener
      // counts, peak, maximum and bitrate.
      this.activity.trackInfoShoutcast = ((info.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline))
          + separator + this.activity.getString(R.string.metadata_current_listeners, new Object[] { info.getCurrentListeners(), info.getUniqueListeners() })
          + separator + this.activity.getString(R.string.metadata_peak_listeners, new Object[] { info.getPeakListeners() })
          + separator + this.activity.getString(R.string.metadata_max_listeners, new Object[] { info.getMaxListeners() })
          + separator + this.activity.getString(R.string.metadata_bitrate, new Object[] { info.getBitrate() }));
    } else {
      this.activity.trackInfoTitle = this.item.getTitle();
      this.activity.trackInfoShoutcast = "";
    }
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoDescription = this.item.getDescription();
    this.activity.populateTrackInfoViews();
    this.activity.trackInfoShowing = true;
    this.activity.clearTrackInfoTask();
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "7.html");
  }
}
