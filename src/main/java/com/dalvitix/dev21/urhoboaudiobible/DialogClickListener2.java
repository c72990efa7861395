/*
 * Clears the owner's showingTrackInfo flag on any click from the dialog, whatever the value of
 * which.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class DialogClickListener2 implements DialogInterface.OnClickListener {
    final Audio41195 owner;

    DialogClickListener2(Audio41195 audio) {
        owner = audio;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.showingTrackInfo = false;
    }
}
