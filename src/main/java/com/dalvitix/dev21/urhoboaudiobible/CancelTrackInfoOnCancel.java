/*
 * Cancelling the dialog while a track info task exists cancels that task with interruption
 * allowed. It then resets the Audio41181 track info layout and state and removes dialog 3.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Listener for cancelling track info retrieval when dialog is cancelled.
 */
final class CancelTrackInfoOnCancel implements DialogInterface.OnCancelListener {
    private final Audio41181 audio;

    CancelTrackInfoOnCancel(Audio41181 audio) {
        this.audio = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // With no task, a cancel changes nothing, and dialog 3 is left as it is.
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            Audio41181.resetTrackInfoLayout(audio);
            Audio41181.clearTrackInfoState(audio);
            audio.removeDialog(3);
        }
    }
}
