/*
 * Turns user drags of the seek bar into seeks on the audio service and updates the time text.
 * Changes made in code fail the fromUser check and are ignored.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class SeekBarListener2 implements SeekBar.OnSeekBarChangeListener 
{
	final Audio41187 activity;
	
	SeekBarListener2(Audio41187 act)
	{
		activity = act;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) 
	{
		if (fromUser && activity.audioService != null)
		{
			// The time text still updates when canSeek refuses the seek.
			if (activity.canSeek())
				activity.audioService.seekTo(progress);
		
			Audio41187.access$5600(activity, TimeFormatter.format(progress));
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
