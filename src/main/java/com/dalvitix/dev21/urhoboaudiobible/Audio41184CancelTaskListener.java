/*
 * When a dialog is cancelled while a track-info task is pending, cancels and clears that task,
 * resets the gathered fields and removes dialog 3; otherwise it does nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41184CancelTaskListener implements DialogInterface.OnCancelListener {
  final Audio41184 activity;

  Audio41184CancelTaskListener(Audio41184 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (this.activity.trackInfoTask != null) {
      this.activity.trackInfoTask.cancel(true);
      this.activity.clearTrackInfoTask();
      this.activity.resetTrackInfo();
      this.activity.removeDialog(3);
    }
  }
}
