/*
 * Turns the audio service's broadcasts into updates of the list screen it was built with: the play
 * and pause buttons, the seek bar, the time text, the track title and row redraws. Every action is
 * ignored unless the screen's playlist matches the one the service is playing, so broadcasts about
 * another playlist leave this screen untouched. The activity registers it in onStart for
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and
 * unregisters it in onStop, so it only runs while the screen is started.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio41195$AudioServiceReceiver extends BroadcastReceiver {
    final Audio41195 activity;

    public Audio41195$AudioServiceReceiver(Audio41195 audio) {
        super();
        activity = audio;
    }

    /**
     * Maps the STATE extra onto a PlaybackState constant. A missing extra, or a name that valueOf
     * rejects, yields null, and onReceive then drops the broadcast.
     */
    private static PlaybackState parseState(String state) {
        if (state == null) {
            return null;
        }
        try {
            return PlaybackState.valueOf(state);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (activity.isPlayingThisPlaylist()) {
            if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                PlaybackState playbackState = parseState(state);
                if (playbackState == null) {
                    return;
                }
                // Preparing shows the new title and the pause button and resets the clock to 0:00.
                // Stopped clears the progress and blanks the title unless it already reads the
                // no-track text. Playing resyncs the seek bar. Paused starts the blinking clock.
                switch (playbackState) {
                    case Preparing:
                        if (activity.audioService != null) {
                            String trackTitle = activity.audioService.getNowPlayingText();
                            activity.setTrackTitle(trackTitle);
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        activity.resetSeekBar();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTimeBlink();
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTimeBlink();
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Runs after the switch for every recognised state, so the rows' cache state and a
                // row redraw follow each change.
                activity.syncCacheState();
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position extra defaults to 0 and serves both as the seek bar progress
                    // and, once formatted, as the current time text; without a seek bar neither is
                    // updated.
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    activity.setCurrentTimeText(timeString);
                }
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. Otherwise, while the
                // service is stopped and the title shows something other than the no-track text,
                // the title is blanked instead of showing the new text.
                if (s == null || s.length() == 0) {
                    s = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null) {
                    boolean isStopped = activity.audioService.getPlaybackState() == PlaybackState.Stopped;
                    if (isStopped && activity.statusText != null) {
                        if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                }
                activity.setTrackTitle(s);
            }
            else if (!"com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
