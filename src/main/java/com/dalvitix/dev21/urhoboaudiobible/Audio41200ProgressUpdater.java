/*
 * Sets the seek bar and current-time text from the playback service's position, then reposts
 * itself on the seek bar one second later while the service is playing. Updates therefore stop
 * once playback stops.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class Audio41200ProgressUpdater implements Runnable

{

    final Audio41200 activity;



Audio41200ProgressUpdater(Audio41200 activity)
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

            // A position of -1 is still passed to setProgress, but the text shows 0:00 instead of
            // a formatted time.
            if (position != -1)
            {
                activity.seekBar.setProgress(position);
                activity.setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                activity.seekBar.setProgress(position);
                activity.setCurrentTimeText("0:00");
            }

            if (activity.audioService.isPlaying())
            {
                activity.seekBar.postDelayed(activity.seekUpdateTask, 1000L);
            }
        }
        else
        {
            // With no seek bar yet nothing is updated or reposted on this path.
            Audio41200.syncPlaybackUi();
        }
    }
}


}
