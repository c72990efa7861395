/*
 * Clears the screen's showingTrackInfo flag when the track info dialog is cancelled, as with the
 * back key.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Cancel listener for track info dialog box
 */
final class TrackInfoDismissListener implements DialogInterface.OnCancelListener {

    final Audio41196 audio;

    TrackInfoDismissListener (Audio41196 audio1) {
        super ();
        audio = audio1;
    }

    public final void onCancel (DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }

}
