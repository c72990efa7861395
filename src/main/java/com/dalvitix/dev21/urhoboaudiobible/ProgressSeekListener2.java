package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

/**
 * The progress seek listener for the audio seek bar.
 */
final class ProgressSeekListener2 implements SeekBar.OnSeekBarChangeListener {
    /**
     * Progress set from code, such as by the seek updaters, arrives with fromUser false and never
     * seeks. User drags update the time label whenever the service is bound, but they seek only
     * while a playlist is playing.
     */
    final Audio41196 audio;

    ProgressSeekListener2 (Audio41196 audio) {
        super ();
        this.audio = audio;
    }

    /**
     * Handler for changed seek bar position. Adjusts the display of current
     * playback position and seeks the audioService while the playlist is playing.
     */
    public final void onProgressChanged (SeekBar seekBar, int progress,
                                            boolean fromUser) {
        // If the change in position was made by the user...
        if (fromUser) {
            // Ensure the media is not null
            if (audio.audioService != null) {
                // If the playlist is playing by AudioService...
                if (audio.isPlaylistPlaying ()) {
                    // Adjust playback position to the current seek bar
                    // position as the user adjusts it
                    audio.audioService.seekTo (progress);
                }
                // Update the current time TextView view
                audio.setCurrentTime (TimeFormatter.format (progress));
            }
        }
    }

    /**
     * Handler for started track tracking. NOP.
     */
    public final void onStartTrackingTouch (SeekBar seekBar) {
    }

    /**
     * Handler for stopped track tracking. NOP.
     */
    public final void onStopTrackingTouch (SeekBar seekBar) {
    }

}
