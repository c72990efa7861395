/*
 * A list screen that shows a fixed audio playlist, drives playback through a bound AudioService
 * and tracks downloaded copies through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or, when it is expandable, asks the playlist manager
 * service to load a saved JSON copy. The manager answers with broadcasts, and the receiver classes
 * handle them by rebinding the list and syncing the service's playlist. onStart binds both
 * services and registers three receivers, and onStop undoes each of these, so the two must stay
 * paired. Repeat and shuffle modes live in shared preferences and are read back on each use rather
 * than cached.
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

public class Audio41196 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Returned unchanged by getSelectedIndex and refreshPlaybackState.
	 */
	private static boolean debugEnabled = true;
	private static HomeUpChecker analyticsHelper = new HomeUpChecker();
	/**
	 * -1 until onCreate asks ActionBarHelper for the theme; it is passed to the action bar helpers
	 * and used for fallback share titles.
	 */
	int themeIndex = -1;

	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Audio41196$PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask4 loadTask;
	/**
	 * Null until a connection object fills it and again after onDestroy; each use checks for null
	 * because clicks and broadcasts can arrive at either time.
	 */
	AudioService audioService;
	/**
	 * Null while the cache service is unbound; clearCacheBinding resets it.
	 */
	AudioCacheService audioCacheService;
	private Audio41196$AudioServiceReceiver audioServiceReceiver;
	private Audio41196$SetRingtoneReceiver ringtoneReceiver;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	AudioItem infoItem;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
	trackInfoShoutcast, trackInfoDescription;
	TrackInfoTask infoTask;
	private View trackInfoView;
	boolean infoLoading;
	/**
	 * The screen's playlist. PlaylistManagerReceiver replaces it when the manager finishes, and
	 * isPlaylistPlaying compares it with the service's list.
	 */
	Playlist playlist;
	private Toast toast = null;
	/**
	 * Last title passed to setTrackTitle; it is kept across recreation, and the receivers compare
	 * it with the no-track message.
	 */
	String statusText;
	android.os.AsyncTask<?,?,?> expansionTask;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton, pauseButton;

	/**
	 * onStart binds the audio service only when this and serviceBinding are both false, and onStop
	 * unbinds if either is set and then clears both.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These three flags gate both the context menu entries and the handlers for ringtone,
	 * notification and alarm sounds.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = true;
	boolean cacheRefreshPending = false;
	/**
	 * When set, the next bindList with a bound service may start track 0; bindList clears it and
	 * onCreate resets it.
	 */
	boolean pendingPlaylistSync;
	private boolean playlistExpandable;
	private int rotation = -1;
	/**
	 * Added to list row positions to turn them into playlist indices in clicks and context menus.
	 */
	private int groupOffset;
	private boolean retainingConfig;
	/**
	 * Saved list scroll state; onResume or applyPendingScroll applies it once and then clears it.
	 */
	private Parcelable listState;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it, and
	 * it survives recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it from whether the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	private final Handler mainHandler = new Handler();

	private ServiceConnection audioServiceConnection = new AudioServiceConnectionCopy(this);

	private ServiceConnection cacheServiceConnection = new CacheServiceConnectionCopy(this);

	/**
	 * The paused look: syncPausedState and the Paused broadcast start it, and the other states
	 * stop it.
	 */
	ProgressHelper progressHelper = new ProgressHelper(new BlinkRunnableCopy(this));

	/**
	 * refreshSeekBar posts this one second ahead while the service is playing.
	 */
	Runnable seekBarUpdater = new SeekBarUpdater(this);

	/**
	 * Builds share text for an item: the title, then any of album, artist and year in parentheses
	 * joined by commas, then the URI for streams. For title T, album A and year Y on a stream with
	 * URI U, the label is "T (A, Y) U". An item without a title uses its URI alone, and a null
	 * item gives an empty label that is still wrapped in the listening_to string.
	 */
	private String trackLabel(AudioItem item) {
		String label = "";
		String title, album, artist;
		if (item != null) {
			title = item.getTitle();
			if (title != null && title.length() > 0) {
				label = title;
				album = item.getAlbum();
				artist = item.getArtist();
				String composer = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				if (hasAlbum || hasArtist || hasComposer) {
					label += " (";

					if (hasAlbum) {
						label += album;
						if (hasArtist) {
							label += ", " + artist;
						}
						if (hasComposer) {
							label += ", " + composer;
						}
					} else if (hasArtist) {
						label += artist;
						if (hasComposer) {
							label += ", " + composer;
						}
					} else if (hasComposer) {
						label += composer;
					}

					label += ")";
				}
				if (item.isStream()) {
					if (label.length() > 0) label += " ";
					label += item.getUri();
				}
			} else {
				title = item.getUri();
				if (title != null && title.length() > 0) label = item.getUri();
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index with an item,
	 * then the item type. Each failure shows a toast instead of starting the service.
	 */
	private void setRingtone(int pos, int type) {
		String s = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(s)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					// Live streams are refused with a toast that names the sound type.
					if (item.getType().isLiveStream()) {
						// This is a live stream.
						Toast.makeText(Audio41196.this,
								getString(R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio41196.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the work and replies with RINGTONE_SET or ERROR
						// broadcasts.
						Intent intent = new Intent(Audio41196.this,
								SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio41196.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio41196.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio41196.this, getString(
					R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to load Audio41196_playlist.json, passing maxAgeMillis as its max-age
	 * limit; callers pass 86400000 ms (24 hours) or 0. The result arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.action.LOAD", null,
				Audio41196.this, Audio41196_PlaylistManager.class);
		intent.putExtra(
				"com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41196_playlist.json");
		intent.putExtra(
				"com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Attaches the playlist to the list view. The first call creates the PlaylistAdapter, and
	 * later calls give the same adapter the new playlist. It then restores the scroll position
	 * that saveListPosition stored.
	 */
	private void bindList(ListView list) {
		if (list != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter (this, playlist,
						R.layout.audio_list_row_audio41196));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) adapter.setPlaylist(
						playlist);
			}
			// getPreferences is this activity's own file, separate from the shared file that holds
			// the modes.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				int offset = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, offset);
			}
			// Because && binds tighter than ||, this reads as stopped || (paused &&
			// !sameList). Track 0 therefore auto-starts in either case, and the flag is consumed
			// here.
			if (pendingPlaylistSync && playlist != null && audioService != null) {
				boolean sameList =
						playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrack(0);
				pendingPlaylistSync = false;
			}
		}
	}

	/**
	 * Any order other than SHUFFLE shows the "off" icon.
	 */
	private void updatePlaylistModeIcon(PlayOrder playlistMode) {
		ImageView mode = (ImageView)findViewById(R.id.indicator_shuffle);
		if (mode != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				mode.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				mode.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				mode.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}

	/**
	 * Sets the order on both the screen's playlist and the service's, shuffling when the order is
	 * SHUFFLE, then updates the icon and stores the order for getPlaylistMode. The toast shows
	 * only for a non-empty message; menu choices pass null.
	 */
	private void setPlaylistMode(PlayOrder order, String toastMsg) {

		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				// The service's list is shuffled only when it is a different object, so a shared
				// playlist is shuffled once, not twice.
				if (playlist == null || servicePlaylist != playlist) {
					servicePlaylist.shuffle();
				}
			}
		}
		updatePlaylistModeIcon(order);
		// commit writes synchronously, so an immediate getPlaylistMode already sees the new value.
		SharedPreferences prefs = getSharedPreferences(
				"com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", order.name());
				ed.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	}

	private void updateRepeatModeIcon(RepeatMode repeatMode) {
		ImageView mode = (ImageView)findViewById(R.id.indicator_repeat);
		if (mode != null) {
			switch (repeatMode) {
			case OFF:
				mode.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				mode.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				mode.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				mode.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores REPEAT_MODE
	 * for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.setRepeatMode(repeatMode);
		updateRepeatModeIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	}

	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queueing.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when the player is active and the service holds this playlist;
	 * otherwise the play button shows, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playerIsActive) {
		boolean showPauseButton = playerIsActive && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes index current, hands the whole playlist to the service with autoplay off and sends the
	 * service its play action with TRACK_INDEX. The item comes from the list adapter, so an
	 * adapter must be set, and nothing is sent without an item or a service.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioItem albumItem = (AudioItem)getListAdapter().getItem(index);
		if (albumItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(0);
			audioService.setAutoPlay(false);
			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the title view makes refreshSeekBar look it up again and reload the title
			// from the service.
			trackTitleView = null;
			// Before the connection exists, the play intent is also used to bind; once bound, the
			// seek bar is refreshed at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value.
	 */
	private String ringtoneTypeName(int type) {
		String s = null;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}

	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title survives in saved state
	 * and the receivers' checks see it.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Builds a playlist from the stored path and modes and registers it as the manager's current
	 * playlist. It then asks the manager to fill it from the four track resource arrays and save
	 * it to Audio41196_playlist.json.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio41196_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist p = expander.setPath(
				"Audio41196/playlist_351892_214224_41196")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (p != null) {
			Audio41196_PlaylistManager.setCurrentPlaylist(p);
			intent.putExtra(
					"com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio41196_track_files);
			intent.putExtra(
					"com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio41196_track_titles);
			intent.putExtra(
					"com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio41196_track_descriptions);
			intent.putExtra(
					"com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio41196_track_types);
			intent.putExtra(
					"com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
					"Audio41196_playlist.json");
			intent.putExtra(
					"com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			showProgressAction();
		} else {
			// If no playlist could be built, the list is rebound to whatever playlist the screen
			// already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			ListView list = getListView();
			bindList(list);
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared mode preferences, defaulting to OFF. Enum.valueOf throws
	 * for an unknown stored name and never returns null, so the playlist and service fallbacks run
	 * only when no preferences object comes back.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (prefs != null) repeatMode = RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same pattern for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (prefs != null) playlistMode = PlayOrder.valueOf(
				prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				playlistMode = audioService.getPlayOrder();
			} else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Records the first visible row and its top's pixel offset, which bindList passes to
	 * setSelectionFromTop. For example, row 12 scrolled 30 px off the top gives listIndex 12 and
	 * listTop -30. The playlist's state and current track are stored alongside.
	 */
	private void saveListPosition() {
		int firstVisibleIndex = getListView().getFirstVisiblePosition();
		View top = getListView().getChildAt(0);
		int offset = (top == null) ? 0 : top.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", firstVisibleIndex);
				ed.putInt("listTop", offset);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlaybackState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/**
	 * True when the service exists and holds a playlist matching this one, whatever the play
	 * state. Receivers, the seek bar and prev/next use it to decide whether the service's events
	 * and controls belong to this screen.
	 */
	final boolean isPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A device counts as a phone unless a TelephonyManager reports PHONE_TYPE_NONE.
	 */
	private boolean hasCellularPhone() {
		boolean hasCellular = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) hasCellular = false;
		}
		return hasCellular;
	}

	/**
	 * Picks the share text in order. First comes the prepared service's now-playing text, skipping
	 * the no-track message, plus the URI for streams; for example, text N and URI U give
	 * listening_to(N) followed by " U". Next comes the label of the playlist's current item, and
	 * last the screen title.
	 */
	private Intent createShareIntent() {
		String trackLabel = "";
		if (audioService != null && audioService.isPrepared()) {
			String url = audioService.getNowPlayingText();
			if (url != null && url.length() > 0 && !url.equals(getString(R.string.no_track))) {
				trackLabel = getString(R.string.listening_to, url);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isStream()) {
					if (trackLabel.length() > 0) trackLabel += " ";
					trackLabel += item.getUri();
				}
			}
		} else if (playlist != null) {
			int currentTrack = playlist.getCurrentIndex();
			if (currentTrack != -1) {
				AudioItem item = playlist.getCurrentItem();
				trackLabel = trackLabel(item);
			}
		}
		if (trackLabel.length() == 0) {
			trackLabel = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
		return shareIntent;
	}

	/**
	 * Puts the spinner on the refresh item, or records the request in refreshPending while the
	 * menu hasn't been created.
	 */
	private void showProgressAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else refreshPending = true;
	}

	final void hideProgressAction() {
		if (refreshMenuItem != null) refreshMenuItem.setActionView(null);
		refreshPending = false;
	}

	/**
	 * Looks up the seek bar on each call and enables it only while the service holds this
	 * playlist. A prepared service sets the bar's max to the duration and fills both clock labels,
	 * and while playing, seekBarUpdater is posted to run in 1000 ms. An unprepared service leaves
	 * the bar at 0. A new ProgressSeekListener2 is attached on each call.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			int seekPosition = 0;
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view, as after playTrack or onStop, means the title is reloaded
					// from the service's now-playing text.
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					seekPosition = audioService.getPosition();
					// A position of -1 from the service means none yet, shown as 0:00 with the bar
					// at zero.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// seekPosition is reused for the duration, with the same -1 rule.
					seekPosition = audioService.getDuration();
					if (seekPosition != -1) {
						setTotalTime(TimeFormatter.format(seekPosition));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(seekPosition);
				}
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener2(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * intent is sent, so the manager finds it when it runs.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.action.SAVE",
				null, this, Audio41196_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41196_playlist.json");
		Audio41196_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	static void rebindList(Audio41196 activity, ListView list) {
		activity.bindList(list);
	}

	/**
	 * A track counts as cached when the cache service is bound and a file exists at the path it
	 * gives for the URI; a null or empty URI never counts.
	 */
	static boolean isTrackCached(Audio41196 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(activity.audioCacheService.getFilePath(uri)).exists();
	}

	// Carries the service's current track and play state over to a newly loaded playlist.
	static void syncServicePlaylist(Audio41196 activity, Playlist newPlaylist) {
		if (activity.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service holds a separate playlist object, the current track is carried
				// over only if the two lists match; on a mismatch it returns at once and the
				// service keeps its own list.
				if (servicePlaylist != activity.playlist) {
					if (!servicePlaylist.matches(newPlaylist)) return;
					int currentPodcast = servicePlaylist.getCurrentIndex();
					// If the saved index is -1 or no longer points at the service's current item,
					// the item is looked up in the new list, first as an item, then by URI. For
					// example, index 3 holding a different item while the service plays the new
					// list's item 5 moves the index to 5.
					if (currentPodcast == -1 || !AudioItem.isSameItem(
							servicePlaylist.getItem(currentPodcast), activity.audioService.getCurrentItem())) {
						AudioItem serviceItem = activity.audioService.getCurrentItem();
						if (serviceItem != null) {
							currentPodcast = newPlaylist.indexOf(serviceItem);
							if (currentPodcast == -1)
								currentPodcast = newPlaylist.indexOfUri(serviceItem.getUri());
						} else currentPodcast = -1;
					}
					// An index of -1 fails isValidIndex, so the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(currentPodcast))
						newPlaylist.setCurrentIndex(currentPodcast);
				}
				// The play state is copied even when the service already holds this very object.
				newPlaylist.setPlaybackState(activity.audioService.getPlaybackState());
			}
			// Reached whenever a service exists and newPlaylist is not null, including when the
			// service had no playlist yet.
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.setPlayerType(0);
		}
	}

	static void showPlayState(Audio41196 activity, boolean playerIsActive) {
		activity.updatePlayPauseButtons(playerIsActive);
	}

	static void showCurrentTime(Audio41196 activity, String time) {
		activity.setCurrentTime(time);
	}

	static void refreshModeIcons(Audio41196 activity) {
		activity.updatePlaylistModeIcon(activity.getPlaylistMode());
		activity.updateRepeatModeIcon(activity.getRepeatMode());
	}

	static void playFirstTrack(Audio41196 activity) {
		activity.playTrack(0);
	}

	/** The screen's flag handed to the service on bind. */
	static boolean getSelectedIndex() {
		return debugEnabled;
	}

	/**
	 * Same flag as getSelectedIndex.
	 */
	static boolean refreshPlaybackState() {
		return debugEnabled;
	}

	/** Bound while the service is paused: the paused look. */
	void syncPausedState() {
		updatePlayPauseButtons(false);
		if (progressHelper != null) progressHelper.start();
	}

	/** Replays the list binding deferred until the service was bound. */
	void applyPendingSelection() {
		bindList(getListView());
	}

	void applyPendingScroll() {
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
	}

	/** Last step of every bind: the controls and the rows' cache state. */
	void finishServiceSetup() {
		refreshModeIcons(this);
		updatePlayPauseButtons(audioService != null && audioService.isPlaying());
		syncCacheState();
	}

	/** Once both services are bound, brings each row's cache state up to date. */
	void syncCacheState() {
		if (audioService != null && audioCacheService != null) {
			// Any running sync task is cancelled first, so only the latest one runs; the adapter
			// gets the cache service before the task executes.
			if (loadTask != null) loadTask.cancel(true);
			loadTask = new CacheSyncTask4();
			loadTask.audio = this;
			if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(audioCacheService);
			loadTask.execute();
		}
	}

	/**
	 * Forgets the cache service and redraws the rows without it.
	 */
	void clearCacheBinding() {
		audioCacheService = null;
		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and sends the current index, or 0 without a playlist;
	 * pause and stop only send the service action. Prev and next go to the service when it holds
	 * this list, and otherwise move this playlist's current index and redraw the rows. The shuffle
	 * box toggles the order, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(0);
					Intent playIntent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) trackIndex = playlist.getCurrentIndex();
					playIntent.putExtra(
							"com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					Analytics.trackEvent("Audio", "Play", "Audio41196");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				boolean isPlaying = isPlaylistPlaying();
				if (isPlaying) {
					Intent prevIntent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				boolean isPlaying = isPlaylistPlaying();
				if (isPlaying) {
					Intent nextIntent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle_box) {
				PlayOrder playlistMode = getPlaylistMode();
				if (playlistMode == PlayOrder.SEQUENTIAL) {
					setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Each menu item id carries the list row position, and its group id picks the action;
	 * groupOffset turns the row into a playlist index. An id of -1 or an unknown group falls
	 * through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean consumed = true;
		int position = item.getItemId();
		if (position != -1) {
			position += groupOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed)
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationAllowed)
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmAllowed)
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			// Shares the selected row's label built by trackLabel, falling back to the screen
			// title.
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selection = playlist.getItem(position);
						if (selection != null) {
							String trackLabel = trackLabel(selection);
							if (trackLabel.length() == 0) {
								trackLabel = getString(R.string.listening_to,
										ActionBarHelper.getTitle(this, themeIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			// Stores the item and opens dialog 3; onPrepareDialog starts the fetch for infoItem.
			case 6:
				if (playlist != null) {
					AudioItem selection = playlist.getItem(position);
					if (selection != null) {
						selection.getType().isLiveStream();
						infoItem = selection;
						showDialog(3);
					}
				}
				break;
			// When the cache service is unbound, groups 11 and 12 request the download by intent
			// instead, with AUTOPLAY true here and false for 12; live streams and non-downloadable
			// items are skipped.
			case 11:
				if (playlist != null) {
					AudioItem selection = playlist.getItem(position);
					if (selection != null &&
							selection.isDownloadable() &&
							!selection.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selection.getUri(), false, true);
						} else {
							Intent intent = new Intent(
									"com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", selection.getUri());
							intent.putExtra(
									"com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
							startService(intent);
						}
						Analytics.trackEvent("Audio", "Play", "Audio41196");
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selection = playlist.getItem(position);
					if (selection != null &&
							selection.isDownloadable() &&
							!selection.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selection.getUri(), false, false);
						} else {
							Intent intent = new Intent(
									"com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", selection.getUri());
							intent.putExtra(
									"com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem selection = playlist.getItem(position);
					if (selection != null) {
						audioCacheService.cancelDownload(selection.getUri());
					}
				}
				break;
			case 14:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio41196");
				break;
			case 15:
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio41196");
				break;
			// Pause (16) and stop (17) act only when the row is the current track of the service's
			// list.
			case 16:
				if (audioService != null && playlist != null) {
					boolean sameList =
							playlist.matches(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(position)) {
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(
								audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean sameList =
							playlist.matches(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(position)) {
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(
								audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Resets the row's saved progress to 0. For the service's current track, the service
			// is also seeked to 0; other rows need only the cache service, and without it nothing
			// changes.
			case 18:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					boolean sameList =
							playlist.matches(audioService.getPlaylist());
					if (sameList && playlist.isCurrentIndex(position)) {
						// The selected item is the current track.
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(position), 0);
						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						refresh = true;
					}
					if (refresh) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy directly, or through a DELETE intent when the cache service
			// is unbound.
			case 19:
				if (playlist != null) {
					AudioItem selection = playlist.getItem(position);
					if (selection != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(selection.getUri());
						} else {
							Intent intent = new Intent(
									"com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", selection.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				consumed = false;
			}
		} else {
			consumed = false;
		}
		// Unhandled items still reach the superclass.
		if (!consumed) consumed = super.onContextItemSelected(item);
		return consumed;
	}

	/**
	 * Inflates the control bar, wires its buttons to onClick, sets up the action bar and
	 * background and restores dialog and title state, then gets a playlist. An expandable playlist
	 * is loaded through the manager and handled by PlaylistManagerReceiver, while a fixed one is
	 * built from the four resource arrays and bound at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 leaves the inflated controls without an id of their own.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView)view.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// If the color can't be parsed, the layout's own title color stays.
						titleView.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {}
				}
			}
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		View view = (View)findViewById(R.id.indicator_shuffle_box);
		if (view != null) view.setOnClickListener(this);
		view = (View)findViewById(R.id.indicator_repeat_box);
		if (view != null) view.setOnClickListener(this);
		Analytics.init(this);
		if (themeIndex == -1) themeIndex = ActionBarHelper.getThemeIndex(this);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.setup(bar, false, analyticsHelper.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, bar, themeIndex);
		}
		ListView list = getListView();
		registerForContextMenu(list);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio41196_background_image);
		// Restores the track-info dialog fields, title and spinner flags written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}
		// Nothing is pending at creation, so bindList won't start a track unless something sets
		// this later.
		pendingPlaylistSync = false;
		if (!Audio41196_PlaylistManager.isLoadingOrExpanding(this)) {
			// Determine whether this playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio41196_track_types,
					R.array.Audio41196_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is used when the info dialog was showing or a fetch was pending;
				// otherwise the limit is 24 hours.
				loadPlaylist(showingTrackInfo || infoItem != null ? 0 :
					86400000L);
			} else {
				PlaylistExpander expander = new PlaylistExpander(this);
				playlist = expander.setPath(
						"Audio41196/playlist_351892_214224_41196")
						.setResources(this,
								R.array.Audio41196_track_files,
								R.array.Audio41196_track_titles,
								R.array.Audio41196_track_descriptions,
								R.array.Audio41196_track_types)
								.setLoadMode(PlaylistLoadMode.AUTOMATIC)
								.setPlayOrder(getPlaylistMode())
								.setRepeatMode(getRepeatMode())
								.setOwner(getClass().getName())
								.build();
				bindList(list);
			}
		} else {
			// The Playlist Manager is still busy; without saved state, work out
			// again whether the playlist is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio41196_track_types,
						R.array.Audio41196_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already under way gets its spinner back; PLAYLIST_EXPANDED hides it.
			if (Audio41196_PlaylistManager.isExpanding(this))
				showProgressAction();
		}
		// Allows volume keys to affect MUSIC stream even when playback not active
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleTracker.onCreate(this);
		ActivityMonitor.register(this);
		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) rotation = d.getRotation();
	}

	/**
	 * Builds the row's menu only for a valid playlist index. Items store the raw row position as
	 * their id, and onContextItemSelected adds groupOffset, so the offset is applied once.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = info.position + groupOffset;
		Playlist contextPlaylist = playlist;
		if (contextPlaylist != null &&
				contextPlaylist.isValidIndex(pos)) {
			AudioItem item = contextPlaylist.getItem(pos);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6,
						info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio.
			if (ringtoneAllowed && hasCellularPhone()) {
				menu.add(1,
						info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
				menu.add(2,
						info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3,
						info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4,
						info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialog 0 is the about box, 2 the track-info view and 3 the progress shown while the info is
	 * fetched; onPrepareDialog fills 2 and starts the fetch for 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			// trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new TrackInfoDismissClickListener(this))
			.setOnCancelListener(new TrackInfoDismissListener(this))
			.create();
			dialog = trackInfoDialog;
			break;
		case 3:
		{
			ProgressDialog trackInfoProgressDialog = new ProgressDialog(this);
			dialog = trackInfoProgressDialog;
			trackInfoProgressDialog.setMessage(getString(R.string.getting_track_info));
			trackInfoProgressDialog.setIndeterminate(true);
			trackInfoProgressDialog.setOnCancelListener(new TrackInfoCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share provider's intent is built here from the current track, so it reflects the track
	 * at the time the menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider
				provider = (ShareActionProvider)item.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu);
		// The refresh item exists only when needRefreshAction is set; a spinner requested earlier
		// appears now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) showProgressAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track-info fetch, drops the service reference and releases the background
	 * image's drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		AudioService svc = audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * The row position plus groupOffset gives the track; a negative result plays nothing.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackPosition = position + groupOffset;
		if (trackPosition >= 0) {
			playTrack(trackPosition);
			Analytics.trackEvent("Audio", "Play", "Audio41196");
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.refresh) {
			// Saving the list position first lets bindList restore the scroll after the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio41196");
			Analytics.logEvent("Audio", "Refresh", null);
		} else if (id == R.id.share) {
			startActivity(createShareIntent());
		} else if (id == R.id.shuffle_mode_on) {
			// Shuffle choices return unconsumed, so ActionBarHelper and the superclass still see
			// them.
			setPlaylistMode(PlayOrder.SHUFFLE, null);
			consumed = false;
		} else if (id == R.id.shuffle_mode_off) {
			setPlaylistMode(PlayOrder.SEQUENTIAL, null);
			consumed = false;
		} else if (id == R.id.repeat_mode_off) {
			// Repeat choices need a playlist; without one they fall through to the helpers.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				consumed = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				consumed = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				consumed = false;
			}
		} else if (id == R.id.goto_current_track) {
			if (playlist != null) {
				AudioService svc = audioService;
			}
			// This toast shows whether or not there is a playlist.
			Toast.makeText(Audio41196.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else {
			consumed = false;
		}
		if (!consumed) consumed = ActionBarHelper.handleMenuItem(this, item);
		if (!consumed) consumed = super.onOptionsItemSelected(item);
		return consumed;
	}

	/**
	 * Stores the list position and playback state for bindList, and clears the flag that
	 * onRetainNonConfigurationInstance set.
	 */
	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, fills each metadata row and hides its heading, divider and text together when
	 * the value is empty; the title falls back to track_has_no_title. For dialog 3, starts a fetch
	 * that suits the item: by URI for live streams, from a file descriptor for assets, and by URI
	 * otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView metaText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metaText != null) {
						metaText.setText(trackInfoArtist);
						metaText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metaText != null) metaText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				metaText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metaText != null) {
						metaText.setText(trackInfoAlbum);
						metaText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metaText != null) metaText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				metaText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metaText != null) {
						metaText.setText(trackInfoYear);
						metaText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metaText != null) metaText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				metaText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metaText != null) {
						metaText.setText(trackInfoShoutcast);
						metaText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metaText != null) metaText.setVisibility(View.GONE);
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				metaText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (metaText != null) {
						metaText.setText(trackInfoDescription);
						metaText.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted rather than run now, so the scroll happens on a later pass of
							// the message queue.
							scroll.post(new ScrollToPositionTask3(this, scroll));
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (metaText != null) metaText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			AudioItem item = infoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					infoItem = item;
					TrackInfoCallbackCopy callback = new TrackInfoCallbackCopy(this, item);
					TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
					infoTask = task;
					task.execute(item.getUri());
				} else {
					infoItem = item;
					MetadataCallbackAudio callback = new MetadataCallbackAudio(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						try {
							String trackUrl = item.getUri();
							String folderName = (playlist != null) ? playlist.getFolder() : null;
							// For example, folder F and URI a.mp3 open "F/a.mp3"; a null or empty
							// folder uses the URI alone.
							if (folderName != null && !"".equals(folderName))
								trackUrl = folderName + "/" + trackUrl;
							task.execute(getAssets().openFd(trackUrl));
						} catch (IOException e) {
							// If the asset can't be opened, the pending fetch and item are cleared
							// and an error task for the item is posted.
							e.printStackTrace();
							infoTask = null;
							infoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoErrorTask3(this, item));
							}
						}
					} else {
						ItemTrackInfoTask task = new ItemTrackInfoTask(callback);
						infoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item to fetch, a toast is posted and the failure is logged.
				if (mainHandler != null) mainHandler.post(new UnableToGetInfoToast(this));
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if (id == 0) {
			AboutDialogs.refreshAnalyticsNotice(dialog);
		}
	}

	/** Track info: forgets the finished or cancelled fetch. */
	void clearTrackInfo() {
		infoTask = null;
	}

	/** Track info: new fields are shown from the top of the dialog. */
	void applyTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** Track info: the fetched item is no longer pending. */
	void updateTrackInfoDialog() {
		infoItem = null;
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				MenuItem childItem =
						sub.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ?
								R.id.shuffle_mode_off :
									R.id.shuffle_mode_on);
				if (childItem != null) childItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				MenuItem child = null;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					child = sub.findItem(R.id.repeat_mode_off);
					break;
				case ONE_TRACK:
					child = sub.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					child = sub.findItem(R.id.repeat_mode_all);
					break;
				default:
					child = sub.findItem(R.id.repeat_mode_off);
				}
				if (child != null) child.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react to the manager's last status: EXPANDED expands again and
		// SAVED reloads with a 24-hour max age; other statuses do nothing.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio41196_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept for onResume, which applies it to the list once and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll state, the track-info dialog's contents and scroll offset, the spinner
	 * flags and the title; onCreate reads these back, except listState, which
	 * onRestoreInstanceState picks up.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the key is left
		// out and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = (View)trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent unless a bind is done or under way, binds the
	 * cache service on every start and registers the three receivers once each. It then refreshes
	 * the seek bar; onStop undoes each bind and registration.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent(
					"com.dalvitix.dev21.urhoboaudiobible.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// The receiver fields are null only on the first start or after onStop, so a receiver is
		// never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio41196$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio41196$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41196.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio41196$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		refreshSeekBar();
		Analytics.activityStart(this, "Audio");
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
	 * both services, unregisters the receivers and drops the cached views and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Don't save while the Playlist Manager is still saving or expanding.
		if (playlistExpandable && !Audio41196_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbinding also runs while a bind is only under way, matching the bindService call that
		// set serviceBinding.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache connection is unbound on every stop, matching the bind made on every start.
		unbindService(cacheServiceConnection);
		infoLoading = false;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again and refreshSeekBar
		// reloads the title.
		trackTitleView = null;
		seekBar = null;
		hideProgressAction();
		LifecycleTracker.onStop(this);
		Analytics.activityStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService svc = audioService;
	}

}
