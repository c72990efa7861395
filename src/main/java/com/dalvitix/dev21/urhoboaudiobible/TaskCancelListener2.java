/*
 * When its dialog is cancelled, cancels the owner's track info task with interruption allowed,
 * resets the task state, hides the progress indicator and removes dialog 3; with no task it
 * returns without touching anything.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class TaskCancelListener2 implements DialogInterface.OnCancelListener {
    final Audio41195 owner;

    TaskCancelListener2(Audio41195 audio) {
        owner = audio;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (owner.trackInfoTask == null) {
            return;
        }
        owner.trackInfoTask.cancel(true);
        owner.resetTrackInfoState();
        owner.hideTrackInfoProgress();
        owner.removeDialog(3);
    }
}
