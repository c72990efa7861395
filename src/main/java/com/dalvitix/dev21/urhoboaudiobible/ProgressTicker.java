package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Tiny Runnable that will automatically redraw the SeekBar when called, then
 * repost itself to be re-run in the future.
 */
final class ProgressTicker implements Runnable {

    final Audio41197 audio;

    ProgressTicker (Audio41197 audio) {
        super ();
        this.audio = audio;
    }

    /**
     * While audioService is null this stops without reposting. Otherwise it posts
     * audio.seekUpdater every second while playing, which keeps this ticking only if that field
     * holds this runnable.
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
                    audio.setCurrentTimeText (TimeFormatter
                            .format (position));
                } else {
                    // A -1 position still reaches the bar, and the label shows 0:00.
                    audio.seekBar.setProgress (position);
                    audio.setCurrentTimeText ("0:00");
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
                    audio.seekBar.postDelayed (audio.seekUpdater, 1000);
                }
            } else {
                // With no seek bar, only the shared playback state is refreshed and nothing is
                // reposted.
                Audio41197.refreshPlaybackState ();
            }
        }
    }
}
