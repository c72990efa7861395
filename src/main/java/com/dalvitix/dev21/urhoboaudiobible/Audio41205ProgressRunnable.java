/*
 * Pushes the audio service's position into the seek bar and the position text, showing 0:00 when
 * the position is -1, and reposts itself on the seek bar after 1000 ms while the service plays; a
 * null service or seek bar ends the loop.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41205ProgressRunnable implements Runnable
{
	final Audio41205 activity;
	
	Audio41205ProgressRunnable(Audio41205 activity)
	{
		this.activity = activity;
	}
	
    @Override
    public final void run()
    {
		if (activity.audioService != null)
		{
			if (activity.seekBar != null)
			{
				int position = activity.audioService.getPosition();
	
				if (position != -1)
				{
                    activity.seekBar.setProgress(position);
                    activity.setPositionText(TimeFormatter.format(position));
				}
				else
				{
					activity.seekBar.setProgress(position);
                    activity.setPositionText("0:00");
				}

				if (activity.audioService.isPlaying())
				{
					activity.seekBar.postDelayed(activity.progressRunnable, 1000);
				}
			}
		}
    }
}
