/*
 * Shows the service's current position on the seek bar and in the current-time text. While the
 * service is playing it reposts the owner's progressRunnable after 1000 ms, so the updates stop
 * once playback stops. Without a seek bar it only refreshes the UI.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class ProgressUpdater4 implements Runnable {
    final Audio41195 owner;

    ProgressUpdater4(Audio41195 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        if (owner.audioService == null) {
            return;
        }
        if (owner.seekBar != null) {
            int time = owner.audioService.getPosition();
            // A position of -1 still reaches the seek bar but is shown as 0:00.
            if (time != -1) {
                owner.seekBar.setProgress(time);
                owner.setCurrentTimeText(TimeFormatter.format(time));
            } else {
                owner.seekBar.setProgress(time);
                owner.setCurrentTimeText("0:00");
            }

            if (owner.audioService.isPlaying()) {
                owner.seekBar.postDelayed(owner.progressRunnable, 1000);
            }
        } else {
            Audio41195.refreshUi();
        }
    }
}
