package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

/**
 * Runnable for showing toast when track info retrieval failed.
 */
final class ToastOnTrackInfoFailure implements Runnable {

    private final Audio41181 audio;

    ToastOnTrackInfoFailure(Audio41181 audio) {
        this.audio = audio;
    }

    /**
     * Dialog 3 is removed before the toast, and no track info dialog is shown.
     */
    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
