/*
 * Clears the screen's showingTrackInfo flag when any button of the track info dialog is clicked.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Dismiss listener for track info dialog box
 */
final class TrackInfoDismissClickListener implements DialogInterface.OnClickListener {
    final Audio41196 audio;

    TrackInfoDismissClickListener (Audio41196 audio1) {
        super ();
        audio = audio1;
    }

    public final void onClick (DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
