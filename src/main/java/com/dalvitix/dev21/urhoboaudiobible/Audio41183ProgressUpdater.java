/*
 * Each run copies the service's playback position into the seek bar and time label. It reposts
 * itself after 1000 ms only while the service is playing, so the updates stop on their own when
 * playback stops.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41183ProgressUpdater implements Runnable
{
	final Audio41183 activity;
	
	Audio41183ProgressUpdater(Audio41183 a)
	{
		activity = a;
	}
	
	@Override
	public final void run()
	{
		if(activity.audioService != null)
		{
			if(activity.seekBar != null)
			{
				int currentPositionSeconds = activity.audioService.getPosition();
				// A position of -1 shows "0:00" instead of a formatted time.
				if(currentPositionSeconds != -1)
				{
	        		activity.seekBar.setProgress(currentPositionSeconds);
	        		activity.setCurrentTime(TimeFormatter.format(currentPositionSeconds));
	        	}
				else
				{
					activity.seekBar.setProgress(currentPositionSeconds);
					activity.setCurrentTime("0:00");
				}
				if(activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
			}
			else
				activity.refreshNowPlaying();
		}
	}
}
