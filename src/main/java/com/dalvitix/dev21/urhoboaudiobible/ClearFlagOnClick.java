package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

/**
 * Listener for track info dialog click that clears the showing flag.
 */
final class ClearFlagOnClick implements DialogInterface.OnClickListener {
    private final Audio41181 audio;

    ClearFlagOnClick(Audio41181 audio) {
        this.audio = audio;
    }

    /**
     * Any button clears the flag, since which is not checked; cancel is handled separately.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
