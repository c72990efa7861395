/*
 * Acts on seek bar changes only when the user made them and a playback service is bound. It seeks
 * the service only when isPlayingPlaylist returns true, but always updates the time text. Touch
 * start and stop are ignored.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class Audio41200SeekBarListener implements SeekBar.OnSeekBarChangeListener

{

    final Audio41200 activity;



Audio41200SeekBarListener(Audio41200 activity)
{
    this.activity = activity;
}



@Override
public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
{
    if (fromUser && activity.audioService != null)
    {
        if (activity.isPlayingPlaylist())
        {
            activity.audioService.seekTo(progress);
        }

        activity.setCurrentTimeText(TimeFormatter.format(progress));
    }
}



@Override
public final void onStartTrackingTouch(SeekBar seekBar)
{}



@Override
public final void onStopTrackingTouch(SeekBar seekBar)
{}


}
