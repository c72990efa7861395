/*
 * Cancelling the dialog while a track info task exists cancels that task with interruption
 * allowed. It then runs the Audio41182 track info and state resets and removes dialog 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Listener for cancelling track info retrieval when dialog is cancelled.
 */
final class CancelTrackInfoOnCancelAlt implements DialogInterface.OnCancelListener {
    private final Audio41182 audio;

    CancelTrackInfoOnCancelAlt(Audio41182 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task, a cancel changes nothing, and dialog 3 is left as it is.
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            Audio41182.updateTrackInfoState(audio);
            Audio41182.clearLoadingState(audio);
            audio.removeDialog(3);
        }
    }
}
