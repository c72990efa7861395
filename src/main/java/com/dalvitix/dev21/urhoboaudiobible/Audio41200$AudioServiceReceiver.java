/*
 * Turns the player service's broadcasts into screen updates on the Audio41200 activity it was
 * built with. Every broadcast is ignored unless the service holds the activity's playlist, as
 * reported by isPlayingPlaylist. STATE_CHANGED drives the play and pause buttons, the seek bar and
 * the time display, then redraws the rows and resyncs the cache state. POSITION_CHANGED moves the
 * seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio41200$AudioServiceReceiver extends BroadcastReceiver {
	final Audio41200 activity;

	public Audio41200$AudioServiceReceiver(Audio41200 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context c, Intent intent) {
		String action = intent.getAction();

		if (activity.isPlayingPlaylist()) {
			// Only continue processing if the active playlist is the player's playlist
			
			if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant;
				// Enum.valueOf throws for a missing or unknown name.
				PlaybackState playerState = PlaybackState.valueOf(stateString);

				switch (playerState) {
				// A new track is being prepared: show its text, switch to the Pause button and
				// restart the time at 0:00.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.resumeTimeDisplay();
					
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					
					activity.setCurrentTimeText("0:00");
					break;
					
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.resumeTimeDisplay();
					
					// Clears the title on stop unless it already reads the no_track text, so that
					// placeholder stays visible.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
					
				case Playing:
					activity.refreshSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.resumeTimeDisplay();
					break;
					
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.pauseTimeDisplay();
					break;
					
				default:
					break;
				}
				
				// Rows are redrawn for every state change, whichever case ran; syncCacheState does
				// nothing until both services are bound.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				activity.syncCacheState();
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
				
				// A missing or empty text becomes the no_track string; a real text is blanked
				// while the service is stopped and a title other than no_track is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				}
				else {
					if (activity.audioService != null && activity.audioService.getPlaybackState() == PlaybackState.Stopped
							&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						// When the player is stopped don't update the name/type of track
						nowPlayingText = "";
					}
				}
				
				activity.setTrackTitle(nowPlayingText);
			}
			else if (!"com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; a null message leaves the title unchanged.
				String text = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
				
				if (text != null) {
					activity.setTrackTitle(text);
				}
			}
		}
	}
}
