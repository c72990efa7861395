/*
 * Clears showingTrackInfo when the attached dialog is cancelled, for example with the back key.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {
    CancelDismissListener(Audio41180 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        audio.showingTrackInfo = false;
    }

    final Audio41180 audio;
}
