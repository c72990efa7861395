package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Cancel listener for progress dialog while loading track info
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio41196 audio;

    TrackInfoCancelListener (Audio41196 audio1) {
        super ();
        audio = audio1;
    }

    public final void onCancel (DialogInterface dialog) {
        // With no infoTask, nothing is cleared or removed. After cancel(true), clearTrackInfo()
        // drops the reference.
        if (audio.infoTask != null) {
            audio.infoTask.cancel (true);
            audio.updateTrackInfoDialog ();
            // Clear any current track info
            audio.clearTrackInfo ();
            audio.removeDialog (3);
        }
    }

}
