package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) in place of the info dialog.
 */
final class ToastErrorRunnable implements Runnable {
    ToastErrorRunnable(Audio41180 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio41180 audio;
}
