/*
 * Closes dialog 3 on the Audio41197 screen and shows a long toast (duration 1) saying track info
 * could not be fetched.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
    implements Runnable
{

    UnableToGetTrackInfoRunnable(Audio41197 audio41197)
    {
        audio = audio41197;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio41197 audio;
}
