package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Tiny Runnable that will automatically redraw the SeekBar when called, then
 * repost itself to be re-run in the future.
 */
final class SeekBarUpdater implements Runnable {
    final Audio41196 audio;

    SeekBarUpdater (Audio41196 audio) {
        super ();
        this.audio = audio;
    }

    /**
     * While audioService is null this does nothing and does not repost itself, so updates stop
     * until something posts it again.
     */
    public final void run () {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                // Get the current playback position
                int position = audio.audioService.getPosition ();
                // Ensure there is a valid playback position
                if (position != -1) {
                    // Update the seek bar progress
                    audio.seekBar.setProgress (position);
                    // Update the current time TextView
                    audio.setCurrentTime (TimeFormatter.format (position));
                } else {
                    // A position of -1 still goes to the bar unchanged, and the label is reset to
                    // 0:00.
                    audio.seekBar.setProgress (position);
                    audio.setCurrentTime ("0:00");
                }
                // If the media is playing...
                if (audio.audioService.isPlaying ()) {
                    /*
                     * Perform another SeekBar update momentarily to keep it
					 * running.
					 * 
					 * For convenience, this logic is executed by the SeekBar
					 * itself (by being a Runnable); it will be executed again
					 * in one second.
					 */
                    audio.seekBar.postDelayed (audio.seekBarUpdater, 1000);
                }
            } else {
                // With no seek bar, only the shared playback state is refreshed and nothing is
                // reposted.
                Audio41196.refreshPlaybackState ();
            }
        }
    }

}
