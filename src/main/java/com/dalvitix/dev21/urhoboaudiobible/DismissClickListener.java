/*
 * Clears showingTrackInfo on any button click in its dialog; the button index is ignored.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    DismissClickListener(Audio41180 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        audio.showingTrackInfo = false;
    }

    final Audio41180 audio;
}
