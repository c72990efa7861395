/*
 * When the attached dialog is cancelled, cancels the running track-info task with interruption,
 * resets the track-info layout and state, and removes dialog 3. With no task, it does nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
    CancelTaskListener(Audio41180 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        if (audio.trackInfoAsyncTask != null) {
            audio.trackInfoAsyncTask.cancel(true);
            Audio41180.resetTrackInfoLayout(audio);
            Audio41180.clearTrackInfoState(audio);
            audio.removeDialog(3);
        }
    }

    final Audio41180 audio;
}
