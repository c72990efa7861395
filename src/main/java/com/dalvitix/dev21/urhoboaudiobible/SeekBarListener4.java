/*
 * Reacts only to user drags. The service seeks only while isPlayingThisPlaylist is true, but the
 * current-time text follows the thumb either way. Progress set from code, such as by the progress
 * updater, is ignored, and touch start and stop do nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class SeekBarListener4 implements SeekBar.OnSeekBarChangeListener {
    final Audio41195 owner;

    SeekBarListener4(Audio41195 audio) {
        owner = audio;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && owner.audioService != null) {
            if (owner.isPlayingThisPlaylist()) {
                owner.audioService.seekTo(progress);
            }
            owner.setCurrentTimeText(TimeFormatter.format(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
