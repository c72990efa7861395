/*
 * Copies the audio service's position into the seek bar and time text of Audio41188. While the
 * service is playing, it reposts activity.progressUpdater on the seek bar one second later, so
 * updates stop once playback stops.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import java.util.concurrent.TimeUnit;

final class ProgressUpdater22 implements Runnable 
{
	final Audio41188 activity;

	ProgressUpdater22(Audio41188 act)
	{
		activity = act;
	}
	
	@Override
	public final void run() 
	{
		if (activity.audioService != null)
		{
			if (activity.seekBar != null)
			{
				int pos = activity.audioService.getPosition();
				if (pos != -1)
				{
					activity.seekBar.setProgress(pos);
					Audio41188.setTimeText(activity, TimeFormatter.format(pos));
				}
				else 
				{
					// A position of -1 still goes to setProgress, while the text shows "0:00".
					activity.seekBar.setProgress(pos);
					Audio41188.setTimeText(activity, "0:00");
				}
				
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.progressUpdater, TimeUnit.SECONDS.toMillis(1));
			}
			else 
			{
				Audio41188.access$3900();
			}			
		}
	}
}
