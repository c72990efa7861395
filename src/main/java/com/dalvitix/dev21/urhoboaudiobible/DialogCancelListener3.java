/*
 * Clears the owner's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DialogCancelListener3 implements DialogInterface.OnCancelListener {
    final Audio41195 owner;

    DialogCancelListener3(Audio41195 audio) {
        owner = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.showingTrackInfo = false;
    }
}
