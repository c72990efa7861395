/*
 * Turns playback-service broadcasts into updates of the audio screen's controls, but only while
 * the service holds a playlist that matches the screen's own. A state change sets the play and
 * pause buttons, title, seek bar, elapsed time and blink ticker, then redraws the list rows and
 * restarts the cache-state refresh. Position broadcasts move the seek bar and time, and text or
 * error broadcasts set the title. The receiver reads and writes the screen's package-visible
 * fields directly, so it relies on their null conventions.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio41197$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio41197 audio;

    /**
     * Keeps the screen it updates. The screen creates one in onStart, registers it for the five
     * playback actions and unregisters it in onStop, so it runs only while the screen is started.
     */
    public Audio41197$AudioServiceReceiver(Audio41197 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts are dropped when the screen has no playlist, the service is unbound, or the
        // service plays a playlist that does not match. Playback of another list therefore leaves
        // these controls alone.
        if (audio.isPlayingThisPlaylist())
        {
            if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws when the STATE extra is missing or is not the exact name of a
                // PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE"));
                intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                switch (state)
                {
                    // The title comes from the service, pause is shown, and the time resets to
                    // 0:00 before playback begins. The ticker stops only once the time view has
                    // been found.
                    case Preparing:
                        if (audio.audioService != null)
                            audio.setTrackTitle(audio.audioService.getNowPlayingText());
                        audio.updatePlayPauseButtons(true);

                        if (audio.seekHelper != null)
                        {
                            if (audio.timeCurrentView != null)
                            {
                                audio.seekHelper.stop();
                                audio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // seekBar can be null after onStop or before refreshSeekBar has run, so
                        // the reset is skipped then; the time label is still set to 0:00.
                        if (audio.seekBar != null)
                            audio.seekBar.setProgress(0);
                        audio.setCurrentTimeText("0:00");

                        break;

                    case Playing:

                        // refreshSeekBar reloads the max, the position and both time labels from
                        // the service and, while it plays, posts seekUpdater after one second.
                        audio.refreshSeekBar();
                        audio.updatePlayPauseButtons(true);

                        if (audio.seekHelper != null)
                        {
                            if (audio.timeCurrentView != null)
                            {
                                audio.seekHelper.stop();
                                audio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Stopped:

                        // onStop nulls seekBar, so Stopped looks it up again instead of skipping
                        // the reset as Preparing does.
                        if (audio.seekBar == null)
                            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
                        if (audio.seekBar != null)
                            audio.seekBar.setProgress(0);
                        audio.setCurrentTimeText("0:00");

                        audio.updatePlayPauseButtons(false);

                        if (audio.seekHelper != null)
                        {
                            if (audio.timeCurrentView != null)
                            {
                                audio.seekHelper.stop();
                                audio.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A title that already shows the no_track placeholder is kept; any other
                        // title is blanked once playback stops.
                        if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
                            audio.setTrackTitle("");
                        break;

                    // Starting the ticker blinks the displayed time while paused.
                    case Paused:

                        audio.updatePlayPauseButtons(false);

                        if (audio.seekHelper != null)
                            audio.seekHelper.start();
                        break;
                }

                // The rows are redrawn after any state change, and syncCacheState restarts the
                // cache refresh, which does nothing until both services are bound.
                BaseAdapter listAdapter = (BaseAdapter)audio.getListAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
                audio.syncCacheState();
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                if (audio.seekBar != null)
                {
                    // The position goes to the bar unchanged, so it must use the bar's scale,
                    // which refreshSeekBar sets from getDuration; a missing extra gives 0.
                    int position = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                    audio.seekBar.setProgress(position);
                    audio.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A real text still
                // becomes an empty title while the service is stopped and the title shows anything
                // other than the placeholder, the same rule the Stopped case applies.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = audio.getString(R.string.no_track);
                else
                {
                    if (audio.audioService != null && audio.audioService.getPlaybackState() == PlaybackState.Stopped
                                && audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                audio.setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    audio.setTrackTitle(errorMessage);
            }
        }
    }
}
