/*
 * Reacts only to changes the user makes on the seek bar. When a service is bound, it seeks the
 * service if this screen's playlist is the one playing and always updates the time label. Touch
 * start and stop do nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class SeekBarChangeListener2
    implements android.widget.SeekBar.OnSeekBarChangeListener
{

    SeekBarChangeListener2(Audio41197 audio41197)
    {
        audio = audio41197;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
    {
        // Only react to changes made by the user.
        if(flag && audio.audioService != null)
        {
            // The label updates even when no seek happens. For example, dragging to 65000 while
            // another playlist plays shows the formatted value but leaves playback where it is.
            if(audio.isPlayingThisPlaylist())
                audio.audioService.seekTo(i);
            audio.setCurrentTimeText(TimeFormatter.format(i));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

    final Audio41197 audio;
}
