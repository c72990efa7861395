/*
 * Turns AudioService broadcasts into updates of the owning activity, which passes itself in the
 * constructor and has its package-visible fields read and written directly. STATE_CHANGED switches
 * on the new PlaybackState, then restarts the cache status task and redraws the list.
 * POSITION_CHANGED moves the seek bar and the current time. NOW_PLAYING_TEXT_CHANGED and ERROR set
 * the title through setTrackTitle, which also records statusText. TRACK_CHANGED is received but
 * changes nothing.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Mirrors AudioService broadcasts into the activity's title, seek bar and buttons.
 */
public class Audio41202$AudioServiceReceiver extends BroadcastReceiver {

    public Audio41202$AudioServiceReceiver(final Audio41202 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // Broadcasts are ignored unless the service is playing this activity's playlist.
        if (this.activity.isPlayingPlaylist()) {
            if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown name, so the STATE extra must be a
                // PlaybackState constant name.
                final PlaybackState state = PlaybackState.valueOf(stateName);
                // Paused, Preparing, Playing and Stopped each get their own handling; any other
                // state only reaches the shared refresh below.
                switch (state) {
                    // Shows the play button and starts the blinking time display, so a paused
                    // position flashes.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.progressController != null) {
                            this.activity.progressController.start();
                        }
                        break;

                    // The title is read from the service and the time is reset to 0:00 before any
                    // POSITION_CHANGED arrives for the new track.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.progressController != null && this.activity.blinkView != null) {
                            // Stopping the blink first and then forcing VISIBLE keeps the time
                            // from being left hidden mid-blink.
                            this.activity.progressController.stop();
                            this.activity.blinkView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackViews sets the seek bar maximum and position, and posts
                        // the 1000 ms updater while playing.
                        this.activity.updatePlaybackViews();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.progressController != null && this.activity.blinkView != null) {
                            this.activity.progressController.stop();
                            this.activity.blinkView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The seek bar is looked up again if onStop dropped it. The title is cleared
                    // unless it already shows no_track.
                    case Stopped:
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTimeText("0:00");
                        this.activity.updatePlayPauseButtons(false);

                        if (this.activity.progressController != null && this.activity.blinkView != null) {
                            this.activity.progressController.stop();
                            this.activity.blinkView.setVisibility(View.VISIBLE);
                        }

                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }


                // Cancels any running cache task and starts a new one over the playlist.
                this.activity.updateCacheStatus();
                // Every state change redraws the rows so the current-track marker follows the
                // service.
                final BaseAdapter adapter2 = (BaseAdapter) this.activity.getListAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // A missing extra gives 0. The value uses the seek bar's units, for example
                    // 65000 formatted by TimeFormatter.
                    final int seekPosition = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPosition);
                    this.activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. After a stop, real text is replaced by an empty title
                // unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                } else {
                    if (this.activity.audioService != null) {
                        final PlaybackState state = this.activity.audioService.getPlaybackState();
                        // Reached only with non-empty text, when the service reports Stopped.
                        if (state == PlaybackState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }


                }
                this.activity.setTrackTitle(nowPlayingText);
            } else if (!"com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (error != null) {
                    this.activity.setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Set once in the constructor; every branch above reads or updates this activity.
     */
    final Audio41202 activity;
}
