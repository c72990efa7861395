/*
 * Reacts only to user drags on the progress bar. It seeks the audio service when playback is ready
 * and always updates the shown time. Changes made by code, and touch start and stop, are ignored.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

/**
 * SeekBar change listener for handling user seeking.
 */
final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final Audio41181 audio;

    ProgressSeekListener(Audio41181 audio) {
        this.audio = audio;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            // When playback is not ready, no seek is made, but the time label still follows the
            // thumb.
            if (audio.isPlaybackReady()) {
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
