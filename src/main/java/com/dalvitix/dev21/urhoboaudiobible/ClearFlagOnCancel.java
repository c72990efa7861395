package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Listener for track info dialog cancel that clears the showing flag.
 */
final class ClearFlagOnCancel implements DialogInterface.OnCancelListener {
    private final Audio41181 audio;

    ClearFlagOnCancel(Audio41181 audio) {
        this.audio = audio;
    }

    /**
     * Cancelling the dialog must clear the flag, or showingTrackInfo stays true after closing.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
