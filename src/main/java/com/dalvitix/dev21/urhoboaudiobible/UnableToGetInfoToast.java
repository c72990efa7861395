package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

/**
 * Runnable to display an unable-to-get-track-info Toast message on the main thread
 */
final class UnableToGetInfoToast implements Runnable {
    final Audio41196 audio;

    UnableToGetInfoToast (Audio41196 audio1) {
        super ();
        audio = audio1;
    }

    public final void run () {
        // Dismiss the loading dialog
        audio.removeDialog (3);
        // The activity serves as the Toast context, so this is posted to the main thread.
        Toast
                .makeText (audio, R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show ();
    }
}
