/*
 * Copies the service's playback position into the seek bar and the elapsed-time label. While
 * playing, it reposts mUpdateProgressRunnable after 1000 ms, so the loop stops by itself once
 * playback stops.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class ProgressUpdateRunnable3
    implements Runnable
{

    ProgressUpdateRunnable3(Audio41198 audio41198)
    {
        audio = audio41198;
    }

    @Override
    public final void run()
    {
        // With no service nothing happens. With a service but no seek bar, another activity step
        // runs instead.
        if(audio.mAudioService != null)
            if(audio.mSeekBar != null)
            {
                int i = audio.mAudioService.getPosition();
                // A position of -1 is still written to the seek bar, but the label shows "0:00"
                // instead of a formatted -1.
                if(i != -1)
                {
                    audio.mSeekBar.setProgress(i);
                    audio.setCurrentTime(TimeFormatter.format(i));
                } else
                {
                    audio.mSeekBar.setProgress(i);
                    audio.setCurrentTime("0:00");
                }
                // Keep updating once a second while playing.
                if(audio.mAudioService.isPlaying())
                    audio.mSeekBar.postDelayed(audio.mUpdateProgressRunnable, 1000L);
            } else
            {
                Audio41198.access$3900();
            }
    }

    final Audio41198 audio;
}
