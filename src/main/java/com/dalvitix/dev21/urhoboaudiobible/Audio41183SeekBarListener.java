/*
 * Applies user drags on the seek bar: the service seeks only while the activity's playlist is
 * playing, and the time label is updated whenever a service is bound.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class Audio41183SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio41183 activity;
	
	Audio41183SeekBarListener(Audio41183 a)
	{
		activity = a;
	}
	
	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Changes made by setProgress in code have fromUser false and are ignored, so they cause
		// no seek.
		if(fromUser)
		{
			if (activity.audioService != null)
			{
				if(activity.isPlaylistPlaying())
					activity.audioService.seekTo(progress);
				activity.setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}
	
	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) { return; }

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) { return; }
}
