/*
 * Handles only user-made seek bar changes, and only while a service is set. The time text always
 * follows the thumb, but the service seeks only when isPlayingPlaylist is true.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class SeekBarListener implements android.widget.SeekBar.OnSeekBarChangeListener {
    SeekBarListener(Audio41180 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
        if (flag && audio.audioService != null) {
            if (audio.isPlayingPlaylist())
                audio.audioService.seekTo(i);
            audio.setCurrentTime(TimeFormatter.format(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar) {
    }

    final Audio41180 audio;
}
