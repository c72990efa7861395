/*
 * Copies the playback position into the seek bar and current-time text, then reposts
 * activity.positionUpdater after one second while playing, so the cycle ends when playback stops.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41185ProgressUpdater implements Runnable {
  final Audio41185 activity;

  Audio41185ProgressUpdater(Audio41185 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    if (this.activity.audioService == null) {
      return;
    }
    if (this.activity.seekBar != null) {
      int position = this.activity.audioService.getPosition();
      // At -1 the seek bar still receives -1, but the text reads "0:00".
      if (position != -1) {
        this.activity.seekBar.setProgress(position);
        this.activity.setCurrentTimeText(TimeFormatter.format(position));
      } else {
        this.activity.seekBar.setProgress(position);
        this.activity.setCurrentTimeText("0:00");
      }
      if (this.activity.audioService.isPlaying()) {
        this.activity.seekBar.postDelayed(this.activity.positionUpdater, 1000L);
      }
    } else {
      // With no seek bar it refreshes the playback views instead and does not repost.
      this.activity.refreshPlaybackViews();
    }
  }
}
