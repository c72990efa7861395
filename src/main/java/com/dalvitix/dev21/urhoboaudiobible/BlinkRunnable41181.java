/*
 * Each run sets the Audio41181 current-time view VISIBLE when unusedFlag is true and INVISIBLE
 * otherwise, then inverts unusedFlag so repeated runs alternate it. A null view leaves the flag
 * unchanged.
 */
package com.dalvitix.dev21.urhoboaudiobible;

final class BlinkRunnable41181 implements Runnable {
    BlinkRunnable41181(Audio41181 remoteplayAudio) {
        audio = remoteplayAudio;
    }

    @Override
    public final void run() {
        boolean flag = false;
        if (audio.timeCurrentView != null) {
            if (audio.unusedFlag) {
                audio.timeCurrentView.setVisibility(0);
            } else {
                audio.timeCurrentView.setVisibility(4);
            }
            Audio41181 remoteplayAudio = audio;
            if (!audio.unusedFlag) {
                flag = true;
            }
            remoteplayAudio.unusedFlag = flag;
        }
    }

    final Audio41181 audio;
}
