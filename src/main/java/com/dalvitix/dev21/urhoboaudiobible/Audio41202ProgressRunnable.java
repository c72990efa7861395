/*
 * Each run copies the player's position into the seek bar and elapsed time label, then reposts
 * seekBarUpdater one second later while playback continues.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41202ProgressRunnable
  implements Runnable
{
  final Audio41202 audio;
  
  Audio41202ProgressRunnable(Audio41202 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    if (this.audio.audioService != null) {
      if (this.audio.seekBar != null)
      {
        int position = this.audio.audioService.getPosition();
        // A position of -1 shows 0:00 in the label.
        if (position != -1)
        {
          this.audio.seekBar.setProgress(position);
          this.audio.setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          this.audio.seekBar.setProgress(position);
          this.audio.setCurrentTimeText("0:00");
        }
        // Rescheduling stops once the player is not playing, so updates resume only when the
        // runnable is posted again.
        if (this.audio.audioService.isPlaying()) {
          this.audio.seekBar.postDelayed(this.audio.seekBarUpdater, 1000L);
        }
      }
      else
      {
        // With no seek bar yet, the screen's playback UI is refreshed instead.
        Audio41202.refreshPlaybackUi();
      }
    }
  }
}
