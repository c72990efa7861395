/*
 * Maps user drags of the seek bar to player seeks and keeps the elapsed time label following the
 * thumb.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class Audio41202SeekListener
  implements SeekBar.OnSeekBarChangeListener
{
  final Audio41202 audio;
  
  Audio41202SeekListener(Audio41202 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // Changes made from code arrive with fromUser false and are ignored, so programmatic progress
    // updates never trigger a seek.
    if ((fromUser) && (this.audio.audioService != null))
    {
      // The label always updates, but the seek happens only while this screen's playlist is
      // playing.
      if (this.audio.isPlayingPlaylist()) {
        this.audio.audioService.seekTo(progress);
      }
      this.audio.setCurrentTimeText(TimeFormatter.format(progress));
    }
  }
  
  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {}
  
  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {}
}
