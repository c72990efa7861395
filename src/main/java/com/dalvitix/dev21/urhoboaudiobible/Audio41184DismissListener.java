/*
 * Runs when the dialog is cancelled, for instance by the back key, and clears trackInfoShowing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41184DismissListener implements DialogInterface.OnCancelListener {
  final Audio41184 activity;

  Audio41184DismissListener(Audio41184 activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    this.activity.trackInfoShowing = false;
  }
}
