/*
 * Shows a bundled audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives AudioService and AudioCacheService through bindings and started intents.
 * onStart binds both services and registers three broadcast receivers, and onStop undoes each of
 * these, so the services' state reaches the screen only between those calls. The playlist is built
 * from resource arrays directly, or through Audio41200_PlaylistManager, which loads, expands and
 * saves a file and answers by broadcast; PlaylistManagerReceiver then swaps it in and hands it to
 * the player. Shuffle and repeat choices live in a named SharedPreferences store and are copied
 * onto the activity's list and the service's, while list scroll lives in the activity's own
 * preferences. Track details are fetched by an async task behind a progress dialog, shown in a
 * second dialog, and kept across recreation in the instance state bundle.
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
import android.content.res.AssetFileDescriptor;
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Clicks on play, pause, previous, next and the two indicator boxes arrive through onClick, wired
 * in onCreate; the context and options menus add per-row and screen-wide actions.
 */
public class Audio41200 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Shared across instances; onCreate asks it whether the action bar shows home as up.
	 */
	private static HomeUpChecker themeHelper = new HomeUpChecker();
	
	/**
	 * -1 means no theme chosen yet; onCreate then reads it from ActionBarHelper, and the resolved
	 * value styles the action bar and supplies the fallback share title.
	 */
	int themeId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and reused for every later message.
	 */
	private Toast statusToast = null;
	
	/**
	 * Both binding flags are cleared in onStop; serviceBinding is set before each bindService call
	 * so onStart does not issue a second bind while one is pending.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches: the ringtone, notification and alarm menu entries and their handlers act
	 * only when the matching flag is set, and the ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the per-row Share entry; shareMenuEnabled chooses between the action-bar
	 * share provider and removing that item.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean trackInfoEnabled = false;
	/**
	 * Static, so it outlives a single activity instance; syncPlaybackUi returns it.
	 */
	private static boolean firstRun = true;

	/**
	 * Added to a list position to get a playlist index. With an offset of 0, row 3 is playlist
	 * item 3; a negative sum is skipped by onListItemClick.
	 */
	private int playlistOffset;
	/**
	 * The list this screen shows; PlaylistManagerReceiver replaces it when a loaded or expanded
	 * list arrives, and most player actions compare it with the service's list through matches.
	 */
	Playlist playlist;
	android.os.AsyncTask<?,?,?> listTask;
	/**
	 * Null until the audio connection supplies it and set back to null in onDestroy; callers test
	 * it before sending player intents.
	 */
	AudioService audioService;
	/**
	 * Null while the cache service is not connected; cache actions then fall back to starting
	 * AudioCacheService with an intent.
	 */
	AudioCacheService audioCacheService;
	private Audio41200$AudioServiceReceiver audioServiceReceiver;
	private Audio41200$SetRingtoneReceiver ringtoneReceiver;

	private Audio41200$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Tracks the cache service binding: onStart binds only when it is false, onStop unbinds only
	 * when it is true.
	 */
	boolean serviceConnected;
	/**
	 * Created with the activity on the main thread; onPrepareDialog posts its error runnables here
	 * so they run after the prepare call returns.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Used as context-menu group ids while each item id carries the list position;
	 * onContextItemSelected switches on the group and adds playlistOffset to the item id, so the
	 * values must stay distinct.
	 */
	private static final int
		MENU_ITEM_RINGTONE = 1,
		MENU_ITEM_NOTIFICATION = 2,
		MENU_ITEM_ALARM = 3,
		MENU_ITEM_SHARE = 4,
		MENU_ITEM_TRACK_INFO = 6,
		MENU_ITEM_PLAY = 14,
		MENU_ITEM_PLAY_STREAM = 15,
		MENU_ITEM_PAUSE_PLAYBACK = 16,
		MENU_ITEM_STOP_PLAYBACK = 17,
		MENU_ITEM_RESET_PLAYBACK = 18,
		MENU_ITEM_DELETE_CACHED = 19,
		MENU_ITEM_CACHE_AND_PLAY = 11,
		MENU_ITEM_CACHE_ONLY = 12,
		MENU_ITEM_UNCACHE = 13;
	
	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int
		DIALOG_ABOUT = 0,
		DIALOG_TRACK_INFO = 2,
		DIALOG_ACTION_DOWNLOADING_TRACK_INFO = 3;
	
    /**
     * Scroll offset of the track-info dialog: captured in onSaveInstanceState while the dialog
     * shows and read back in onCreate, defaulting to 0.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Fetched track details; onPrepareDialog hides a field's heading, line and text when its value
     * is null or empty, and all six are saved in the instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is shown; saved in the bundle, and when restored it makes
     * onCreate request the playlist file with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; saved as GettingTrackInfo, and after recreation a
     * non-null value also makes onCreate load the file with max age 0.
     */
    AudioItem pendingTrackItem;
	
	/**
	 * Screen rotation recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
	
	/**
	 * Connection callbacks for the player and cache services, passed to bindService in onStart and
	 * to unbindService in onStop.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection9(this);
	private ServiceConnection cacheServiceConnection = new Audio41200CacheConnection(this);
    
	/**
	 * pauseTimeDisplay starts this ticker, and resumeTimeDisplay stops it and makes the
	 * current-time view visible again, so the view is not left hidden after resuming.
	 */
	ProgressHelper seekTicker = new ProgressHelper(new Audio41200BlinkTask(this));
	/**
	 * Posted on the seek bar one second later by refreshSeekBar when the service is playing.
	 */
	Runnable seekUpdateTask = new Audio41200ProgressUpdater(this);
	/**
	 * Set only when onCreateOptionsMenu keeps the refresh item; null means the progress view
	 * cannot be attached yet.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress remembers a spinner requested before the menu existed, and refreshPending
	 * decides whether the refresh item is offered at all; both survive recreation through the
	 * bundle.
	 */
	private boolean refreshInProgress = false;
	private boolean refreshPending = false;
	
	/**
	 * Views are looked up lazily; onStop clears seekBar and trackTitleView so the next lookup
	 * finds the views of the current layout.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; saved in the bundle
	 * and compared with the no_track string by the service receiver.
	 */
	String statusText;
	
	private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
	/**
	 * At most one cache update task at a time: syncCacheState cancels the previous one before
	 * starting another, and onStop cancels it.
	 */
	private Audio41200CacheUpdateTask backgroundJob;
	/**
	 * Current track-info fetch; cancelled and cleared in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
    
	/**
	 * True when Playlist.isExpandable reports the tracks can be expanded; it gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshListAdapter with a bound service may start track 0 and then
	 * clears it; onCreate sets it to false.
	 */
	boolean pendingSync;
    
    /**
     * PLAYLIST_FILENAME goes to the playlist manager. LISTINDEX_KEY, LISTTOP_KEY and
     * CURRENT_TRACK_KEY live in the activity's own preferences, the two mode keys in the named
     * AudioActivity store, and LISTSTATE_KEY in the instance bundle.
     */
    private static final String
		PLAYLIST_FILENAME = "Audio41200_playlist.json",
		LISTSTATE_KEY = "listState",
		LISTINDEX_KEY = "listIndex",
		LISTTOP_KEY = "listTop",
		PLAYLIST_MODE_KEY = "PLAYLIST_MODE",
		REPEAT_MODE_KEY = "REPEAT_MODE",
		CURRENT_TRACK_KEY = "currentTrack";
	
	/**
	 * Category, action and page labels passed to Analytics.
	 */
	private static final String
		PAGE_AUDIO41200 = "Audio41200",
		AUDIO_CATEGORY = "Audio",
		AUDIO_ACTION_PLAY = "Play",
		AUDIO_ACTION_REFRESH = "Refresh";
	
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance = false;
    /**
     * List view state taken from the bundle in onRestoreInstanceState, applied once in onResume
     * and then dropped.
     */
    private Parcelable listState;
	
	/**
	 * Builds the listening_to text for one item. A titled item gives the title, then the present
	 * details in parentheses, then for a stream a space and the URI; an untitled item gives its
	 * URI, or empty text if it has none, and a null item passes empty text. Example: title "Track
	 * 1", no artist, album "Hymns", year "1999" gives "Track 1 (Hymns, 1999)" inside the format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		
		if (item != null) {
			text = item.getTitle();
	
			if (text != null && text.length() > 0) {
				// t holds the artist, a the album and ar the year, so hasTitle below is true when
				// the artist is present.
				String t = item.getArtist();
				String a = item.getAlbum();
				String ar = item.getYear();
				
				boolean hasTitle = t != null && t.length() > 0;
				boolean hasAlbum = a != null && a.length() > 0;
				boolean hasArtist = ar != null && ar.length() > 0;
				
				// The parentheses are added only when at least one detail exists. Details keep the
				// order artist, album, year, separated by ", ".
				if (hasTitle || hasAlbum  || hasArtist) {
					text += " (";
					
					if (hasTitle) {
						text += t;
						
						if (hasAlbum) {
							text += ", " + a;
						}
						
						if (hasArtist) {
							text += ", " + ar;
						}
					}
					else if (hasAlbum) {
						text += a;
						
						if (hasArtist) {
							text += ", " + ar;
						}
					}
					else if (hasArtist) {
						text += ar;
					}
					
					text += ")";
				}
				
				// A stream also carries its URI after the text.
				if (item.isStream()) {
					if (text.length() > 0) {
						text += " ";
					}
					
					text += item.getUri();
				}
			}
			else {
				// Untitled items fall back to the URI and skip the stream step, so the URI appears
				// only once.
				text = item.getUri();
				
				if (text == null || text.length() == 0) {
					text = "";
				}
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, an item at that index, not a live
	 * stream, and telephony when a ringtone is asked for; each failure shows a long toast. When
	 * all pass, SetRingtoneService gets the item, the playlist folder and the type, and
	 * ringtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
	 */
	private void promptSetRingtone(int playlistPosition, int type) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(playlistPosition)) {
					item = playlist.getItem(playlistPosition);
				}

				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Only the ringtone type is refused on a device whose phone type is NONE;
						// notification and alarm sounds still go ahead.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to LOAD the saved file with the given maximum age in milliseconds.
	 * Callers pass 86400000 (24 hours) or 0; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter makes the receiver expand the playlist instead.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent serviceIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.action.LOAD", null, this, Audio41200_PlaylistManager.class);
		serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
	}
	
	/**
	 * Creates the PlaylistAdapter on the first call and afterwards swaps in the current playlist,
	 * then restores the scroll saved by savePlaybackState and performs any pending sync. Does
	 * nothing when lv is null.
	 */
	final void refreshListAdapter(ListView lv) {
		if (lv != null) {
			if (this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio41200));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
				
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the last scroll position
			
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			
			// The activity's own preferences, where savePlaybackState writes the first visible row
			// and its top offset; both default to 0.
			if (prefs != null) {
				int pos = prefs.getInt(LISTINDEX_KEY, 0);
				int top = prefs.getInt(LISTTOP_KEY, 0);
				
				ListView listView = this.getListView();
				listView.setSelectionFromTop(pos, top);
			}
			
			if (pendingSync && playlist != null && audioService != null) {
				boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

				// && binds tighter than ||: track 0 starts when the service is stopped, or when it
				// is paused on another list. A service paused on this list, or playing, is left
				// alone, and pendingSync is cleared either way.
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrackAt(0);
				}
				
				pendingSync = false;
			}
		}
	}

	/**
	 * Updates the shuffle indicator at the bottom of the screen
	 * 
	 * @param mode Updates the UI to reflect this mode
	 */
	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (shuffleImage != null) {
			// SHUFFLE shows the on icon; SEQUENTIAL and any other order show the off icon.
			switch (mode) {
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
				
			case SHUFFLE:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
				
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies a play order to the activity's list and to the service's list, shuffling each once
	 * when the order is SHUFFLE, then updates the icon, stores the order and toasts the message.
	 * Each call with SHUFFLE reshuffles, even when shuffle was already on. Callers from the
	 * options menu and the restore step pass null, so no toast appears.
	 */
	private void setShuffleMode(PlayOrder mode, String displayMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);
			
			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist playingList = null;
		
		if (audioService != null) {
			playingList = audioService.getPlaylist();
		}
		
		if (playingList != null) {
			playingList.setPlayOrder(mode);
			
			if (mode == PlayOrder.SHUFFLE) {
				// The service's list is not reshuffled when it is the very same object as
				// the activity's list. That keeps both lists in one order.
				boolean isSame = playlist != null ? playingList == playlist : false;
				
				if (!isSame) {
					playingList.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);

		// Save the selection in preferences
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);

		// Stored under PLAYLIST_MODE_KEY in the named store that currentPlaylistMode reads; commit
		// writes before returning.
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		
		// Show the message to the user
		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatImage != null) {
			switch (mode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
				
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
	
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
	
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets repeat on the service itself and on the activity's list, unlike setShuffleMode which
	 * works on the service's list; then updates the icon, stores the mode name and toasts a
	 * non-empty message.
	 */
	private void setRepeatMode(RepeatMode mode, String displayMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIndicator(mode);

		// Save the selection in preferences
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		
		// Show the message to the user
		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	
	/**
	 * The Pause button shows only when playing is true and the service holds this screen's list;
	 * in every other case Play shows. Example: playing true while the service plays another list
	 * shows Play.
	 */
	final void updatePlayPauseButtons(boolean playing) {
		boolean playingPlaylist = false;
		
		if (playing && isPlayingPlaylist()) {
			playingPlaylist = true;
		}
		else {
			playingPlaylist = false;
		}

		// Each button is looked up once and then cached in its field.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Player buttons send actions to the service's own class. Previous and next move the service
	 * only when it holds this list; otherwise they move the local current index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			// Play hands this list to the service first, then starts at the list's current index,
			// or 0 without a list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(0);
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", track);
					serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					Analytics.trackEvent(AUDIO_CATEGORY, AUDIO_ACTION_PLAY, PAGE_AUDIO41200);
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// Toggle: SEQUENTIAL becomes SHUFFLE, any other order becomes SEQUENTIAL.
				if (currentPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				RepeatMode mode = currentRepeatMode();
				
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
	
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The item id is the list position set in onCreateContextMenu and the group id names the
	 * action; INVALID_POSITION items and unknown groups go to the superclass. Every handled group
	 * returns true, even when a guard stopped the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		
	    int itemId = item.getItemId();
	    
	    if (itemId != AdapterView.INVALID_POSITION) {
	        // Example: position 2 with playlistOffset 0 gives playlist index 2.
	        itemId = playlistOffset + itemId;
	        int groupId = item.getGroupId();
	        
	        switch (groupId) {
	        // Stores the item and opens the progress dialog; its onPrepareDialog starts the fetch.
	        case MENU_ITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						pendingTrackItem = audioItem;
						this.showDialog(DIALOG_ACTION_DOWNLOADING_TRACK_INFO);
					}
				}
	        	result = true;
	        	break;
	        
	        case MENU_ITEM_RINGTONE:
	        	if (ringtoneEnabled) {
	        		promptSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
	        	}
	        	result = true;
	        	break;
	        	
	        case MENU_ITEM_NOTIFICATION:
	        	if (notificationEnabled) {
	        		promptSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
	        	}
	        	result = true;
	        	break;
	        	
	        case MENU_ITEM_ALARM:
	        	if (alarmEnabled) {
	        		promptSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
	        	}
	        	result = true;
	        	break;
	        	
	        case MENU_ITEM_SHARE:
	        	if (shareEnabled) {
	        		// Shares this row's listening_to text as plain text, with the app title used
	        		// if the text is empty.
	        		Intent shareIntent = null;

	        		if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(itemId);
	        			
	        			if (audioItem != null) {
		        			String text = buildNowPlayingText(audioItem);
		        			
		        			if (text.length() == 0) {
		        				text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		        			}

		        			shareIntent = new Intent(Intent.ACTION_SEND);
		        			shareIntent.setType("text/plain");
		        			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
	        			}
	        			else {
	        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        			}
	        		}
	        		else {
	        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        		}

	        		if (shareIntent != null) {
	        			startActivity(shareIntent);
	        		}
	        	}
	        	result = true;
	        	break;
	        	
	        // Downloadable items that are not live streams are cached. With the cache service
	        // bound it is called directly, otherwise a DOWNLOAD intent is started; the last
	        // download argument, true here and false for cache-only, matches that intent's
	        // AUTOPLAY extra.
	        case MENU_ITEM_CACHE_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (audioItem.getType().isLiveStream()) {
								// Can't download live streams
							}
							else {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getUri(), false, true);
								}
								else {
									Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
									startService(intent);
								}
								Analytics.trackEvent(AUDIO_CATEGORY, AUDIO_ACTION_PLAY, PAGE_AUDIO41200);
							}
						}
					}
				}
	        	result = true;
	        	break;

	        case MENU_ITEM_CACHE_ONLY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						if (audioItem.isDownloadable()) {
							if (audioItem.getType().isLiveStream()) {
								// Can't download live streams
							}
							else {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getUri(), false, false);
								}
								else {
									Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", audioItem.getUri());
									intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
	        	result = true;
	        	break;
	        	
	        // Needs a bound cache service; cancelling has no intent fallback.
	        case MENU_ITEM_UNCACHE:
	        	if (playlist != null && audioCacheService != null) {
	        		AudioItem audioItem = playlist.getItem(itemId);
	        		
	        		if (audioItem != null) {
	        			audioCacheService.cancelDownload(audioItem.getUri());
	        		}
	        	}
	        	result = true;
	        	break;
	        	
			case MENU_ITEM_PLAY:
				playTrackAt(itemId);
				Analytics.trackEvent(AUDIO_CATEGORY, AUDIO_ACTION_PLAY, PAGE_AUDIO41200);
				result = true;
				break;

			case MENU_ITEM_PLAY_STREAM:
				playTrackAt(itemId);
				Analytics.trackEvent(AUDIO_CATEGORY, AUDIO_ACTION_PLAY, PAGE_AUDIO41200);
				result = true;
				break;

			// Pause and stop act on the service only when it holds this list and the row is the
			// current track; autoplay is turned off first.
			case MENU_ITEM_PAUSE_PLAYBACK:
				if (audioService != null && playlist != null) {
					Playlist audioList = audioService.getPlaylist();
					boolean playingList = playlist.matches(audioList) && playlist.isCurrentIndex(itemId);

					if (playingList) {
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				result = true;
				break;

			case MENU_ITEM_STOP_PLAYBACK:
				if (audioService != null && playlist != null) {
					Playlist audioList = audioService.getPlaylist();
					boolean playingList = playlist.matches(audioList) && playlist.isCurrentIndex(itemId);

					if (playingList) {
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				result = true;
				break;

			// The service is rewound when the row is playing, and the cache's stored progress for
			// the row's URI is set to 0 whenever the cache service is bound. Rows are redrawn only
			// when one of those happened.
			case MENU_ITEM_RESET_PLAYBACK:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					Playlist audioList = audioService.getPlaylist();
					boolean playingList = playlist.matches(audioList) && playlist.isCurrentIndex(itemId);
					
					if (playingList) {
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						
						refresh = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						
						refresh = true;
					}

					if (refresh) {
						BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				result = true;
				break;

			// Deletes the cached copy through the bound service or, without one, a DELETE intent.
			case MENU_ITEM_DELETE_CACHED:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);

					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.getUri());
						}
						else {
							Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				result = true;
				break;

	        default:
	        	result = super.onContextItemSelected(item);
	        	break;
	        }
	    }
	    else {
	        result = super.onContextItemSelected(item);
	    }
	    
	    return result;
	}
	
	/**
	 * For DIALOG_TRACK_INFO fills the dialog from the stored fields, for the downloading dialog
	 * starts the fetch, and for DIALOG_ABOUT refreshes the analytics notice. The framework calls
	 * this each time a managed dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
		        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
		        
		        if (titleView != null) {
		        	// Title falls back to the track_has_no_title text; artist, album, year,
		        	// shoutcast and description below each show their heading, line and text only
		        	// when non-empty.
		        	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        		titleView.setText(trackInfoTitle);
		        	}
		        	else {
		        		titleView.setText(getString(R.string.track_has_no_title));
		        	}
		        }
		        
		        View heading = trackInfoView.findViewById(R.id.artist_heading);
		        View line = trackInfoView.findViewById(R.id.artist_line);
		        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        
		        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (artistView != null) {
		        		artistView.setText(trackInfoArtist);
		        		artistView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (artistView != null) artistView.setVisibility(View.GONE);
		        }
		        
		        heading = trackInfoView.findViewById(R.id.album_heading);
		        line = trackInfoView.findViewById(R.id.album_line);
		        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
		        
		        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (albumView != null) {
		        		albumView.setText(trackInfoAlbum);
		        		albumView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (albumView != null) albumView.setVisibility(View.GONE);
		        }
		        
		        heading = trackInfoView.findViewById(R.id.year_heading);
		        line = trackInfoView.findViewById(R.id.year_line);
		        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
		        
		        if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (yearView != null) {
		        		yearView.setText(trackInfoYear);
		        		yearView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (yearView != null) yearView.setVisibility(View.GONE);
		        }
		        
		        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		        line = trackInfoView.findViewById(R.id.shoutcast_line);
		        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        
		        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (shoutcastView != null) {
		        		shoutcastView.setText(trackInfoShoutcast);
		        		shoutcastView.setVisibility(View.VISIBLE);
		        	}
		        }
		        else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
		        }
		        
		        heading = trackInfoView.findViewById(R.id.description_heading);
		        line = trackInfoView.findViewById(R.id.description_line);
		        TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
		        
		        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		        	if (heading != null) heading.setVisibility(View.VISIBLE);
		        	if (line != null) line.setVisibility(View.VISIBLE);
		        	if (descriptionView != null) {
		        		descriptionView.setText(trackInfoDescription);
		        		descriptionView.setVisibility(View.VISIBLE);
		                
		                ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

		                if (sv != null) {
		                	// post queues the scroll on the UI thread, to run after this prepare
		                	// pass.
		                	sv.post(new Audio41200ScrollRunnable(this, sv));
		                }
		        	}
		        }
		        else {
		        	if (heading != null) heading.setVisibility(View.GONE);
		        	if (line != null) line.setVisibility(View.GONE);
		        	if (descriptionView != null) descriptionView.setVisibility(View.GONE);
		        }
			}
		}
		else if (id == DIALOG_ACTION_DOWNLOADING_TRACK_INFO) {
			// Picks the task by item kind. A live stream uses TrackInfoFetchTask on the URI. An asset
			// uses AssetInfoTask on an opened descriptor. Anything else uses
			// ItemTrackInfoTask on the URI. trackInfoTask is kept so onDestroy can cancel it.
			AudioItem audioItem = pendingTrackItem;
			
			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					pendingTrackItem = audioItem;
					TrackInfoCallback5 listener = new TrackInfoCallback5(this, audioItem);
					TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { audioItem.getUri() });
				}
				else {
					pendingTrackItem = audioItem;
					Audio41200TrackInfoCallback listener = new Audio41200TrackInfoCallback(this, audioItem);
					
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						
						try {
							String file = audioItem.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
							// The asset path is folder/file when the playlist has a non-empty
							// folder. Example: folder "audio" and file "01.mp3" open
							// "audio/01.mp3".
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							// On an open failure the task and pending item are cleared and the
							// error runnable is posted instead of a fetch.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							
							if (mainHandler != null) {
								mainHandler.post(new Audio41200TrackInfoErrorTask(this, audioItem));
							}
						}
					}
					else {
						ItemTrackInfoTask task = new ItemTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			}
			else {
				// With no pending item nothing is fetched; a toast is posted and the case is
				// logged.
				if (mainHandler != null) {
					mainHandler.post(new Audio41200TrackInfoToast(this));
				}
				
				Analytics.logEvent(AUDIO_CATEGORY, "Show Track Info", "Error (AudioItem null)");
			}
		}
		else if (id == DIALOG_ABOUT) {
			AboutDialogs.refreshAnalyticsNotice(dialog);
		}
	}

	/** Track info: forgets the finished or cancelled fetch. */
	void closeTrackInfoTask() {
		trackInfoTask = null;
	}

	/** Track info: new fields are shown from the top of the dialog. */
	void createTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** Track info: the fetched item is no longer pending. */
	void resetTrackInfoState() {
		pendingTrackItem = null;
	}

	/** Read by the service connection after binding; the result is not used. */
	static boolean syncPlaybackUi() {
		return firstRun;
	}

	/** Autoplay setting handed to the service with this screen's playlist: a track plays only when asked for. */
	static boolean getSavedPosition() {
		return false;
	}

	/** The paused look, as when the service reports Paused: the Play button and a blinking time. */
	static void showPausedState(Audio41200 activity) {
		activity.updatePlayPauseButtons(false);
		activity.pauseTimeDisplay();
	}

	/** Deferred sync after binding: the stored play order. */
	static void restorePlayOrder(Audio41200 activity) {
		// Reshuffles both lists when the stored order is SHUFFLE, since setShuffleMode shuffles on
		// every SHUFFLE call.
		activity.setShuffleMode(activity.currentPlaylistMode(), null);
	}

	/** Deferred sync after binding: the stored repeat mode. */
	static void restoreRepeatMode(Audio41200 activity) {
		activity.setRepeatMode(activity.currentRepeatMode(), null);
	}

	/** Last step of every service connect: the indicators and the rows' cache state. */
	static void onServiceReady(Audio41200 activity) {
		activity.updateIndicators();
		activity.syncCacheState();
	}

	/** The cache service went away: its state is dropped and the rows are redrawn. */
	void onCacheServiceDisconnected() {
		audioCacheService = null;
		BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/** Once both services are bound, brings the cache entries in line with the playlist and the player. */
	final void syncCacheState() {
		// Both bindings must be held. The previous task is cancelled, the adapter gets the current
		// cache service, and a fresh task is started.
		if (serviceBound && serviceConnected) {
			if (backgroundJob != null) {
				backgroundJob.cancel(true);
			}
			backgroundJob = new Audio41200CacheUpdateTask();
			backgroundJob.activity = this;
			if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(audioCacheService);
			backgroundJob.execute();
		}
	}

	/**
	* Called when an activity you launched exits, giving you the requestCode
	* you started it with, the resultCode it returned, and any additional data
	* from it. The <var>resultCode</var> will be {@link #RESULT_CANCELED} if the
	* activity explicitly returned that, didn't return any result, or crashed during
	* its operation.
	* <p/>
	* <p>You will receive this call immediately before onResume() when your
	* activity is re-starting.
	* <p/>
	*
	* @param requestCode The integer request code originally supplied to
	*                    startActivityForResult(), allowing you to identify who this
	*                    result came from.
	* @param resultCode  The integer result code returned by the child activity
	*                    through its setResult().
	* @param data        An Intent, which can return result data to the caller
	*                    (various data can be attached to Intent "extras").
	* @see #startActivityForResult
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before the default back handling runs.
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Setup order: layout and control stub, click listeners, analytics and theme, context menu,
	 * background image, bundle restore, then the playlist source. If the manager is already
	 * loading or expanding, the list arrives by broadcast; if the tracks are expandable, the saved
	 * file is requested; otherwise the list is built from resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout declares, so the controls are found by their
			// own ids.
			stub.setInflatedId(ViewStub.NO_ID);
			View music = stub.inflate();
			if (music == null) {
				stub.setVisibility(View.GONE);
			}
			else {
				TextView lblTrackTitle = (TextView) music.findViewById(R.id.track_title);
				
				if (lblTrackTitle != null) {
					// A parse failure is ignored and the title keeps its layout colour.
					try {
						lblTrackTitle.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException e) {}
				}
			}
        }

        if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		Analytics.init(this);
		
		int firstTheme = themeId;
		
		// Resolved only when no theme is set yet; a value already set is kept.
		if (themeId == -1) {
			firstTheme = ActionBarHelper.getThemeIndex(this);
			themeId = firstTheme;
		}
		
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ActionBarHelper.setup(ab, false, themeHelper.shouldUseHomeAsUp(this, "list"));  
			ActionBarHelper.applyTheme(this, ab, themeId);  
		}

		ListView lv = getListView();
		registerForContextMenu(lv);

		backgroundImage = (ImageView) findViewById(R.id.background_image);

		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.audio41200_background_image);
		}

		boolean gettingTrackInfo = false;
		
		// Restores the track-info fields, the title text and the refresh flags saved by
		// onSaveInstanceState; a non-null GettingTrackInfo item means a fetch was under way.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			else {
				gettingTrackInfo = false;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Reapplying the title keeps it across recreation before any broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			
		}
		else {
			gettingTrackInfo = false;
		}
		
		// Don't sync the playlist and dont start playing the stream
		pendingSync = false;

		// When the manager is already busy no new request is sent; the receivers registered in
		// onStart pick up its reply.
		boolean localPlaylist = Audio41200_PlaylistManager.isLoadingOrExpanding(this);
		
		if (localPlaylist) {
			// Only a fresh launch computes the flags; after recreation they came from the bundle.
			if (savedInstanceState == null) {
				boolean areTracksOnDevice = Playlist.isExpandable(this, R.array.Audio41200_track_types, R.array.Audio41200_track_files);
				this.playlistExpandable = areTracksOnDevice;
				this.refreshPending = areTracksOnDevice;
			}
			
			// Shows the spinner, or remembers it for the menu, while an expansion runs.
			boolean playlistExists = Audio41200_PlaylistManager.isExpanding(this);
			
			if (playlistExists) {
				showRefreshProgress();
			}
		}
		else {
			// Tracks that can be expanded are read from the saved file instead of being built
			// here.
			boolean offline = Playlist.isExpandable(this, R.array.Audio41200_track_types, R.array.Audio41200_track_files);
			playlistExpandable = offline;
			
			if (offline) {
				// Use the local copy of the playlist
				this.refreshPending = true;
				// 86400000 ms is 24 hours; a fetch in progress or an open track-info dialog asks
				// for max age 0 instead.
				long timeout = gettingTrackInfo ? 0L : 86400000L;
				
				if (showingTrackInfo) {
					timeout = 0L;
				}
				
				loadPlaylistFromFile(timeout);
			}
			else {
				// Build the playlist from the bundled resource arrays

				playlist = new PlaylistExpander(this)
				.setPath("Audio41200/playlist_351892_214224_41200")
				.setResources(
						this,
						R.array.Audio41200_track_files,
						R.array.Audio41200_track_titles,
						R.array.Audio41200_track_descriptions,
						R.array.Audio41200_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(currentPlaylistMode())
				.setRepeatMode(currentRepeatMode())
				.setOwner(this.getClass().getName())
				.build();

				// A list built in place is shown immediately, with no broadcast round trip.
				refreshListAdapter(lv);
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);   
		LifecycleTracker.onCreate(this);
		ActivityMonitor.register(this);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}
	
	/**
	 * Items are added with the action as group id and the row position as item id;
	 * onContextItemSelected adds playlistOffset back. An invalid index leaves the menu without
	 * items or header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int itemId = info.position + playlistOffset;

		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem audioItem = playlist.getItem(itemId);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				// Track info is offered only when the row's item exists.
				menu.add(MENU_ITEM_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in promptSetRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(MENU_ITEM_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_ITEM_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_ITEM_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_ITEM_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Called once per id by the framework; later shows reuse the dialog and go through
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ABOUT:
        	dialog = AboutDialogs.createAboutDialog(this);
        	break;

		case DIALOG_TRACK_INFO:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new Audio41200DialogClickListener(this))
				.setOnCancelListener(new Audio41200DialogCancelListener(this))
				.create();
			break;

		case DIALOG_ACTION_DOWNLOADING_TRACK_INFO:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new Audio41200CancelDownloadListener(this));
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * The share provider's intent is built once here, so it describes the track as it was when the
	 * menu was created.
	 */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				Intent shareIntent = createShareIntent();
				shareProvider.setShareIntent(shareIntent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addMenuItems(inflater, menu);
		
		// The refresh item stays only when refreshPending; a spinner requested earlier is attached
		// now that the item exists, which also clears refreshInProgress.
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (refreshInProgress) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels an unfinished track-info fetch, drops the pending item and the service reference,
	 * and releases the background drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService service = audioService;
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Converts the row position to a playlist index and plays it; the superclass still receives
	 * the click.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int itemId = playlistOffset + position;
		
		if (itemId >= 0) {
			playTrackAt(itemId);
			Analytics.trackEvent(AUDIO_CATEGORY, AUDIO_ACTION_PLAY, PAGE_AUDIO41200);
		}
		
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean processed = false;
		
	    switch (item.getItemId()) {
	    case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
	        processed = true;
	        break;
	    case R.id.refresh:
	    	// Refresh saves the scroll and playback state before asking the manager to expand.
	    	savePlaybackState();
			expandPlaylist();
			Analytics.trackEvent(AUDIO_CATEGORY, AUDIO_ACTION_REFRESH, PAGE_AUDIO41200);
			Analytics.logEvent(AUDIO_CATEGORY, AUDIO_ACTION_REFRESH, null);
			processed = true;
	        break;
	        
	    case R.id.share:
	    	startActivity(createShareIntent());
	    	processed = true;
	        break;
	    	
	    case R.id.shuffle_mode_on:
	        setShuffleMode(PlayOrder.SHUFFLE, null);
	        break;
	        
	    case R.id.shuffle_mode_off:
	        setShuffleMode(PlayOrder.SEQUENTIAL, null);
	        break;
	        
	    case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				processed = true;
			}
	        break;
	        
	    case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				processed = true;
			}
	        break;
	        
	    case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
	        break;

	    // Only shows the no_current_track toast.
	    case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			processed = true;
	    	break;
	    	
	    default:
	        break;
	    }
	    
	    // Short-circuits: ActionBarHelper is asked only when no case set processed, and the
	    // superclass only when neither handled the item.
	    return processed || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// Scroll position and playback state are written on every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Stores the first visible row and the pixel top of its view, which refreshListAdapter
	 * restores, plus the playlist's playback state name and current index.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child view, so top is 0.
		int top = (v == null) ? 0 : v.getTop();
		
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putInt(LISTINDEX_KEY, index);
				editor.putInt(LISTTOP_KEY, top);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * True only when a service is bound, this screen has a list, and that list matches the
	 * service's list.
	 */
	final boolean isPlayingPlaylist() {
		boolean playingPlaylist = false;
		if (audioService != null && playlist != null) {
			Playlist audioList = audioService.getPlaylist();
			playingPlaylist = playlist.matches(audioList);
		}
		return playingPlaylist;
	}
    
	/**
	 * Checks the submenu items matching the stored shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			
			if (shuffleMenu != null) {
				int shuffleSelected = currentPlaylistMode() == PlayOrder.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
						
				MenuItem checkMenu = shuffleMenu.findItem(shuffleSelected);
				
				if (checkMenu != null) {
					checkMenu.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			
			if (repeatMenu != null) {
				RepeatMode mode = currentRepeatMode();
				int repeatSelected;
				
				switch (mode) {
				case OFF:
					repeatSelected = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					repeatSelected = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					repeatSelected = R.id.repeat_mode_all;
					break;
					
				default:
					repeatSelected = R.id.repeat_mode_off;
					break;
				}
						
				MenuItem checkMenu = repeatMenu.findItem(repeatSelected);
				
				if (checkMenu != null) {
					checkMenu.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only an expandable playlist is refreshed: EXPANDED status expands again, SAVED reloads the
	 * file with a 24-hour max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
			PlaylistStatus status = Audio41200_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable(LISTSTATE_KEY);
	}
	
	/**
	 * Applied here, once views exist, then cleared so a later resume does not jump back.
	 */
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
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every key onCreate reads back. The scroll offset is captured only while the
	 * track-info dialog shows; otherwise onCreate gets its default 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable(LISTSTATE_KEY, listState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
	        View v = trackInfoView.findViewById(R.id.scrollview);

	        if (v != null) {
	        	trackInfoScrollY = v.getScrollY();
	        	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Reads the player type, binds the player and cache services unless already bound or binding,
	 * registers the three receivers once, and refreshes the seek bar; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleTracker.onStart(this);
		ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set first so a repeated onStart skips the bind; the intent carries the
        // START action and player type 0.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null, this, AudioService.class);
        	intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
        	bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!serviceConnected) {
        	bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
	        IntentFilter playerFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
	        playerFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        playerFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
	        playerFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
	        playerFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
	        playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new Audio41200$AudioServiceReceiver(this);
	        
	        if (audioServiceReceiver != null) {
	        	registerReceiver(audioServiceReceiver, playerFilter);
	        }
        }
        
        if (ringtoneReceiver == null) {
	        IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
	        ringtoneFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
	        ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new Audio41200$SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
	        	registerReceiver(ringtoneReceiver, ringtoneFilter);
	        }
        }
        
        if (playlistReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new Audio41200$PlaylistManagerReceiver(this);
	        if (playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, filter);
	        }
        }
        
        // Before the connection delivers audioService this only disables the seek bar.
        refreshSeekBar();
        
		Analytics.activityStart(this, AUDIO_CATEGORY);
	}
	
	/**
	 * Looks the seek bar up on each call. It is enabled only when the service holds this list; a
	 * prepared service then sets the maximum to the duration, shows position and total time with
	 * -1 read as 0:00, and schedules the updater when playing. The listener and buttons are
	 * refreshed in every enabled case.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title comes from the service only when the view is not cached, as after
					// onStop or playTrackAt cleared it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						String text = TimeFormatter.format(position);
						setCurrentTimeText(text);
					}
					else {
						seekBar.setProgress(0);
						String text = "0:00";
						setCurrentTimeText(text);
					}
					int time = audioService.getDuration();
					if (time != -1) {
						String text = TimeFormatter.format(time);
						setTotalTimeText(text);
					}
					else {
						String text = "0:00";
						setTotalTimeText(text);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdateTask, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new Audio41200SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
    
	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio41200_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (backgroundJob != null) {
			backgroundJob.cancel(true);
			backgroundJob = null;
		}

		// Unbinds also when only a bind is pending, since bindService was already called.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceConnected) {
			unbindService(cacheServiceConnection);
			serviceConnected = false;
		}
		
		// Nulling each receiver lets the next onStart register a fresh one.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleTracker.onStop(this);
		Analytics.activityStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A null TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Share text comes from the prepared service's now-playing text plus any stream URI; else from
	 * the playlist's current item; else from the app title. A no_track text from the service is
	 * not shared.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = null;

		String text = "";
		
		if (audioService != null && audioService.isPrepared()) {
			String nowPlaying = audioService.getNowPlayingText();

			if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			
			AudioItem item = audioService.getCurrentItem();
			
			if (item != null && item.isStream()) {
				if (text.length() > 0) {
					text += " ";
				}
				
				text += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = buildNowPlayingText(playlist.getCurrentItem());
		}
		
		// Example: a prepared service with no_track text and a non-stream item leaves text empty,
		// so the app title is used.
		if (text.length() == 0) {
			text = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
		}

		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		return shareIntent;
	}
	
	/**
	 * Without the refresh item the request is remembered, and onCreateOptionsMenu attaches the
	 * spinner later.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the spinner and any remembered request.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Sets the current index, then asks the service to play that index with autoplay off. The item
	 * is read from the list adapter at itemId, and nothing is sent when it is null. When the
	 * service is not yet bound, the play intent is also used to bind.
	 */
	private void playTrackAt(int itemId) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemId);
		}

		AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(itemId);

		if (audioItem != null) {
			
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(0);
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", itemId);
				startService(serviceIntent);
				// Dropping the cached title view makes the next refreshSeekBar reload the title
				// from the service.
				trackTitleView = null;
				
				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					refreshSeekBar();
				}
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Label used in toasts for the three RingtoneManager types; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int type) {
		String label;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			label = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			label = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return label;
	}
	
	
	final void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	final void setTrackTitle(String text) {
		// Recorded before the view lookup, so the text is kept even when the view does not exist
		// yet.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Builds a playlist without tracks and publishes it through setCurrentPlaylist before the
	 * service starts. The intent carries the track resource ids, PLAYLIST_FILENAME and
	 * SAVE_AFTER_EXPANDING. The result arrives as PLAYLIST_EXPANDED.
	 */
	final void expandPlaylist() {
		Intent serviceIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41200_PlaylistManager.class);
		
		Playlist expandedList = new PlaylistExpander(this)
			.setPath("Audio41200/playlist_351892_214224_41200")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(currentPlaylistMode())
			.setRepeatMode(currentRepeatMode())
			.setOwner(this.getClass().getName())
			.build();
				
		if (expandedList != null) {
			Audio41200_PlaylistManager.setCurrentPlaylist(expandedList);
			
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41200_track_files);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41200_track_titles);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41200_track_descriptions);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41200_track_types);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			// The spinner shows, or is remembered, until PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status hides it.
			showRefreshProgress();
		}
		else {
			// Without a list, the adapter is refreshed with whatever playlist the activity already
			// has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(this.getListView());
		}
	}

	/**
	 * Reads the stored order, defaulting to SEQUENTIAL. Enum.valueOf throws for a stored name that
	 * is not a PlayOrder constant, so the fallbacks below run only when no preferences object is
	 * returned.
	 */
	final PlayOrder currentPlaylistMode() {
		PlayOrder mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			String modeName = prefs.getString(PLAYLIST_MODE_KEY, PlayOrder.SEQUENTIAL.name());
			mode = PlayOrder.valueOf(modeName);
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			}
			else if (audioService != null) {
				mode = audioService.getPlayOrder();
			}
			else {
				mode = PlayOrder.SEQUENTIAL;
			}
		}
		
		return mode;
	}

	/**
	 * Same scheme as currentPlaylistMode, with OFF as the default.
	 */
	final RepeatMode currentRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		
		if (prefs != null) {
			String modeName = prefs.getString(REPEAT_MODE_KEY, RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Publishes the activity's list through setCurrentPlaylist before starting SAVE, so it is in
	 * place when the manager handles the intent.
	 */
	final void savePlaylist() {
		Intent serviceIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41200.PlaylistManager.action.SAVE", null, this, Audio41200_PlaylistManager.class);
		serviceIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio41200_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * cache's path for it.
	 */
	final boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Carries the service's current track and state over to the new playlist
	 * and hands it to the service. Leaves the service untouched when it is
	 * playing a different playlist.
	 */
	final void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist audioList = audioService.getPlaylist();

			if (audioList != null) {
				Playlist.checkState();

				// When the service already holds this activity's list object, the index is kept
				// and only the state is copied.
				if (audioList != playlist) {
					if (!audioList.matches(newList)) {
						return;
					}

					int trackIndex = audioList.getCurrentIndex();

					// The index is recomputed when the service's list has no current track or its
					// current item is not the one the service is playing: first by item, then by
					// URI; with no current item it becomes -1.
					if (trackIndex == -1 || !AudioItem.isSameItem(audioList.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							trackIndex = newList.indexOf(item);

							if (trackIndex == -1) {
								trackIndex = newList.indexOfUri(item.getUri());
							}
						}
						else {
							trackIndex = -1;
						}
					}

					// Make sure it is a playable track
					if (newList.isValidIndex(trackIndex)) {
						newList.setCurrentIndex(trackIndex);
					}
				}

				// The service's playback state is copied even when no index was found.
				newList.setPlaybackState(audioService.getPlaybackState());
			}

			// Also reached when the service had no list, which then receives the new one as player
			// type 0.
			audioService.setPlaylist(newList);
			audioService.setPlayerType(0);
		}
	}

	/**
	 * Stops the ticker and shows the current time; skipped until the time view has been looked up.
	 */
	final void resumeTimeDisplay() {
		if (seekTicker != null && currentTimeView != null) {
			seekTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the ticker; the service receiver calls this on Paused.
	 */
	final void pauseTimeDisplay() {
		if (seekTicker != null) {
			seekTicker.start();
		}
	}

	/**
	 * Used on Stopped: progress back to 0 and time to 0:00, finding the seek bar first if onStop
	 * cleared it.
	 */
	final void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Both icons follow the stored modes, not the list's own settings.
	 */
	final void updateIndicators() {
		updateShuffleIndicator(currentPlaylistMode());
		updateRepeatIndicator(currentRepeatMode());
	}
}
