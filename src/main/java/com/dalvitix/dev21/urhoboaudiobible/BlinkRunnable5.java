/*
 * Each run flips the time view between visible (0) and invisible (4), using mDialogFlag as the
 * phase and inverting it afterwards so the next run does the opposite.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class BlinkRunnable5
    implements Runnable
{

    BlinkRunnable5(Audio41198 audio41198)
    {
        audio = audio41198;
    }

    // Toggles the visibility of the time view on each call.
    @Override
    public final void run()
    {
        // With no time view nothing happens, and mDialogFlag is not flipped either.
        if(audio.mProgressTime != null)
        {
            if(audio.mDialogFlag)
                audio.mProgressTime.setVisibility(0);
            else
                audio.mProgressTime.setVisibility(4);
            boolean flag;
            if(!audio.mDialogFlag)
                flag = true;
            else
                flag = false;
            audio.mDialogFlag = flag;
        }
    }

    final Audio41198 audio;
}
