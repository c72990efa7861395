/*
 * Turns the audio service's broadcasts into updates of the audio screen's title, play and pause
 * buttons, seek bar and time labels. A broadcast is ignored unless the screen's playlist is the
 * one the service holds, so a service playing another list leaves this screen alone. STATE_CHANGED
 * parses the state name into a PlaybackState and sets the controls for that state, then redraws
 * the rows and restarts the cache sync. POSITION_CHANGED moves the seek bar, and
 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio41196$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen whose fields and helpers each broadcast updates; the constructor sets it once.
	 */
	final Audio41196 activity;
	
	public Audio41196$AudioServiceReceiver(Audio41196 audio) {
		activity = audio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Audio41196 abact = activity;
		String action = intent.getAction();
		// isPlaylistPlaying only checks that the service holds a playlist matching the screen's,
		// so this gate also passes while playback is paused or stopped.
		if (activity.isPlaylistPlaying()) {
			if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String states = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
				PlaybackState state = null;
				// A missing or unknown state name leaves state null, and the broadcast is dropped
				// before any view changes; valueOf throws for unknown names rather than returning
				// null.
				if (states != null) {
					try {
						state = PlaybackState.valueOf(states);
					} catch (IllegalArgumentException e) {
						state = null;
					}
				}
				if (state == null) return;
				switch (state) {
				// Preparing takes the title from the service, shows the pause button and resets
				// the seek bar and clock to zero for the new track.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					Audio41196.showPlayState(activity, true);
					if (activity.progressHelper != null &&
							activity.currentTimeView != null) {
						activity.progressHelper.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					if (activity.seekBar != null)
						activity.seekBar.setProgress(0);
					Audio41196.showCurrentTime(activity, "0:00");
					break;
				// Playing lets refreshSeekBar reload duration and position and schedule the
				// one-second updater.
				case Playing:
					abact.refreshSeekBar();
					Audio41196.showPlayState(activity, true);
					if (activity.progressHelper != null &&
							activity.currentTimeView != null) {
						activity.progressHelper.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Stopped:
					// onStop drops the cached seek bar, so it is looked up again before the reset.
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
					if (activity.seekBar != null) activity.seekBar.setProgress(0);
					Audio41196.showCurrentTime(activity, "0:00");
					Audio41196.showPlayState(activity, false);
					if (activity.progressHelper != null &&
							activity.currentTimeView != null) {
						activity.progressHelper.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// After a stop the title is blanked, unless it already shows the no-track
					// message, which is kept.
					if (activity.statusText != null &&
							!activity.statusText.equals(
									activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				// Only Paused starts progressHelper; the other states stop it and leave the
				// current-time view visible.
				case Paused:
					Audio41196.showPlayState(activity, false);
					if (activity.progressHelper != null)
						activity.progressHelper.start();
					break;
				default:
					break;
				}
				// Every parsed state, including one with no case above, reaches the row redraw and
				// the cache sync.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				activity.syncCacheState();
			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while no seek bar is cached; one value drives both
				// the bar's progress and, through TimeFormatter, the clock text, and a missing
				// extra reads as 0.
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					Audio41196.showCurrentTime(activity,
							TimeFormatter.format(seekPosition));
				}
			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track message instead of a blank title.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null) {
						PlaybackState playState =
								activity.audioService.getPlaybackState();
						// While the service is stopped, new text becomes an empty title unless the
						// title shows the no-track message, as in the Stopped case above.
						if (playState == PlaybackState.Stopped &&
								activity.statusText != null &&
								!activity.statusText.equals(
										activity.getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes.
			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
				// An error broadcast without a message leaves the title as it was.
				String msg = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
				if (msg != null) activity.setTrackTitle(msg);
			}
		}
	}
}
