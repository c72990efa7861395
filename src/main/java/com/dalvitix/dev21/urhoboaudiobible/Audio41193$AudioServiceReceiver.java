/*
 * Mirrors the playback service's broadcasts onto an Audio41193 screen, which registers this
 * receiver in onStart and unregisters it in onStop. A state change switches the play and pause
 * buttons, resets or reloads the seek bar and time label, and starts or stops the progress helper.
 * It then redraws the list rows and resyncs their cache states. Position broadcasts move the seek
 * bar, and now-playing text and error messages become the track title. Nothing happens unless the
 * service holds this screen's own playlist.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio41193$AudioServiceReceiver extends BroadcastReceiver {

    final Audio41193 audio;

    public Audio41193$AudioServiceReceiver(Audio41193 activity) {
        audio = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlayingPlaylist is false both while the service is not bound and while it plays a
        // different playlist, so broadcasts in either case leave the screen untouched.
        if (!audio.isPlayingPlaylist()) {
            return;
        }

        if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
            String playbackState =
                    intent.
                            getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
            int playerType =
                    intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE",
                            0);

            // Enum.valueOf throws IllegalArgumentException for a name outside PlaybackState and
            // NullPointerException when the STATE extra is absent, so the extra has to carry one
            // of the enum's names.
            PlaybackState state = PlaybackState.valueOf(playbackState);
            switch (state) {
                case Preparing:
                    if (audio.audioService != null) {
                        audio.setTrackTitle(audio.audioService.getNowPlayingText());
                    }

                    // Passing true shows the pause button here, because updatePlayPauseButtons
                    // swaps the buttons only when isPlayingPlaylist holds, and that was checked
                    // above.
                    audio.updatePlayPauseButtons(true);

                    // Paused starts the progress helper; every other state stops it and makes the
                    // current-time label visible again.
                    if (audio.progressHelper != null && audio.currentTimeView != null) {
                        audio.progressHelper.stop();
                        audio.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (audio.seekBar != null) {
                        audio.seekBar.setProgress(0);
                    }
                    audio.setCurrentTime("0:00");
                    break;

                case Stopped:
                    // onStop nulls seekBar, so a Stopped broadcast arriving after a restart looks
                    // the view up again before resetting it to 0.
                    if (audio.seekBar == null) {
                        audio.seekBar =
                                (SeekBar) audio.findViewById(R.id.seekbar);
                    }
                    if (audio.seekBar != null) {
                        audio.seekBar.setProgress(0);
                    }
                    audio.setCurrentTime("0:00");

                    audio.updatePlayPauseButtons(false);

                    if (audio.progressHelper != null && audio.currentTimeView != null) {
                        audio.progressHelper.stop();
                        audio.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked unless it already shows the no-track text, which is
                    // left in place.
                    if (audio.statusText != null &&
                            !audio.statusText.equals(audio.getString(
                                    R.string.no_track))) {
                        audio.setTrackTitle("");
                    }
                    break;

                case Playing: {
                    // updateSeekBar reloads duration and position from the service and, while
                    // playing, schedules progressUpdater one second later.
                    audio.updateSeekBar();
                    audio.updatePlayPauseButtons(true);

                    if (audio.progressHelper != null && audio.currentTimeView != null) {
                        audio.progressHelper.stop();
                        audio.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;
                }

                case Paused:
                    audio.updatePlayPauseButtons(false);

                    if (audio.progressHelper != null) {
                        audio.progressHelper.start();
                    }
                    break;

                default:
                    break;
            }

            // Can't really cast to anything simpler.
            BaseAdapter audioAdapter = (BaseAdapter) audio.getListAdapter();
            // Every state change redraws the rows so each shows the current track and state;
            // syncCacheStates only does work once both services are bound.
            if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
            }
            audio.syncCacheStates();
        }

        else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
            if (audio.seekBar != null) {
                // Only the seek bar and time label move, and only when the bar exists; a missing
                // SEEK_POSITION extra counts as 0.
                int seekPosition =
                        intent.
                                getIntExtra(
                                        "com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                audio.seekBar.setProgress(seekPosition);

                audio.setCurrentTime(TimeFormatter.format(seekPosition));
            }
        }

        else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText =
                    intent.
                            getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
            // An empty or absent text becomes the no-track string. A real text is still blanked
            // while the service is stopped, unless the title already shows no-track, matching the
            // Stopped case above.
            if (nowPlayingText == null ||
                    nowPlayingText.length() == 0) {
                nowPlayingText = audio.getString(R.string.no_track);
            }
            else {
                if (audio.audioService != null &&
                        audio.audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (audio.statusText != null &&
                            !audio.statusText.equals(audio.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
            }
            audio.setTrackTitle(nowPlayingText);

        }

        else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do for a track change.
        }

        else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
            String errorMessage =
                    intent.
                            getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the title unchanged.
            if (errorMessage != null) {
                audio.setTrackTitle(errorMessage);
            }
        }
    }
}
