/*
 * Updates the Audio41199 player screen from audio-service broadcasts, dispatching on the intent
 * action. State changes drive the play/pause buttons, seek bar, time blinking, list refresh and
 * cache sync. Position changes move the seek bar and time label, and now-playing text or error
 * messages set the track title. The activity is fixed at construction, and its fields and methods
 * are used directly.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Receive broadcasts from the AudioService to update the onscreen player controls */
public class Audio41199$AudioServiceReceiver extends BroadcastReceiver {

    /** The associated activity */
    final Audio41199 activity;

    /** Class Constructor */
    public Audio41199$AudioServiceReceiver(Audio41199 activity) {
        super();
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Every action is ignored unless the activity reports that a playlist is playing.
        if (!activity.isPlayingPlaylist()) {
            return;
        }

        if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {

            String stateName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");

            intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);

            // Enum.valueOf throws NullPointerException if the state extra is missing, and
            // IllegalArgumentException if the name matches no constant.
            switch (PlaybackState.valueOf(stateName)) {
                // Refreshes the title from the service before playback starts and rewinds the bar
                // and time label to zero.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlinking();
                    // Clears the title unless the status text already equals the no_track string,
                    // so that placeholder stays visible.
                    if (activity.mStatusText != null && !activity.mStatusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlinking();
                    break;
                // A blinking time label marks the paused state; every other state stops the
                // blinking.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startTimeBlinking();
                    break;
                default:
                    break;
            }

            // After any state change the list is redrawn so its rows reflect the new state; an
            // adapter that is not a BaseAdapter makes the cast throw.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // Cache state is resynced after every state change, whatever the state was.
            activity.syncCacheState();
        } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {

            if (activity.seekBar != null) {
                // A missing extra defaults to 0, and the same value feeds both the bar and the
                // formatted time label.
                int seekPosition = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(seekPosition);
                activity.setCurrentTime(TimeFormatter.format(seekPosition));
            }
        } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            String title = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
            // A null or empty title is replaced by the no_track string; a non-empty one is blanked
            // if the service has already stopped.
            if (title != null && title.length() != 0) {
                // Hide the title once playback has stopped
                if (activity.audioService != null
                        && activity.audioService.getPlaybackState() == PlaybackState.Stopped
                        && activity.mStatusText != null
                        && !activity.mStatusText.equals(activity.getString(R.string.no_track))) {
                    title = "";
                }
            } else {
                title = activity.getString(R.string.no_track);
            }
            activity.setTrackTitle(title);
        } else if (!"com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)
                && "com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
            // Only ERROR reaches this branch; TRACK_CHANGED and unknown actions do nothing, and a
            // missing message leaves the title unchanged.
            String message = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
            if (message != null) {
                activity.setTrackTitle(message);
            }
        }
    }
}
