/*
 * Mirrors the audio service's broadcasts onto the list screen, dispatching on the intent action.
 * STATE_CHANGED updates the play and pause buttons, time blinking, seek bar and title, then
 * redraws the rows and resyncs the cache. POSITION_CHANGED moves the bar and the current time.
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title. The receiver reads and writes the activity's
 * seekBar, statusText and audioService fields directly.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * The activity registers this receiver in onStart and unregisters it in onStop, so broadcasts
 * arrive only while the screen is started.
 */
public class Audio41184$AudioServiceReceiver extends BroadcastReceiver {

	final Audio41184 activity;

	public Audio41184$AudioServiceReceiver(final Audio41184 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {

		final String action = intent.getAction();

		// Broadcasts are ignored unless the service is playing this screen's playlist.
		if (activity.isPlayingThisPlaylist()) {
			if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
				final int playerType = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is null or not a PlaybackState name.
				final PlaybackState trackState = PlaybackState.valueOf(state);
				switch (trackState) {
					case Playing:
						// refreshSeekBar sets the bar's maximum from the service duration and
						// re-posts the one-second progress updater while the service reports
						// playing.
						activity.refreshSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlinking();
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlinking();
						break;
					case Preparing: {
						// A new track is loading, so the title is taken from the service, and the
						// bar and time are reset to zero until position broadcasts arrive.
						if (activity.audioService != null) {
							final String title = activity.audioService.getNowPlayingText();
							activity.setTrackTitle(title);
						}
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlinking();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
						// resetSeekBar looks the bar up again if onStop cleared it, then shows
						// "0:00".
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlinking();
						String text = activity.statusText;
						if (text != null) {
							final String noTrack = activity.getString(R.string.no_track);
							// When stopped, the title is blanked unless it already shows the
							// no_track text.
							if (!text.equals(noTrack)) {
								activity.setTrackTitle("");
							}
						}
						break;
          default:
            break;
				}
				// Rows are redrawn after every state change so per-track indicators follow
				// playback.
				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// syncCacheState acts only once both the player and cache services are bound.
				activity.syncCacheState();
			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar is null between onStop and the next refreshSeekBar, and position
				// broadcasts are dropped during that time.
				if (activity.seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
					String curTime;
					activity.seekBar.setProgress(seekPosition);
					curTime = TimeFormatter.format(seekPosition);
					activity.setCurrentTimeText(curTime);
				}
			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
        String text = activity.statusText;
				// Empty text becomes the no_track text. While stopped, any other new title is
				// blanked, unless the current title is already no_track.
				if (title == null || title.length() == 0) {
					title = activity.getString(R.string.no_track);
				} else if (activity.audioService != null) {
					if (activity.audioService.getPlaybackState() == PlaybackState.Stopped) {
						if (text != null) {
							final String noTrack = activity.getString(R.string.no_track);
							if (!text.equals(noTrack)) {
								title = "";
							}
						}
					}
				}
        // The title is set even when blank, so statusText stays in step for onSaveInstanceState.
        activity.setTrackTitle(title);
			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
				if (text != null) {
					// A missing error message leaves the current title unchanged.
					activity.setTrackTitle(text);
				}
			}
		}
	}
}
