/*
 * Metadata callback that fills the activity's track-info fields from the item and the returned
 * tags, shows dialog 2 in place of dialog 3 and logs an analytics event.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41184TrackInfoCallback2 implements MetadataListener {
  final Audio41184 activity;
  final AudioItem item;

  Audio41184TrackInfoCallback2(Audio41184 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    // Dialog 3 is removed and the old fields reset first, so values from a previous track cannot
    // linger.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.getTitle();
    if (metadata != null) {
      this.activity.trackInfoArtist = metadata.getArtist();
      this.activity.trackInfoAlbum = metadata.getAlbum();
      this.activity.trackInfoYear = metadata.getYear();
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getDescription();
    // Views are filled before showDialog so the dialog opens with the new values.
    this.activity.populateTrackInfoViews();
    this.activity.trackInfoShowing = true;
    this.activity.clearTrackInfoTask();
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
