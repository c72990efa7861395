/*
 * Turns the audio service's broadcasts into updates of the owning Audio41203 screen: the play and
 * pause buttons, the seek bar, the elapsed time, the track title and the list rows. A broadcast is
 * ignored unless the service is playing the screen's own playlist, and the action string picks the
 * branch. After any state change the cache refresh task is rerun and the list is redrawn.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio41203$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Screen whose package-private fields and helpers this receiver reads and writes directly; set
     * once in the constructor.
     */
    final Audio41203 activity;

    public Audio41203$AudioServiceReceiver(Audio41203 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Gate for every action: isPlaybackActive is false when the service has no playlist or one
        // that does not match the screen's, so broadcasts about other playback change nothing
        // here.
        if (activity.isPlaybackActive()) {
            if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
                int playerType = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on a
                // null or unknown name, and nothing here catches it.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing: the title comes from the service, the pause button shows, the
                    // blinking helper stops with the time left visible, and the bar and clock
                    // restart at 0:00.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressHelper != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressHelper.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The bar reference is null after onStop cleared it, so it is looked up
                        // again before being reset.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressHelper != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressHelper.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title of a stopped track is blanked, but the no_track placeholder is
                        // left in place.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position from the service and schedules
                        // the once-a-second updater.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressHelper != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressHelper.stop();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Shows the play button and starts progressHelper; every other state stops it.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressHelper != null) {
                            activity.progressHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Runs for every state, including ones that fall to default: the cache task
                // restarts and the rows redraw to show the new state.
                Audio41203.finishPlaylistSync(activity);
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the bar reference is null, for example
                // between onStop and the next updateSeekBar.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track placeholder; a non-empty text becomes
                // an empty title when the service is stopped and the title already shows something
                // other than that placeholder.
                if (message == null || message.length() == 0) {
                    message = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null) {
                        if (activity.audioService.getPlaybackState() == PlaybackState.Stopped
                                && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                activity.setTrackTitle(message);
            } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
                // An error without a message leaves the title unchanged.
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
