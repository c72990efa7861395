/*
 * Applies user drags on the seek bar: the time text always follows the thumb, but a seek goes to
 * the audio service only while this activity's playlist is playing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class Audio41184SeekListener implements SeekBar.OnSeekBarChangeListener {
  final Audio41184 activity;

  Audio41184SeekListener(Audio41184 activity) {
    this.activity = activity;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // Programmatic setProgress calls arrive with fromUser false and return here, so they never
    // trigger a seek.
    if ((!fromUser) || (this.activity.audioService == null)) {
      return;
    }
    if (this.activity.isPlayingThisPlaylist())
      this.activity.audioService.seekTo(progress);
    this.activity.setCurrentTimeText(TimeFormatter.format(progress));
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
