/*
 * An AudioService variant with its own set of intent action names, empty playback hooks, and an
 * onStartCommand that maps each action onto the base class's play, pause, skip, stop, rewind and
 * related methods. A PLAY while a sound is already playing restarts it from the start. Audio focus
 * is requested only when it is not already held, and the service returns START_NOT_STICKY so the
 * system does not recreate it after killing it.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    @Override
    public final String getPlayAction() {
        // The action getters return the same strings that onStartCommand below compares against.
        return "com.dalvitix.dev21.urhoboaudiobible.soundboard.action.PLAY";
    }
    @Override
    public final String getPauseAction() {
        return "com.dalvitix.dev21.urhoboaudiobible.soundboard.action.PAUSE";
    }
    @Override
    public final String getStopAction() {
        return "com.dalvitix.dev21.urhoboaudiobible.soundboard.action.STOP";
    }
    @Override
    public final String getNextAction() {
        return "com.dalvitix.dev21.urhoboaudiobible.soundboard.action.SKIP";
    }
    @Override
    public final String getPreviousAction() {
        return "com.dalvitix.dev21.urhoboaudiobible.soundboard.action.REWIND";
    }

    @Override
    protected final void onSourceChanged(String source) { }
    @Override
    protected final void onSeekPosition(String source, long position) { }

    @Override
    protected final void onPlay() { }
    @Override
    protected final void onPause() { }
    @Override
    protected final void onStop() { }

    @Override
    final int getPlayerType() {
        return 1;
    }
    @Override
    final int getSecondaryType() {
        return 2;
    }

    @Override
    final void updateFocus()
    {
        // Requests focus only when it is not already Focused, and the state changes only if the
        // request succeeds, so a failed request is tried again on the next call.
        if (focusState != FocusState.Focused && audioFocus != null && audioFocus.requestFocus(3))
            focusState = FocusState.Focused;
    }

    @Override
    final void play(Intent intent)
    {
        // When a sound is already playing and the player can seek, it is rewound to 0 first, so
        // PLAY restarts it before the base class handles the intent.
        if (playbackState == PlaybackState.Playing && player != null && player.isSupported(PlayerFeature.SEEK_TO))
            player.seekTo(0);

        super.play(intent);
    }

    @Override
    protected final void onRelease() { }

    /* Service overrides */

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Called once the MediaPlayer is prepared: it marks the state Playing, shows the
        // now-playing text with the playing string appended in parentheses, then calls
        // onPlaybackReady.
        setPlaybackState(PlaybackState.Playing);

        showNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        onPlaybackReady();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.dalvitix.dev21.urhoboaudiobible.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.dalvitix.dev21.urhoboaudiobible.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.dalvitix.dev21.urhoboaudiobible.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.dalvitix.dev21.urhoboaudiobible.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.dalvitix.dev21.urhoboaudiobible.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.dalvitix.dev21.urhoboaudiobible.soundboard.action.URL".equals(action)) {
                // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED are handled here although no getter
                // returns them; any other action is ignored.
                playUrl(intent);
            } else if ("com.dalvitix.dev21.urhoboaudiobible.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.dalvitix.dev21.urhoboaudiobible.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // With START_NOT_STICKY, a service the system kills is not restarted until a new intent
        // arrives.
        return START_NOT_STICKY;
    }
}
