/*
 * Turns user drags on the seek bar into playback changes: the service seeks only while the
 * player's playlist is playing, and the time label follows the drag whenever a service is bound.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.SeekBar;

final class Audio41182SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	final Audio41182 player;

	Audio41182SeekBarListener(Audio41182 p)
	{
		player = p;
	}

	@Override
	public final void onProgressChanged(SeekBar sb, int progress, boolean fromUser)
	{
		// Progress set from code arrives with fromUser false and is ignored, so it never triggers
		// a seek.
		if(fromUser)
		{
			if (player.audioService != null)
			{
				if(player.isPlaylistPlaying())
					player.audioService.seekTo(progress);
				player.setCurrentTime(TimeFormatter.format(progress));
			}
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar sb)
	{
		return;
	}

	@Override
	public final void onStopTrackingTouch(SeekBar sb)
	{
		return;
	}
}
