/*
 * Any button click, whatever which is, clears trackInfoShowing, so the activity no longer treats
 * the track-info dialog as shown.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.DialogInterface;

final class Audio41184DialogClickListener implements DialogInterface.OnClickListener {
  final Audio41184 activity;

  Audio41184DialogClickListener(Audio41184 activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    this.activity.trackInfoShowing = false;
  }
}
