/*
 * Turns the audio service's broadcasts into updates of the Audio41194 screen. State changes reset
 * or refresh the seek bar, times, title and play/pause buttons, position ticks move the seek bar,
 * and text and error broadcasts replace the track title. Any broadcast is ignored unless the
 * service's playlist matches the screen's, so playback of another list never touches these views.
 * It reads and writes the activity's package-visible fields directly and looks views up when they
 * are still null.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio41194$AudioServiceReceiver extends BroadcastReceiver
{

	final Audio41194 activity;

	public Audio41194$AudioServiceReceiver(Audio41194 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// isPlayingThisPlaylist compares playlists only, so this gate also passes while the
		// service is paused or stopped on the same playlist.
		if (activity.isPlayingThisPlaylist())
		{
			if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
				intent.getIntExtra(
						"com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				// A constant without a case changes nothing here but still reaches the cache sync
				// below.
				switch (PlaybackState.valueOf(playbackState))
				{
				case Stopped:
					if (activity.seekBar == null)
					{
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");

					activity.updatePlayPauseButtons(false);

					// progressHelper runs while paused, so each non-paused state stops it and
					// makes the current-time view visible again; both happen only when that view
					// exists.
					if (activity.progressHelper != null)
					{
						if (activity.timeCurrent != null)
						{
							activity.progressHelper.stop();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
					}

					// The title is cleared unless it already shows the no_track text, which is
					// left in place.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
					break;

				case Playing:

					activity.refreshSeekBar();

					activity.updatePlayPauseButtons(true);

					if (activity.progressHelper != null)
					{
						if (activity.timeCurrent != null)
						{
							activity.progressHelper.stop();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
					}

					break;

				// Paused is the one state that starts progressHelper; the other handled states
				// stop it.
				case Paused:
					activity.updatePlayPauseButtons(false);

					if (activity.progressHelper != null)
					{
						activity.progressHelper.start();
					}
					break;

				case Preparing:
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);

					if (activity.progressHelper != null)
					{
						if (activity.timeCurrent != null)
						{
							activity.progressHelper.stop();
							activity.timeCurrent.setVisibility(View.VISIBLE);
						}
					}

					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTime("0:00");
					break;
				}

				// Runs after every handled state so the rows are redrawn; syncCacheState itself
				// waits until both services are bound.
				activity.syncCacheState();

				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED"
					.equals(action))
			{
				if (activity.seekBar != null)
				{
					int position = intent.getIntExtra(
							"com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
			{
				String statusText = intent.getStringExtra(
						"com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");

				// A missing or empty text becomes the no_track string. A non-empty text is blanked
				// instead while the service reports Stopped and the title shows something other
				// than no_track.
				if (statusText == null || statusText.length() == 0)
				{
					statusText = activity.getString(R.string.no_track);
				}
				else
				{
					if (activity.audioService != null)
					{
						if (activity.audioService.getPlaybackState() == PlaybackState.Stopped)
						{
							if (activity.statusText != null
									&& !activity.statusText.equals(activity
											.getString(R.string.no_track)))
							{
								statusText = "";
							}
						}
					}
				}
				
				activity.setTrackTitle(statusText);
				
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED"
					.equals(action))
			{
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action))
			{
				// Only a present message replaces the title; a missing one leaves it unchanged.
				String message = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");

				if (message != null)
				{
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
