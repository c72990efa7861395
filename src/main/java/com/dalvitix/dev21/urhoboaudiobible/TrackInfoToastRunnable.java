/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the owner
 * as the toast's Context.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
    final Audio41195 owner;

    TrackInfoToastRunnable(Audio41195 audio) {
        owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
