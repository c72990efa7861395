/*
 * Runnable form of the metadata callback's flow: it removes dialog 3, resets and refills the
 * track-info fields, populates the views, marks the dialog as showing and logs its own analytics
 * label.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Fallback that shows dialog 2 with only title and description. Artist, album, year and stream fields
 * become empty strings.
 */
final class Audio41184TrackInfoTask implements Runnable {
  final Audio41184 activity;
  final AudioItem item;

  Audio41184TrackInfoTask(Audio41184 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    // Unlike the metadata callback, this clears the task reference before the fields are filled
    // rather than after.
    this.activity.clearTrackInfoTask();
    this.activity.trackInfoTitle = this.item.getTitle();
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.getDescription();
    this.activity.populateTrackInfoViews();
    this.activity.trackInfoShowing = true;
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
