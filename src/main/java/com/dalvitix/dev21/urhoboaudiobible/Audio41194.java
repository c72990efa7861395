/*
 * Screen that lists one fixed playlist of audio tracks and drives playback through a bound
 * AudioService, with a second binding to AudioCacheService for downloads and cached files. onStart
 * binds both services and registers three broadcast receivers, two of which update this activity's
 * fields and views; onStop undoes both. The playlist is either built straight from resource arrays
 * or loaded and expanded by the Audio41194_PlaylistManager service, which hands it back through a
 * static slot and a broadcast. Shuffle and repeat choices live in shared preferences and are
 * pushed to both the local and the service's playlist.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio41194 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Shared by every instance; onCreate asks it whether the action bar shows home-as-up for the
	 * "list" screen.
	 */
	private static HomeUpChecker themeHelper = new HomeUpChecker();
	/**
	 * Set in onCreate and kept across recreation in the instance state; while false, onRestart and
	 * onStop never load or save the playlist file.
	 */
	private boolean playlistIsExpandable;
	private boolean retainingConfig;
	/**
	 * List-view scroll state from the saved instance; applied once, by onResume or
	 * completeSelection, then cleared so it is not applied again.
	 */
	private Parcelable listState;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * it; needRefreshAction decides whether it stays, and refreshActive remembers a spinner
	 * request made before the item existed.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	private boolean refreshActive;
	private Audio41194$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Null before the cache binding and after handleCacheDisconnect; most context-menu cache
	 * actions fall back to starting AudioCacheService with an intent while it is null.
	 */
	AudioCacheService audioCacheService;
	/**
	 * At most one cache-sync task runs: syncCacheState cancels the previous one before starting a
	 * new one, and onStop cancels it too.
	 */
	private CacheSyncTask3 loadTask;
	android.os.AsyncTask<?,?,?> playlistTask;
	/**
	 * Posted on the seek bar one second after refreshSeekBar sees the service playing.
	 */
	Runnable positionUpdater = new ProgressUpdateTask(this);
	
	/**
	 * Static and initialised true; returned by both updateProgress and getStoredPosition.
	 */
	private static boolean sDefaultFlag = true;
	
	/**
	 * Added to list-view positions to turn them into playlist indices in the click and
	 * context-menu handlers.
	 */
	private int positionOffset;
	/**
	 * -1 means not yet looked up; onCreate fills it from ActionBarHelper, and the share text's
	 * title fallback uses it.
	 */
	int themeIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * The bound service; null before binding and after onDestroy, so its uses are guarded by a
	 * null check or by isPlayingThisPlaylist, which is false without it.
	 */
	AudioService audioService;
	private Audio41194$AudioServiceReceiver audioServiceReceiver;
	private Audio41194$SetRingtoneReceiver setRingtoneReceiver;
	Playlist playlist;
	
	/**
	 * Started while the service is paused on this playlist and stopped by the other state
	 * broadcasts, which then make the current-time view visible again.
	 */
	ProgressHelper progressHelper = new ProgressHelper(new BlinkIndicatorTask(this));
	
	/**
	 * Views cached after a lazy findViewById. onStop clears seekBar and the title view so they are
	 * looked up again after a restart, and playTrack clears the title view so the next
	 * refreshSeekBar reloads the title from the service.
	 */
	SeekBar seekBar;
	TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitle;
	
	private ImageView backgroundImage;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * One reused Toast, so quick repeated mode changes replace the message instead of queueing
	 * several.
	 */
	private Toast toast=null;
	
	/**
	 * True while bound to the audio service; together with restartFlag it gates syncCacheState,
	 * and onStop unbinds whenever it or bindRequested is set.
	 */
	boolean serviceConnected = false;
	
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; the receivers compare
	 * it with the no_track string, and it is saved with the instance state.
	 */
	String statusText;
	
	/**
	 * Set when a bind is started and cleared in onStop, so onStart does not bind a second time
	 * while a bind is still pending.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Each ringtone-type context entry is offered and acted on only when its flag is true; sharing
	 * uses shareAllowed the same way.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * When true, the next updateListAdapter that has both a playlist and a service starts track 0
	 * if the service is stopped, or paused on another playlist, and then clears it.
	 */
	boolean selectionPending;
	/**
	 * Guards the cache binding: onStop unbinds cacheConnection only while it is true and then
	 * resets it, and syncCacheState requires it.
	 */
	boolean restartFlag;
	
	/**
	 * Created on the activity's thread; onPrepareDialog posts track-info error tasks to it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	
	boolean dataLoaded = false;

	/**
	 * Connection callbacks for the audio and cache bindings; onStart binds with these objects and
	 * onStop unbinds with the same ones.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection5(
			this);
	private ServiceConnection cacheConnection = new CacheServiceConnection6(
			this);
	
	/**
	 * Track-info dialog contents, saved and restored with the instance state; onPrepareDialog
	 * hides each optional field that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null after a restore makes onCreate accept the
	 * saved playlist regardless of its age.
	 */
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	/**
	 * Created with the track-info dialog and read again by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Running fetch task; onDestroy cancels it and endTrackInfoTask forgets it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Builds the share/caption text for an item. A name with metadata gives e.g. name "Psalm 1",
	 * artist "A", album "B", no year -> "Psalm 1 (A, B)". A null item or an empty name and URI
	 * still yields the listening_to string around "".
	 */
	private String getItemDescription(AudioItem item)
	{
		String name = "";
		if (item != null)
		{
			name = item.getTitle();
			if (name != null && name.length() > 0)
			{
				String artist = item.getArtist();
				// title holds getAlbum() and album holds getYear(); the printed order is artist,
				// album, year.
				String title = item.getAlbum();
				String album = item.getYear();

				boolean showArtist = false;
				boolean showTitle = false;
				boolean showAlbum = false;

				if (artist != null && artist.length() > 0)
				{
					showArtist = true;
				}

				if (title != null && title.length() > 0)
				{
					showTitle = true;
				}

				if (album != null && album.length() > 0)
				{
					showAlbum = true;
				}

				// The parentheses are added only when at least one of artist, album or year is
				// non-empty, so no "()" ever appears.
				if (showArtist || showTitle || showAlbum)
				{
					name += " (";

					// Only non-empty parts are joined with ", ": artist "A" and year "1999"
					// without an album give " (A, 1999)".
					if (showArtist)
					{
						name += artist;

						if (showTitle)
						{
							name += ", " + title;
						}

						if (showAlbum)
						{
							name += ", " + album;
						}
					}
					else if (showTitle)
					{
						name += title;

						if (showAlbum)
						{
							name += ", " + album;
						}
					}
					else if (showAlbum)
					{
						name += album;
					}

					name += ")";
				}

				// Streams also get their URI after a space, so the text reads name, details, then
				// the stream URI.
				if (item.isStream())
				{
					if (name.length() > 0)
					{
						name += " ";
					}

					name += item.getUri();
				}
			}
			else
			{
				// Without a title the URI stands in for the name; a null or empty URI leaves it
				// empty.
				name = item.getUri();
				if (name == null || name.length() <= 0)
				{
					name = "";
				}
				else
				{
					name = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, name);
	}
	
	/**
	 * Hands one track to SetRingtoneService for the given RingtoneManager type, or shows a long
	 * toast instead. The checks run in order: external storage mounted, playlist present, valid
	 * index, not a live stream, and for TYPE_RINGTONE hasNoTelephony returning true. The service
	 * answers with the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int listPosition, int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(listPosition))
				{
					audioItem = playlist.getItem(listPosition);
				}

				if (audioItem != null)
				{
					if (audioItem.getType().isLiveStream())
					{
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// hasNoTelephony is true when a phone type is reported, so a device reporting
					// PHONE_TYPE_NONE gets the wifi toast for ringtones; notification and alarm
					// sounds skip this check.
					if (!hasNoTelephony()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER",
							playlist.getFolder());
					serviceIntent.putExtra(
							"com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

					startService(serviceIntent);
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to read the saved JSON file; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for PlaylistManagerReceiver. Callers pass
	 * 86400000 ms, which is 24 × 60 × 60 × 1000, or 0 while track info is up.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent serviceIntent = new Intent(
				"com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.action.LOAD",
				null,
				this,
				Audio41194_PlaylistManager.class);
		serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41194_playlist.json");
		serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);

		startService(serviceIntent);
	}
	
	/**
	 * Installs the playlist in the list, restores the scroll position, then handles a pending
	 * selection; a null list view makes it do nothing.
	 */
	void updateListAdapter(ListView listView)
	{
		if (listView != null)
		{
			ListAdapter listAdapter = getListAdapter();
			// The first call creates the adapter; later calls reuse it and only swap the playlist,
			// which requires the adapter to be a PlaylistAdapter.
			if (listAdapter == null)
			{
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio41194));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) listAdapter;
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// These keys live in the activity's private preferences, written by saveListPosition
			// and separate from the shared mode preferences; with nothing saved the list goes to
			// row 0 at offset 0.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				int listIndex = settings.getInt("listIndex", 0);
				int listTop = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (selectionPending)
			{
				if (playlist != null && audioService != null)
				{
					boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());

					// Service stopped: track 0 starts. Paused on this playlist, or playing
					// anything: nothing starts.
					if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist))
					{
						playTrack(0);
					}

					// Cleared only once both playlist and service exist, so a later call can still
					// act on it.
					selectionPending = false;
				}
			}
		}
	}

	// Hands the playlist to the audio service, keeping the service's current track selected
	void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				// Must run before the comparison below, which this code makes only after it.
				Playlist.checkState();

				// Reference check against the field, which callers set to the new playlist first;
				// so this runs when the service holds another Playlist object. A non-matching
				// service playlist ends the method early and the service keeps its own list.
				if (servicePlaylist != playlist)
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}

					int index = servicePlaylist.getCurrentIndex();

					// The service's index is kept when its item there is still the service's
					// current item; otherwise that item is searched in the new playlist, first as
					// an item, then by URI. Example: index 3 holds another item while the playing
					// one sits at 5 in the new list, so the new index becomes 5; if the search
					// gives -1, the new playlist's index is left as it was.
					if (index == -1
							|| !AudioItem.isSameItem(servicePlaylist.getItem(index),
									audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newPlaylist.indexOf(audioItem);

							if (index == -1)
							{
								index = newPlaylist.indexOfUri(audioItem.getUri());
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The playback state is copied whenever the service had a playlist, even when it
				// is the same object.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}

			// Also reached when the service has no playlist yet, so a first playlist is handed
			// over without any index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(0);
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cache's file for it
	 * exists on disk.
	 */
	boolean isTrackCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Only SHUFFLE lights the indicator; SEQUENTIAL and any other order show it off, and a missing
	 * indicator view makes this a no-op.
	 */
	void updateShuffleIndicator(PlayOrder playlistMode)
	{
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null)
		{
			Drawable drawable;

			switch (playlistMode)
			{
			case SEQUENTIAL:
				drawable = getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off);
				shuffleIndicator.setImageDrawable(drawable);
				break;

			case SHUFFLE:
				drawable = getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on);
				shuffleIndicator.setImageDrawable(drawable);
				break;

			default:
				drawable = getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off);
				shuffleIndicator.setImageDrawable(drawable);
			}
		}
	}
	
	/**
	 * Applies an order to the local playlist and to the service's playlist, persists it as
	 * PLAYLIST_MODE and shows the toast text if any; turning shuffle on reshuffles at once.
	 */
	private void setPlaylistMode(PlayOrder playlistMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.setPlayOrder(playlistMode);

			if (playlistMode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null)
		{
			servicePlaylist.setPlayOrder(playlistMode);

			if (playlistMode == PlayOrder.SHUFFLE)
			{
				// When the service holds the same object it was already shuffled above, so only a
				// distinct playlist, or the case without a local one, is shuffled here.
				if (playlist == null || servicePlaylist != playlist)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences settings = getSharedPreferences(
				"com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			Editor edit = settings.edit();
			if (edit != null)
			{
				// Stored by enum name, which getPlaylistMode reads back with valueOf.
				edit.putString("PLAYLIST_MODE",
						playlistMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Three icons for OFF, ONE_TRACK and ALL_TRACKS; any other value shows the off icon.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null)
		{
			Drawable drawable;

			switch (repeatMode)
			{
			case OFF:
				drawable = getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off);
				repeatIndicator.setImageDrawable(drawable);
				break;

			case ONE_TRACK:
				drawable = getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one);
				repeatIndicator.setImageDrawable(drawable);
				break;

			case ALL_TRACKS:
				drawable = getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all);
				repeatIndicator.setImageDrawable(drawable);
				break;

			default:
				drawable = getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off);
				repeatIndicator.setImageDrawable(drawable);
			}
		}
	}
	
	/**
	 * Unlike setPlaylistMode, the mode goes to the service itself rather than to its playlist,
	 * plus the local playlist; it is persisted as REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode playlistMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(playlistMode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(playlistMode);
		}

		updateRepeatIndicator(playlistMode);

		SharedPreferences settings = getSharedPreferences(
				"com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (settings != null)
		{
			Editor edit = settings.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", playlistMode.name());
				edit.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
	
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// Created lazily with empty text and then reused; setText on the existing toast
			// replaces a message still on screen.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause only when the caller says playing and the
	 * service's playlist matches this one, play otherwise, so playback of another playlist shows
	 * play here.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isPlayingThisPlaylist = false;
		if (isPlaying)
		{
			isPlayingThisPlaylist = isPlayingThisPlaylist();
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlayingThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Starts the track at a playlist index through the service; the adapter item only guards
	 * against an empty row, and the index travels in the TRACK_INDEX extra.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			// Set before the playlist is handed to the service, so the service receives it already
			// pointing at the chosen track.
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = (AudioItem) getListAdapter().getItem(position);
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(0);
				audioService.setAutoPlay(false);

				Intent startIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				startIntent.putExtra(
						"com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", position);
				startService(startIntent);

				// Clearing the cached title view makes the next refreshSeekBar take the title from
				// the service again.
				trackTitle = null;

				// Without a connection the service is bound with the same intent; with one, the
				// seek bar is refreshed at once.
				if (!serviceConnected)
				{
					bindRequested = true;
					bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshSeekBar();
				}
			}
		}
	}
	
	private void setTotalTime(String totalTime)
	{
		if (timeTotal == null)
		{
			timeTotal = (TextView) findViewById(R.id.time_total);
		}

		if (timeTotal != null)
		{
			timeTotal.setText(totalTime);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;

		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return name;
	}
	
	void setCurrentTime(String currentTime)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrent != null)
		{
			timeCurrent.setText(currentTime);
		}
	}
	
	/**
	 * Records the text in statusText before touching the view, so it is kept even when the view is
	 * not found.
	 */
	final void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitle == null)
		{
			trackTitle = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitle != null)
		{
			trackTitle.setText(text);
		}
	}
	
	/**
	 * Builds an empty playlist shell with folder, modes and owner, parks it in the manager's
	 * static slot, and asks the manager to fill it from the four resource arrays and save it to
	 * the JSON file. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
	 * spinner runs until then.
	 */
	final void expandPlaylist()
	{
		Intent serviceIntent = new Intent(
				"com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio41194_PlaylistManager.class);
		
		String filesFolderName = "Audio41194/playlist_351892_214224_41194";
		
		PlaylistExpander builder = new PlaylistExpander(this);

		// Unlike the direct build in onCreate, setResources is not called; the manager receives
		// the arrays as resource IDs in the intent.
		Playlist playlist = builder.setPath(filesFolderName)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		
		if (playlist != null)
		{
			Audio41194_PlaylistManager.setCurrentPlaylist(playlist);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio41194_track_files);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio41194_track_titles);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio41194_track_descriptions);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio41194_track_types);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
					"Audio41194_playlist.json");
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			
			startService(serviceIntent);
			showRefreshProgress();
		}
		else
		{
			// If the shell cannot be built, the list is redrawn with whatever playlist is already
			// held.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws on a stored name that is not a
	 * RepeatMode constant. The playlist and service fallbacks run only if no preferences object is
	 * returned.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode playlistMode = null;

		SharedPreferences settings = getSharedPreferences(
				"com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		
		if (settings != null)
		{
			playlistMode = RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getRepeatMode();
			}
			else
			{
				playlistMode = RepeatMode.OFF;
			}
		}

		return playlistMode;
	}
	
	/**
	 * Same scheme as getRepeatMode: PLAYLIST_MODE with SEQUENTIAL as default, and the fallbacks
	 * only without a preferences object.
	 */
	final PlayOrder getPlaylistMode()
	{
		PlayOrder playlistMode = null;
		
		SharedPreferences settings = getSharedPreferences(
				"com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		
		if (settings != null)
		{
			playlistMode = PlayOrder.valueOf(settings.getString(
					"PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name()));
		}

		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getPlayOrder();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlayOrder();
			}
			else
			{
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}

		return playlistMode;
	}
	
	/**
	 * Records the first visible row and its top in pixels: row 7 scrolled 12 px above the top
	 * gives listIndex 7 and listTop -12, which setSelectionFromTop in updateListAdapter puts back
	 * exactly. The playlist's state and current index are stored alongside.
	 */
	private void saveListPosition()
	{
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int listTop = (v == null) ? 0 : v.getTop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			Editor edit = settings.edit();
			if (edit != null)
			{
				edit.putInt("listIndex", listIndex);
				edit.putInt("listTop", listTop);

				if (playlist != null)
				{
					edit.putString(PLAYER_STATE, playlist.getPlaybackState().name());
					edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}
	
	/**
	 * Compares playlists only: true whenever the service holds a playlist that matches this
	 * screen's, whether playing, paused or stopped; false while either is null.
	 */
	final boolean isPlayingThisPlaylist()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			result = playlist.matches(servicePlaylist);
		}
		return result;
	}
	
	/**
	 * Returns true when the telephony manager reports any phone type other than PHONE_TYPE_NONE,
	 * and also when no telephony manager is available.
	 */
	private boolean hasNoTelephony()
	{
		boolean result = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		else
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Picks the share text in order: the prepared service's now-playing text, skipped if empty or
	 * no_track, plus a stream's URI; else the description of the playlist's current item; else
	 * "listening to" the screen's title.
	 */
	private Intent createShareIntent()
	{
		String name = "";

		if (audioService != null && audioService.isPrepared())
		{
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0
					&& !trackTitle.equals(getString(R.string.no_track)))
			{
				name = getString(R.string.listening_to, trackTitle);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null)
			{
				if (audioItem.isStream())
				{
					if (name.length() > 0)
					{
						name += " ";
					}

					name += audioItem.getUri();
				}
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			name = getItemDescription(playlist.getCurrentItem());
		}

		// Also covers a prepared service whose text was empty or no_track and whose item is not a
		// stream.
		if (name.length() == 0)
		{
			String audioName = ActionBarHelper.getTitle(this, themeIndex);
			name = getString(R.string.listening_to, audioName);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, name);

		return intent;
	}
	
	/**
	 * Before onCreateOptionsMenu has found the refresh item, the request is stored in
	 * refreshActive and replayed there; once the item exists the spinner is set at once and the
	 * flag cleared.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshActive = false;
		}
		else
		{
			refreshActive = true;
		}
	}
	
	/**
	 * Clears the pending flag even without a menu item, so an earlier request is not shown later.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}

		refreshActive = false;
	}
	
	/**
	 * Looks the seek bar up again on each call and fills it from the service; it is enabled only
	 * while the service holds this playlist and disabled otherwise.
	 */
	final void refreshSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared())
				{
					// The duration is the maximum, so progress and maximum share the service's
					// unit; -1 from getPosition or getDuration shows 0:00.
					seekBar.setMax(audioService.getDuration());

					if (trackTitle == null)
					{
						String statusText = audioService.getNowPlayingText();
						setTrackTitle(statusText);
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying())
					{
						// positionUpdater first runs one second later, and only while the service
						// is playing.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A fresh listener replaces the previous one on each call.
				seekBar.setOnSeekBarChangeListener(new StreamSeekBarListener(this));

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The intent carries only the file name, so the playlist itself travels through the manager's
	 * static slot, which is filled before the service starts.
	 */
	final void savePlaylist()
	{
		Intent serviceIntent = new Intent(
				"com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.action.SAVE",
				null,
				this,
				Audio41194_PlaylistManager.class);
		serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41194_playlist.json");
		
		Audio41194_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(serviceIntent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override public void onBackPressed()
	{
		LifecycleTracker.onBackPressed(this);
		
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			// Play hands this playlist to the service and starts its play action at the playlist's
			// current index, or 0 without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(0);

					Intent startIntent = new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int trackIndex = 0;
					
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}
					startIntent.putExtra(
							"com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra(
							"com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					
					
					Analytics.trackEvent(
							"Audio",
							"Play",
							"Audio41194");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					
					startService(startIntent);
					
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent startIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass());

					startService(startIntent);

				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go through the service only while it holds this playlist;
				// otherwise only the local selection moves and the rows are redrawn, and nothing
				// plays.
				if (isPlayingThisPlaylist())
				{
					Intent startIntent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());

					startService(startIntent);

				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent startIntent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass());

					startService(startIntent);
					
				}
				else if (playlist != null)
				{
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any order other than SEQUENTIAL counts as on, so the box switches it back to
				// SEQUENTIAL.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
				{
					setPlaylistMode(PlayOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode currentRepeatMode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its toast.
				switch (currentRepeatMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Item IDs carry the row chosen in onCreateContextMenu and group IDs pick the action; -1 and
	 * unknown groups go to the superclass. Known groups report handled even when their flag or a
	 * null check stops the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		
		if (itemId != -1)
		{
			// The offset turns the row back into a playlist index, matching onCreateContextMenu,
			// which stored the raw position.
			itemId += positionOffset;
			
			switch (item.getGroupId())
			{
			case MENU_RINGTONE:
				if (ringtoneAllowed)
				{
					setRingtone(itemId,
							RingtoneManager.TYPE_RINGTONE);
				}
				
				handled = true;
				break;

			case MENU_NOTIFICATION:
				if (notificationAllowed)
				{
					setRingtone(itemId,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				
				handled = true;
				break;

			case MENU_ALARM:
				if (alarmAllowed)
				{
					setRingtone(itemId, RingtoneManager.TYPE_ALARM);
				}
				
				handled = true;
				break;

			case MENU_SHARE_TRACK:
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							String name = getItemDescription(audioItem);
							if (name.length() == 0)
							{
								String audioName = ActionBarHelper.getTitle(this, themeIndex);
								name = getString(R.string.listening_to, audioName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, name);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				
				handled = true;
				break;

			case MENU_SHOW_TRACK_INFO:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioItem.getType().isLiveStream();

						// Kept for onPrepareDialog, which starts the fetch when the progress
						// dialog is shown.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}

				handled = true;
				break;

			case MENU_PLAY_NOW:
				playTrack(itemId);
				
				Analytics.trackEvent(
						"Audio",
						"Play",
						"Audio41194");
				
				handled = true;
				break;

			case MENU_PLAY_NEXT:
				playTrack(itemId);
				
				Analytics.trackEvent(
						"Audio",
						"Play",
						"Audio41194");
				handled = true;
				break;

			case MENU_PAUSE:
				if (audioService != null && playlist != null)
				{
					// Pause and stop act only on the service's current track of this playlist;
					// other rows are ignored.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId))
					{
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);

						Intent startIntent = new Intent(
														audioService.getPauseAction(),
														null,
														this,
														audioService.getClass());
						startService(startIntent);
					}
				}

				handled = true;
				break;

			case MENU_STOP:
				if (audioService != null && playlist != null)
				{
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId))
					{
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);

						Intent startIntent = new Intent(
														audioService.getStopAction(),
														null,
														this,
														audioService.getClass());
						startService(startIntent);
					}
				}

				handled = true;
				break;

			case MENU_RESET_POSITION:
				if (audioService != null && playlist != null)
				{
					// The selected track is rewound in the service and its cached progress reset;
					// any other row only has its cached progress reset, which needs the cache
					// service. Rows are redrawn when either happened.
					boolean isTrackSelected = playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					if (isTrackSelected)
					{
							audioService.setPlayerType(0);
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
									playlist.getUri(itemId), 0);
						}
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(
									playlist.getUri(itemId), 0);
							isTrackSelected = true;
						}
					}

					if (isTrackSelected)
					{
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				
				handled = true;
				break;

			case MENU_CACHE_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);

					// Only downloadable, non-live items are fetched: directly while the cache is
					// bound, otherwise by starting AudioCacheService with a DOWNLOAD intent. The
					// play variant below differs only in the last download argument and the
					// AUTOPLAY extra.
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(
										audioItem.getUri(), false, false);
							}
							else
							{
								Intent serviceIntent = new Intent(
										"com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra(
										"com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
										audioItem.getUri());
								serviceIntent.putExtra(
										"com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}

				handled = true;
				break;

			case MENU_CACHE_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if (audioItem != null && audioItem.isDownloadable())
					{
						if (!audioItem.getType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(
										audioItem.getUri(), false, true);
							}
							else
							{
								Intent serviceIntent = new Intent(
										"com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								serviceIntent.putExtra(
										"com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
										audioItem.getUri());
								serviceIntent.putExtra(
										"com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
							
							
							Analytics.trackEvent(
									"Audio",
									"Play",
									"Audio41194");
						}
					}
				}

				handled = true;
				break;

			case MENU_CACHE_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback here.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}

				handled = true;
				break;

			case MENU_CACHE_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Like download, delete falls back to starting AudioCacheService with a
						// DELETE intent when not bound.
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.getUri());
						}
						else
						{
							Intent serviceIntent = new Intent(
									"com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
									audioItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				
				handled = true;
				break;

			default:
				handled = super.onContextItemSelected(item);
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}
	
	/**
	 * Builds the views and hooks up the controls, restores track-info and refresh state from a
	 * saved instance, then gets the playlist by one of three paths: wait for a load or expansion
	 * already running, load the saved file when the arrays are expandable, or build it straight
	 * from the resource arrays. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view its own layout id.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();

			if (controlsView == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
			else
			{
				TextView textView = (TextView) controlsView
						.findViewById(R.id.track_title);
				if (textView != null)
				{
					// A colour string that does not parse leaves the default colour.
					try
					{
						textView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException ex)
					{
					}
				}
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}

		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}

		Analytics.init((Context) this);

		if (themeIndex == -1)
		{
			themeIndex = ActionBarHelper.getThemeIndex((Context) this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.setup(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.load(backgroundImage, getResources(),
					R.drawable.audio41194_background_image);
		}

		boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");

			pendingTrackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");

			// A fetch in progress counts as well as an open dialog; either one makes the load
			// below accept the saved playlist regardless of age.
			gettingTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restores the spinner request, the refresh-menu state and expandability before the
			// branches below may overwrite them.
			refreshActive = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		
		selectionPending = false;
		
		// While the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the playlist.
		boolean isExpanding = Audio41194_PlaylistManager.isLoadingOrExpanding(this);

		if (!isExpanding)
		{
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Audio41194_track_types,
					R.array.Audio41194_track_files);

			if (playlistIsExpandable)
			{
				// Expandable playlists get the refresh action in the options menu.
				needRefreshAction = true;

				boolean showingOrGettingTrackInfo = showingTrackInfo
						|| gettingTrackInfo;
				
				long loadMaxAge;
				if (!showingOrGettingTrackInfo)
				{
					// Only accept a saved playlist up to one day old
					loadMaxAge = 86400000L;
				}
				else
				{
					// Accept the saved playlist regardless of its age
					loadMaxAge = 0;
				}

				loadPlaylist(loadMaxAge);
			}
			else
			{
				// Non-expandable: the playlist is built synchronously from the four resource
				// arrays and shown at once.
				String filesFolderName = "Audio41194/playlist_351892_214224_41194";
				
				PlaylistExpander builder = new PlaylistExpander(this);
				
				playlist = builder.setPath(filesFolderName).setResources(this,
						R.array.Audio41194_track_files,
						R.array.Audio41194_track_titles,
						R.array.Audio41194_track_descriptions,
						R.array.Audio41194_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				
				updateListAdapter(listView);
			}
		}
		else
		{
			// After recreation the expandability flag came from the saved state; only a fresh
			// start computes it.
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(
						this, R.array.Audio41194_track_types,
						R.array.Audio41194_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			if (Audio41194_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate(this);
		ActivityMonitor.register(this);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Offers entries only for a valid playlist index. Each entry's item ID is the raw row, which
	 * onContextItemSelected offsets again; the track-info entry needs a non-null item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		int listPosition = info.position + positionOffset;
		
		if (playlist != null && playlist.isValidIndex(listPosition))
		{
			AudioItem audioItem = playlist.getItem(listPosition);
			
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(MENU_SHOW_TRACK_INFO, info.position, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs both the flag and hasNoTelephony returning true, the same test
			// setRingtone applies.
			if (ringtoneAllowed && hasNoTelephony())
			{
				menu.add(MENU_RINGTONE, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(MENU_NOTIFICATION, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(MENU_ALARM, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(MENU_SHARE_TRACK, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Managed dialogs are created once per id and refreshed each time in onPrepareDialog, so the
	 * track-info view is kept in a field.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		Context context;

		switch (id)
		{
		case DIALOG_ABOUT:
			context = this;
			result = AboutDialogs.createAboutDialog(context);
			break;

		case DIALOG_TRACK_INFO:
			context = this;
			LayoutInflater inflater = LayoutInflater.from(context);
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new StreamDialogClickListener(this))
					.setOnCancelListener(
							new StreamDialogCancelListener(this)).create();
			result = dialog;
			break;

		case DIALOG_GET_TRACK_INFO:
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new StreamTaskCancelListener(this));
			result = progressDialog;
			break;

		default:
			result = super.onCreateDialog(id);
		}

		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// The share intent is computed when the menu is built, so it reflects the track at
				// that moment.
				ShareActionProvider provider = (ShareActionProvider) item
						.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				provider.setShareIntent(shareIntent);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);

		// Refresh stays only when needRefreshAction is set, and a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshActive)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		LifecycleTracker.onDestroy(this);
		
		super.onDestroy();

		// Cancels a running track-info fetch and drops the service, pending item and background
		// image references.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Row plus offset gives the playlist index; a negative result plays nothing.
		int trackIndex = position + positionOffset;
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);

			Analytics.trackEvent(
					"Audio",
					"Play",
					"Audio41194");

		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent startIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());

				startService(startIntent);
			}
			
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first so updateListAdapter can restore it when the
			// expanded playlist arrives.
			saveListPosition();
			expandPlaylist();
			
			Analytics.trackEvent(
					"Audio",
					"Refresh",
					"Audio41194");
			
			Analytics.logEvent(
					"Audio",
					"Refresh",
					null);
			
			handled = true;
			break;

		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
			
		// Shuffle items leave handled false, so they still pass through
		// ActionBarHelper.handleMenuItem and the superclass.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat choices apply only with a playlist; without one they fall through as well.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled)
		{
			if (ActionBarHelper.handleMenuItem(this, item))
			{
				handled = true;
			}
			else
			{
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}
	
	@Override
	protected void onPause()
	{
		LifecycleTracker.onPause(this);
		
		super.onPause();

		// Saved on each pause, so the next updateListAdapter restores the same scroll position.
		saveListPosition();
		
		retainingConfig = false;
	}
	
	/**
	 * Track info fills the kept view, showing each optional field's heading, divider and text only
	 * when the field is non-empty. The progress dialog starts the fetch that fits the pending
	 * item, and About refreshes the analytics notice.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView;

				textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);

				if (textView != null)
				{
					// The title falls back to track_has_no_title instead of being hidden.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						String text = getString(R.string.track_has_no_title);
						textView.setText(text);
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0)
				{
					if (heading != null)
					{
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null)
					{
						line.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the dialog has laid out its new
							// text.
							scrollView.post(new StreamScrollToTask(this,
									scrollView));
						}
					}
				}
				else
				{
					if (heading != null)
					{
						heading.setVisibility(View.GONE);
					}

					if (line != null)
					{
						line.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GET_TRACK_INFO)
		{
			AudioItem audioItem = pendingTrackInfoItem;
			
			if (audioItem != null)
			{
				boolean isStream = audioItem.getType().isLiveStream();

				pendingTrackInfoItem = audioItem;
				
				// Live streams are queried by URI for stream metadata; other items use a
				// track-info listener, through an asset file descriptor for assets or through the
				// URI otherwise.
				if (isStream)
				{
					StreamMetadataListener listener = new StreamMetadataListener(
							this, audioItem);
					TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
					trackInfoTask = task;

					task.execute(new String[]
					{ audioItem.getUri() });
				}
				else
				{
					StreamTrackInfoListener listener = new StreamTrackInfoListener(
							this, audioItem);

					if (audioItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
						{
							String filename = audioItem.getUri();
							
							// Asset names are relative to the playlist folder when it is set:
							// folder "f" and name "a.mp3" give "f/a.mp3".
							String assetFolder = (playlist != null) ? playlist.getFolder() : null;
							
							if (assetFolder != null && !"".equals(assetFolder))
							{
								filename = assetFolder + "/"
										+ filename;
							}

							AssetFileDescriptor afd = getAssets().openFd(
									filename);

							task.execute(new AssetFileDescriptor[]
							{ afd });
						}
						catch (IOException ex)
						{
							// A missing asset clears the fetch state and reports the error through
							// a posted task.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new StreamTrackInfoErrorTask(this, audioItem));
							}
						}
					}
					else
					{
						ItemTrackInfoTask task = new ItemTrackInfoTask(listener);
						trackInfoTask = task;

						task.execute(new String[]
						{ audioItem.getUri() });
					}
				}
			}
			else
			{
				// Without a pending item, a posted toast and an analytics event take the place of
				// the fetch.
				if (handler != null)
				{
					handler.post(new StreamUnableToGetTrackInfoToast(this));
				}
				
				Analytics.logEvent("Audio",
						"Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_ABOUT)
		{
			AboutDialogs.refreshAnalyticsNotice(dialog);
		}
	}

	/** Track info: forgets the finished or cancelled fetch. */
	static void endTrackInfoTask(Audio41194 audio) {
		audio.trackInfoTask = null;
	}

	/** Track info: new fields are shown from the top of the dialog. */
	static void populateTrackInfo(Audio41194 audio) {
		audio.trackInfoScrollY = 0;
	}

	/** Track info: the fetched item is no longer pending. */
	static void clearTrackInfoFields(Audio41194 audio) {
		audio.pendingTrackInfoItem = null;
	}

	/** The screen's static flag, read after each seek-bar refresh; it changes nothing. */
	static boolean updateProgress() {
		return sDefaultFlag;
	}

	/** The screen's static flag, handed to AudioService.setAutoPlay when this screen binds. */
	static boolean getStoredPosition() {
		return sDefaultFlag;
	}

	/** Bound while the service is paused: the paused look, as the receiver's Paused branch shows it. */
	static void showPausedState(Audio41194 audio) {
		audio.updatePlayPauseButtons(false);
		if (audio.progressHelper != null) {
			audio.progressHelper.start();
		}
	}

	/** Replays a selection made before binding: the list adapter's one-shot sync. */
	static void resumeSelection(Audio41194 audio) {
		audio.updateListAdapter(audio.getListView());
	}

	/** Then restores the list position saved with the instance state. */
	static void completeSelection(Audio41194 audio) {
		if (audio.listState != null) {
			audio.getListView().onRestoreInstanceState(audio.listState);
			audio.listState = null;
		}
	}

	/** Last step of every bind: the mode indicators, then the rows' cache state. */
	static void finishServiceConnect(Audio41194 audio) {
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
		audio.syncCacheState();
	}

	/** The cache service is gone: forget it and redraw the rows without cache state. */
	static void handleCacheDisconnect(Audio41194 audio) {
		audio.audioCacheService = null;
		BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** Once both services are bound, reconciles the rows' cache state with the playback state. */
	void syncCacheState() {
		if (serviceConnected && restartFlag) {
			// The previous task is cancelled first so one sync runs at a time, and the adapter
			// gets the cache service before the task starts.
			if (loadTask != null) {
				loadTask.cancel(true);
			}
			loadTask = new CacheSyncTask3();
			loadTask.owner = this;
			if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(audioCacheService);
			loadTask.execute();
		}
	}
	
	/**
	 * Checks the submenu entries for the saved shuffle and repeat modes each time the menu is
	 * shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null)
			{
				int menuId;

				PlayOrder currentPlaylistMode = getPlaylistMode();

				if (currentPlaylistMode == PlayOrder.SEQUENTIAL)
				{
					menuId = R.id.shuffle_mode_off;
				}
				else
				{
					menuId = R.id.shuffle_mode_on;
				}

				MenuItem menuItem = shuffleMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null)
			{
				int menuId;

				RepeatMode currentRepeatMode = getRepeatMode();

				switch (currentRepeatMode)
				{
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				default:
					menuId = R.id.repeat_mode_off;
					break;
				}

				MenuItem menuItem = repeatMenu.findItem(menuId);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: an EXPANDED status re-runs expansion and SAVED
		// reloads the file with the one-day limit; any other status leaves the playlist alone.
		if (playlistIsExpandable)
		{
			LifecycleTracker.onRestart();
			
			PlaylistStatus status = Audio41194_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		// Kept for onResume, which runs after this and applies it to the list.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Applied at most once; completeSelection also applies it if it is still set when the
		// service connects.
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			this.listState = null;
		}

		LifecycleTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		Parcelable listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);
		// Also kept in the field, so an onResume without recreation restores the same position.
		this.listState = listState;

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise no value is
		// written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshActive);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);

		playerType = PodcastPreferences.getPlayerType(this);

		// Are we already connected to an audio service instance?
		if (!serviceConnected && !bindRequested)
		{
			// No, so start it up
			bindRequested = true;

			Intent startIntent = new Intent(
					"com.dalvitix.dev21.urhoboaudiobible.audio.action.START",
					null,
					this,
					AudioService.class);
			startIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE",
					0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only after onStop has released the previous one,
		// so none is registered twice.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio41194$AudioServiceReceiver(this);

			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new Audio41194$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41194.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Audio41194$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Fills the seek bar when the service is already bound; without it the bar is disabled.
		refreshSeekBar();
		
		Analytics.activityStart(this, "Audio");
	}
	
	@Override
	protected void onStop()
	{
		
		super.onStop();
		
		if (playlistIsExpandable)
		{
			// The playlist is saved here unless the manager is already saving or expanding.
			if (!Audio41194_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Unbinding also covers a bind that was requested but not yet connected; both flags are
		// reset so onStart binds again.
		if (serviceConnected || bindRequested)
		{
			unbindService(audioConnection);
			
			serviceConnected = false;
			
			bindRequested = false;
		}
		
		if (restartFlag)
		{
			unbindService(cacheConnection);
			
			restartFlag = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so both views are looked up again after a restart.
		trackTitle = null;
		seekBar = null;
		
		hideRefreshProgress();
		
		LifecycleTracker.onStop(this);
		Analytics.activityStop(this);
	}
	
	@Override protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Keys for the playback state and current index saved by saveListPosition, and the bundle key
	 * for the list state.
	 */
	private static final String PLAYER_STATE = "playerState";

	private static final String LIST_STATE = "listState";

	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Context-menu group IDs: onContextItemSelected switches on the group, while the item ID
	 * carries the row.
	 */
	private static final int MENU_RINGTONE = 1;

	private static final int MENU_NOTIFICATION = 2;

	private static final int MENU_ALARM = 3;

	private static final int MENU_SHARE_TRACK = 4;

	private static final int MENU_SHOW_TRACK_INFO = 6;

	private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = 11;

	private static final int MENU_CACHE_DOWNLOAD = 12;

	private static final int MENU_CACHE_CANCEL_DOWNLOAD = 13;

	private static final int MENU_PLAY_NOW = 14;

	private static final int MENU_PLAY_NEXT = 15;

	private static final int MENU_PAUSE = 16;

	private static final int MENU_STOP = 17;

	private static final int MENU_RESET_POSITION = 18;

	private static final int MENU_CACHE_DELETE = 19;

	/**
	 * Managed dialog IDs passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;

	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GET_TRACK_INFO = 3;
}
