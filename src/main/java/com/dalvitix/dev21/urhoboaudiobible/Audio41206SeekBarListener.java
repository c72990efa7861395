/*
 * Turns the user's drags on the seek bar into seeks on the audio service and keeps the position
 * label in step with the drag.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class Audio41206SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio41206 activity;
	
	Audio41206SeekBarListener(Audio41206 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Progress set from code is ignored, and nothing happens until the audio service is bound.
		if ((fromUser) && ( activity.audioService != null ))
		{
		    if (activity.canSeek())
		    {
				activity.audioService.seekTo(progress);
		    }
            // The label still follows the drag when canSeek() turns the seek down.
            activity.setPositionText(TimeFormatter.format(progress));
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar)
	{
	}
	
	@Override
	public final void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
