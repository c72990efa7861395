/*
 * Copies the service's playback position into the progress bar and time label. While the service
 * is playing it reposts itself one second later, so the loop ends once playback stops until
 * something posts it again.
 */
package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Runnable for updating the progress bar periodically.
 */
final class ProgressUpdater2 implements Runnable {

    private final Audio41182 audio;

    ProgressUpdater2(Audio41182 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        if (audio.audioService == null) {
            return;
        }

        if (audio.progressBar != null) {
            int position = audio.audioService.getPosition();

            // A position of -1 shows "0:00" instead of a formatted time, while the bar is still
            // given -1.
            if (position != -1) {
                audio.progressBar.setProgress(position);
                audio.setCurrentTime(TimeFormatter.format(position));
            } else {
                audio.progressBar.setProgress(position);
                audio.setCurrentTime("0:00");
            }

            if (audio.audioService.isPlaying()) {
                // This reposts the runnable held in audio.progressUpdater rather than this
                // instance.
                audio.progressBar.postDelayed(audio.progressUpdater, 1000L);
            }
        } else {
            // Without a progress bar, the whole playback UI update runs instead.
            Audio41182.updatePlaybackUi();
        }
    }
}
