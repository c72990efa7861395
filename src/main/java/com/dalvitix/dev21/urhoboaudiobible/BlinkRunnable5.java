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
        if(audio.currentTimeView != null)
        {
            // dialogFlag holds the blink phase. Visibility 4 (INVISIBLE) keeps the view's layout
            // space, so the row does not shift.
            if(audio.dialogFlag)
                audio.currentTimeView.setVisibility(0);
            else
                audio.currentTimeView.setVisibility(4);
            boolean flag;
            // The phase flips on each run, so successive runs alternate between showing and
            // hiding.
            if(!audio.dialogFlag)
                flag = true;
            else
                flag = false;
            audio.dialogFlag = flag;
        }
    }

    final Audio41198 audio;
}
