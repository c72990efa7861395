/*
 * Sets the Audio41181 seek bar and time text from the service position. While the service is
 * playing, it posts seekUpdateRunnable again one second later, which continues the updates.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class ProgressUpdater41181 implements Runnable {
    ProgressUpdater41181(Audio41181 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void run() {
        if (audio.audioService != null) {
            if (audio.seekBar != null) {
                int i = audio.audioService.getPosition();
                // For -1 the text reads 0:00, but the bar still receives -1 unchanged.
                if (i != -1) {
                    audio.seekBar.setProgress(i);
                    audio.setCurrentTime(TimeFormatter.format(i));
                } else {
                    audio.seekBar.setProgress(i);
                    audio.setCurrentTime("0:00");
                }
                if (audio.audioService.isPlaying())
                    audio.seekBar.postDelayed(audio.seekUpdateRunnable, 1000L);
            } else {
                // With no seek bar, the screen's refresh is called and the 1000 ms repost is
                // skipped.
                Audio41181.refreshSeekState();
            }
        }
    }

    final Audio41181 audio;
}
