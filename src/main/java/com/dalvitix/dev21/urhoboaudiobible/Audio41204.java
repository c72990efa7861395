/*
 * Drives a list screen for one fixed playlist of audio tracks and its playback controls, working
 * with a bound AudioService, a bound AudioCacheService and the Audio41204_PlaylistManager service.
 * On start it binds both services and registers three receivers. The playlist is either built
 * straight from resource arrays or loaded or expanded by the playlist manager, whose broadcasts
 * replace the playlist field and pass it to the audio service. Row taps, control buttons and the
 * context and options menus mostly become intents sent to the services, while service broadcasts
 * update the title, seek bar, play/pause buttons and rows. Shuffle and repeat choices are stored
 * in the shared AudioActivity preferences and read back as the source of truth, and the list
 * position goes to the activity's own preferences.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

/**
 * Audio playlist screen with playback controls.
 */
public class Audio41204 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Shared by every instance; returned as it is by refreshPlaybackState and currentListPosition.
	 */
	private static boolean enabled = true;
	
	private static HomeUpChecker homeUpChecker = new HomeUpChecker();
	
	/** Receiver that listens for broadcast messages from PlaylistManager service */
	private Audio41204$PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * The one cache sync task in flight; syncCacheState cancels it before starting a new one, and
	 * onStop cancels and clears it.
	 */
	private CacheRefreshTask204 pendingTask;
	
	/** Inflated track info dialog content */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog
	 * shows and restored in onCreate; updateTrackInfoFields resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Track info values shown by dialog 2 and carried through recreation by the saved bundle. An
	 * empty title shows a no-title string, while each other empty value hides its heading, line
	 * and text views.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** Item whose track info is being fetched */
	AudioItem gettingTrackInfo;
	/**
	 * Running fetch started in onPrepareDialog for dialog 3; cancelled in onDestroy and cleared by
	 * resetTrackInfo or when the asset cannot be opened.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Whether the playlist goes through the playlist manager (load, expand, save) rather than
	 * being built from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next updateListAdapter call with a service present may play track 0 and then
	 * clears it; onCreate resets it to false.
	 */
	boolean autoPlayPending;
	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * List view state from onRestoreInstanceState, applied and cleared by onResume or
	 * finishPlaylistSync, whichever runs first.
	 */
	private Parcelable listState;
	/**
	 * Action bar refresh item, or null when the menu has none or is not built yet; showRefreshing
	 * and hideRefreshing swap its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Request to show refresh progress once refreshItem exists; persisted as
	 * StartProgressWhenActionReady.
	 */
	private boolean refreshing;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; onCreate derives it from
	 * playlistExpandable or restores it from the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be shown; it gates filling dialog 2 and saving
	 * its scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * Added to adapter positions to get a playlist index in row clicks and both context menu
	 * handlers.
	 */
	private int positionOffset;
	
	/**
	 * Screen playlist; replaced by playlist manager broadcasts and compared with the service's
	 * playlist through matches().
	 */
	Playlist playlist;
	android.os.AsyncTask<?,?,?> pendingRequest;
	/**
	 * Looked up again on every updateSeekBar and nulled in onStop, so a stale view is not kept
	 * across stops.
	 */
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageView backgroundView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, kept even without a title view; the receivers compare it
	 * with the no-track string and it is saved as StatusText.
	 */
	String statusText;
	
	/** Represents an audioservice */
	AudioService audioService;
	/** Receiver that listens for broadcast messages from the audio service */
	private Audio41204$AudioServiceReceiver audioReceiver;
	/**
	 * Cleared in onStop after unbinding; syncCacheState runs only when this and bound are both
	 * true.
	 */
	boolean cacheBound;
	/** Represents an audiocacheservice */
	AudioCacheService cacheService;
	/** Receiver that listens for broadcast messages from SetRingtone service */
	private Audio41204$SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * -1 until onCreate resolves the theme index, which then feeds the action bar and the share
	 * fallback text.
	 */
	int theme = -1;
	
	/**
	 * Refreshed from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** Toast object */
	private Toast toast = null;
	/** Whether is bound to service */
	boolean bound = false;
	/**
	 * Set before each bindService so onStart does not bind twice while a connection is pending;
	 * onStop unbinds when either this or bound is set.
	 */
	private boolean binding = false;
	/** Whether to put a menu item of set ringtone */
	private boolean ringtoneAllowed = false;
	/** Whether to put a menu item of set notification tone */
	private boolean notificationAllowed = false;
	/** Whether to put a menu item of set alarm tone */
	private boolean alarmAllowed = false;
	/** Whether to put a menu item of share */
	private boolean shareAllowed = true;
	/**
	 * Whether the options menu keeps the share item with its ShareActionProvider.
	 */
	private boolean shareVisible = true;
	boolean restored = false;
	
	/**
	 * Created with the activity and used to post track info error callbacks out of
	 * onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Display rotation read once in onCreate; stays -1 if no display was returned.
	 */
	private int rotation = -1;
	
	/** Connection to audio service */
	private ServiceConnection playbackConnection = new PlaybackServiceConnection204(this);
	/** Connection to cache service */
	private ServiceConnection cacheConnection = new CacheServiceConnection204(this);
	
	/**
	 * Drives the blinking current time while paused; started by startTimeBlinking and stopped by
	 * stopTimeBlinking.
	 */
	ProgressHelper positionTicker = new ProgressHelper(new BlinkRunnable204(this));
	
	/** Posted to refresh playback progress */
	Runnable progressUpdater = new ProgressUpdater204(this);
	
	/** Compute item's formatted description */
	private String describeItem(AudioItem item) {
		// Builds "title (artist, album, year)" from the parts present, appends the URI for
		// streams, then wraps it in the listening_to string. Example: title Hymn, artist Choir, no
		// album or year, stream URI u gives "Hymn (Choir) u". An empty title uses the URI alone,
		// and a null item gives an empty description.
		String s;
		if(item != null) {
			boolean hasArtist, hasAlbum, hasYear;
			s = item.getTitle();
			if(s == null || s.length() == 0) {
				s = item.getUri();
				if(s == null || s.length() == 0)
					s = "";
				else
					s = item.getUri();
			} else {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				// Commas go only between parts that are present, so an album and year without an
				// artist give "(album, year)".
				if(hasArtist || hasAlbum || hasYear) {
					s += " (";
					if(hasArtist) {
						s += artist;
						if(hasAlbum)
							s += ", " + album;
						if(hasYear)
							s += ", " + year;
					} else if(hasAlbum) {
						s += album;
						if(hasYear)
							s += ", " + year;
					} else if(hasYear) {
						s += year;
					}
					s += ")";
				}
				if(item.isStream()) {
					if(s.length() > 0)
						s += " ";
					s += item.getUri();
				}
			}
		} else {
			s = "";
		}
		return getString(R.string.listening_to, s);
	}
	
	/** Checks that external storage is available and sets the selected audio as ringtone */
	private void setRingtone(int id, int type) {
		// Checks run in this order, and each failure shows a toast and stops: storage mounted,
		// playlist loaded, valid index, not a live stream, and telephony for the ringtone type
		// only. The work itself is done by SetRingtoneService, whose result broadcasts go to
		// SetRingtoneReceiver.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			final AudioItem item;
			if(playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(playlist.isValidIndex(id))
				item = playlist.getItem(id);
			else
				item = null;
			if(item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			
			if(item.getType().isLiveStream()) {
				String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				return;
			}
			
			// A ringtone can only be set on a device with telephony
			if(!isGsmPhone() && type==RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			
			// The item travels as a parcel extra, together with the playlist folder it lives in
			// and the requested tone type.
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		} else {
			String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}
	
	/** Load saved playlist */
	private void requestPlaylistLoad(long maxAge) {
		// Asks the playlist manager to read the stored playlist file, passing maxAge as its age
		// limit. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
		// makes the receiver expand instead.
		Intent i = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.action.LOAD", null,
				this, Audio41204_PlaylistManager.class);
		
		i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41204_playlist.json");
		i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		
		startService(i);
	}
	
	/** Refresh content on screen */
	void updateListAdapter(ListView lv) {
		// A null list view makes this a no-op. The adapter is created once and afterwards only
		// given the new playlist, so the list keeps one adapter across reloads.
		if(lv != null) {
			PlaylistAdapter adapter;
            if (getListAdapter() == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio41204);
                this.setListAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)getListAdapter();
                if(adapter != null)
                	adapter.setPlaylist(playlist);
            }
            
            // Load previously saved index and offset
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // Values come from savePlaybackPosition; for example listIndex 12 and listTop -30 put
            // row 12 at the top with 30 px scrolled off.
            if(prefs != null) {
            	int listIndex = prefs.getInt("listIndex", 0);
            	int listTop = prefs.getInt("listTop", 0);
            	getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // Track 0 is auto-played only if the service is stopped, or is paused on a
            // different playlist. The flag is cleared either way, so it fires at most once.
            if(autoPlayPending && playlist != null && audioService != null) {
            	boolean isSamePlaylist = playlist.matches(audioService.getPlaylist()); 
            	if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            		playTrack(0);
            	autoPlayPending = false;
            }
		}
	}
	
	/** Update shuffle indicator image */
	private void updateShuffleIndicator(PlayOrder order) {
		// Unknown orders show the off icon, the same as SEQUENTIAL.
		ImageView iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if(iv != null) {
			switch(order) {
			case SEQUENTIAL:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	
	/** Set shuffle mode */
	private void setPlayOrder(PlayOrder order, String message) {
		// SHUFFLE reshuffles the screen playlist. The service's list is shuffled separately only
		// when it is a different object, so one list is not shuffled twice.
		if(playlist != null) {
			playlist.setPlayOrder(order);
			if(order == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist ps;
		if(audioService != null)
			ps = audioService.getPlaylist();
		else
			ps = null;
		if(ps != null) {
			ps.setPlayOrder(order);
			if(order == PlayOrder.SHUFFLE && (playlist == null || ps != playlist))
				ps.shuffle();
		}
		
		updateShuffleIndicator(order);
		
		//Save into preferences
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		// The PLAYLIST_MODE entry is what getPlayOrder returns from now on, so it drives the
		// indicator, the menus and later playlists.
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
			showMessage(message);
	}
	
	/** Update repeat indicator image */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if(iv != null) {
			switch(mode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/** Set playlist repeat mode */
	private void setRepeatMode(RepeatMode mode, String message) {
		// Sets the mode on both the service and the screen playlist, which may be different
		// objects, then stores it under REPEAT_MODE for getRepeatMode.
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.setRepeatMode(mode);
		
		updateRepeatIndicator(mode);
		
		// Save into shared preferences
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
			showMessage(message);

	}
	
	/** Show message */
	private void showMessage(String message) {		
		if(message == null || message.length() == 0)
			return;
		
		// One toast is created lazily and reused, so each message replaces the text of that same
		// toast.
		if(toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if(toast != null) {
			toast.setText(message);
			toast.show();
		}
	}	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
	 * service is on this screen's playlist, so playback of another list still shows play. Buttons
	 * are looked up lazily and skipped if absent.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingFromPlaylist());
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
	
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}
	
	/** Whether the given file exists in the audio cache */
	boolean isFileCached(String fileName) {
		// False when the cache service is unbound or the name is null or empty; otherwise checks
		// that the path the cache service gives exists on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}
	
	/** Play one track */
	private void playTrack(int position) {
		// Change current index of playlist that is to be played 
		if(playlist != null)
			playlist.setCurrentIndex(position);
		
		// The item is read through the list adapter, so position serves both as adapter position
		// and as the playlist index set above. A null item stops here after the index has already
		// changed.
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if(item == null)
			return;

		// With no service yet, the track is only selected, not played.
		if(audioService != null) {
			// Play by telling service to listen 
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(0);
			audioService.setAutoPlay(false);
			
			// The service is started, not just called, with the track index as an extra.
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar reload the now-playing
			// title.
			titleView = null;
			// When not bound, the same intent also binds the service; otherwise the seek bar is
			// refreshed at once.
			if(!bound) {
				// Bind to audioservice if is not bounded
				binding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}
	
	/** Hands a newly loaded playlist to the audio service, keeping its current track */
	void applyPlaylist(Playlist newPlaylist) {
		// Keeps the service on the same track when a reloaded copy of its playlist arrives. If the
		// service already holds the screen playlist object, only the playback state is copied. For
		// a different but matching list, the old index is kept when it still points at the
		// service's current item; otherwise that item is searched in the new list by identity,
		// then by URI. Example: old index -1 and the current item's URI at position 5 give current
		// index 5. A service list that does not match returns without any change.
		if(audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null) {
				Playlist.checkState();
				// Do nothing if same playlist
				if(currentPlaylist != playlist) {
					// Do nothing if playlist to use is not the same as current playlist.
					if(!currentPlaylist.matches(newPlaylist))
						return;
					
					// Get track index
					int index = currentPlaylist.getCurrentIndex();
					final AudioItem currentItem;
					// Get current index and compare
					if(index == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
								index = newPlaylist.indexOfUri(currentItem.getUri());
						} else
							index = -1;
					}
					if(newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			// Also reached when the service has no playlist, which then simply receives the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(0);
		}
	}

	/** Show total time */
	private void setTotalTime(String s) {
		if(totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(s);
	}
	
	/** Generate a display name for the use case */
	private String getRingtoneTypeName(int type) {
		String s;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException, including from the error paths of setRingtone.
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}
	
	/** Change current time label */
	void setCurrentTime(String s) {
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(s);
	}
	
	/** Show track title */
	final void setTrackTitle(String s) {
		// Stored first, so the text is kept and saved even when the title view is not found.
		statusText = s;
		if(titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(s);
	}
	
	/** Ask the playlist manager service to expand the playlist */
	final void expandPlaylist() {
		// The new playlist is published through setCurrentPlaylist before the EXPAND intent
		// starts, since the intent carries only resource ids, a file name and a flag. The
		// PLAYLIST_EXPANDED handler later reads it back from the manager.
		Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio41204_PlaylistManager.class);
		// Built with the stored modes so the expanded list starts with the same shuffle and repeat
		// settings.
		Playlist newPlaylist = new PlaylistExpander(this).setPath("Audio41204/playlist_351892_214224_41204")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlayOrder())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if(newPlaylist != null) {
			Audio41204_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio41204_track_files);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio41204_track_titles);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio41204_track_descriptions);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio41204_track_types);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
					"Audio41204_playlist.json");
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshing();
		} else {
			// A failed build shows a toast and redraws the list with the playlist already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/** Repeat mode from preferences, else from the playlist or service */
	final RepeatMode getRepeatMode() {
		// Enum.valueOf never returns null and the default is OFF, so the fallback to playlist,
		// service or OFF runs only when no preferences object is returned. An unknown stored name
		// throws IllegalArgumentException.
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if(mode == null) {
			if(playlist != null)
				mode = playlist.getRepeatMode();
			else if(audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		return mode;
	}
	
	/** Play order from preferences, else from the playlist or service */
	final PlayOrder getPlayOrder() {
		// Same pattern as getRepeatMode, using PLAYLIST_MODE with a SEQUENTIAL default.
		PlayOrder order = null;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if(prefs != null)
			order = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		if(order == null) {
			if(playlist != null)
				order = playlist.getPlayOrder();
			else if(audioService != null)
				order = audioService.getPlayOrder();
			else
				order = PlayOrder.SEQUENTIAL;
		}
		return order;
	}
	
	/** Save list scroll position and playlist state */
	private void savePlaybackPosition() {
		// Records the first visible row and its top offset, which is 0 or negative when that row
		// is partly scrolled off; updateListAdapter reads both back. These go to the activity's
		// own preferences, not the shared AudioActivity file.
		int listIndex = getListView().getFirstVisiblePosition();
		View first = getListView().getChildAt(0);
		int listTop = first == null ? 0 : first.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				// Playback state and current track are written only when a playlist exists.
				if(playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/** Whether the audio service is playing this screen's playlist */
	final boolean isPlayingFromPlaylist() {
		// Uses matches(), so a reloaded copy of the same playlist still counts; false when either
		// side is missing.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}
	
	void stopTimeBlinking() {
		// Does nothing until the time view has been found; after the ticker stops, the time is set
		// visible whatever visibility it had.
		if(positionTicker != null && currentTimeView != null) {
			positionTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/** Whether the device has telephony */
	private boolean isGsmPhone() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present, and any phone type other than
		// NONE passes.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/** Build the intent used to share what is being listened to */
	private Intent createShareIntent() {
		String s = "";
		// The text comes from the first source available: the service's now-playing text when
		// prepared (skipping the no-track placeholder) with a stream URI appended, then the screen
		// playlist's current item, then "listening to" the action bar title.
		if(audioService != null && audioService.isPrepared()) {
			String title = audioService.getNowPlayingText();
			if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				s = getString(R.string.listening_to, title);
			AudioItem item = audioService.getCurrentItem();
			if(item != null && item.isStream()) {
				if(s.length() > 0)
					s += " ";
				s += item.getUri();
			}
		} else if(playlist != null && playlist.getCurrentIndex() != -1) {
			s = describeItem(playlist.getCurrentItem());
		}
		String text = s.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getTitle(this, theme)) : s;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
	
	/** Show the refresh progress, or remember to once the action item exists */
	private void showRefreshing() {
		// Before the options menu exists, the request is parked in refreshing; onCreateOptionsMenu
		// calls back here once refreshItem is set.
		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshing = false;
		} else {
			refreshing = true;
		}
	}
	
	/**
	 * Unlike updateSeekBar, this keeps an existing seek bar reference and looks the bar up only
	 * when none is held.
	 */
	void resetSeekBar() {
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	final void hideRefreshing() {
		// Also clears any parked request, so a later menu build shows no progress.
		if(refreshItem != null)
			refreshItem.setActionView(null);
		refreshing = false;
	}
	
	final void updateSeekBar() {
		// The bar is looked up again on each call, since onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The bar is enabled only while the service plays this screen's playlist; otherwise it
			// is disabled and left as it is.
			if(audioService != null && isPlayingFromPlaylist()) {
				int progress;
				seekBar.setEnabled(true);
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means the title has not been set since the view was
					// dropped, so the now-playing text is fetched.
					if(titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					String s;
					
					// A position or duration of -1 is shown as 0:00 rather than formatted.
					progress = audioService.getPosition();
					if(progress != -1) {
						seekBar.setProgress(progress);
						s = TimeFormatter.format(progress);
						setCurrentTime(s);
					} else {
						seekBar.setProgress(0);
						s = "0:00";
						setCurrentTime(s);
					}
					progress = audioService.getDuration();
					if(progress != -1) {
						s = TimeFormatter.format(progress);
						setTotalTime(s);
					} else {
						setTotalTime("0:00");
					}
					
					// The progress updater is scheduled one second ahead only while playing.
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					seekBar.setProgress(0);	
					
				}
				// A fresh SeekListener204 replaces the previous listener on each call.
				seekBar.setOnSeekBarChangeListener(new SeekListener204(this));
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/** Ask the playlist manager service to save the playlist */
	final void requestSave() {
		// The playlist itself goes through setCurrentPlaylist; the intent names only the file.
		Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.action.SAVE", null,
				this, Audio41204_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41204_playlist.json");
		Audio41204_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	void startTimeBlinking() {
		if(positionTicker != null)
			positionTicker.start();
	}
	
	void updateModeIndicators() {
		updateShuffleIndicator(getPlayOrder());
		updateRepeatIndicator(getRepeatMode());
	}
	
	
	// Events
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	
	/** Handler for all button views */
	@Override
	public void onClick(View v) {
		if(v == null)
			return;
		final int id = v.getId();
		if(id == R.id.play) {
			// Play gives the screen playlist to the service first, then asks it to start at the
			// playlist's current index, or 0 without a playlist.
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(0);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX",
						playlist!=null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				Analytics.trackEvent("Audio", "Play", "Audio41204");
				
			}
		} else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);

			}
		} else if(id == R.id.stop) {
			if(audioService!=null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if(id == R.id.prev) {
			// Prev and next go to the service only when it plays this playlist; otherwise they
			// move the screen playlist's current index and redraw the rows without playing
			// anything.
			if(isPlayingFromPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.previous();
				
				ListAdapter a = getListAdapter();
				BaseAdapter b = (BaseAdapter)a;
				if(b != null)
					b.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.next) {
			if(isPlayingFromPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}else if(playlist != null) {
				playlist.advance(AdvanceReason.MANUAL);
				
				ListAdapter a = getListAdapter();
				BaseAdapter b = (BaseAdapter)a;
				if(b != null)
					b.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if(id == R.id.indicator_shuffle_box) {
			// Shuffle toggles between the two orders, and repeat below cycles OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF, each change with a toast.
			PlayOrder order = getPlayOrder();
			if(order == PlayOrder.SEQUENTIAL)
				setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if(id == R.id.indicator_repeat_box) {
			RepeatMode mode = getRepeatMode();
			switch(mode) {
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
	

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		
		// Menu item ids are adapter positions, as onCreateContextMenu adds them, and
		// positionOffset turns them into playlist indexes; the group id picks the action. Unknown
		// groups and id -1 go to the superclass.
		boolean handled;
		final int id = item.getItemId();
		if(id != -1) {
			final int position = positionOffset + id;
			/* Check group ID to determine which menu item is clicked */
			switch (item.getGroupId()) {
			// Groups 1 to 3 set a ringtone, notification or alarm sound, each only if that kind is
			// allowed.
			case 1:
				if(ringtoneAllowed)
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if(notificationAllowed)
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if(alarmAllowed)
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			// Share falls back to the same listening-to-title text as createShareIntent when the
			// description is empty.
			case 4:
				if(shareAllowed) {
					final Intent sendIntent;
					if(playlist != null) {
						final AudioItem item2 = playlist.getItem(position);
						if(item2 != null) {
							final String s = describeItem(item2);
							final String text2;
							if(s.length() == 0)
								text2 = getString(R.string.listening_to, ActionBarHelper.getTitle(this, theme));
							else
								text2 = s;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text2);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							sendIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						sendIntent = null;
					}
					if(sendIntent != null)
						startActivity(sendIntent);
				}
				break;
			// Track info: the item is remembered and progress dialog 3 is shown; its
			// onPrepareDialog starts the fetch.
			case 6:
				if(playlist != null) {
					AudioItem itemObj = playlist.getItem(position);
					if(itemObj != null) {
						boolean liveStream = itemObj.getType().isLiveStream();
						// Store temporarily
						gettingTrackInfo = itemObj;
						showDialog(3);
					}
				}
				break;
			// Get and play, only for downloadable items that are not live streams. A bound cache
			// service is called directly; otherwise the cache service is started with the URI and
			// AUTOPLAY true.
			case 11:
				if(playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if(item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
						if(cacheService != null)
							cacheService.download(item2.getUri(), false, true);
						else {
							// Launch cacheservice if 'Get and play' is clicked when cacheservice is not running
							Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", item2.getUri());
							intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
							startService(intent);	
						}
						Analytics.trackEvent("Audio", "Play", "Audio41204");
					}
				}
				break;
			// Same as above without autoplay.
			case 12:
				if(playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if(item2 != null && item2.isDownloadable() && !item2.getType().isLiveStream()) {
						if(cacheService!=null)
							cacheService.download(item2.getUri(), false, false);
						else {
							// Launch cacheservice if 'Download' is clicked while cacheservice is not running
							Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", item2.getUri());
							intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
					
				}
				break;
			// Cancel needs the bound cache service; without it nothing happens.
			case 13:
				if(playlist != null) {
					if(cacheService != null) {
						final AudioItem item2 = playlist.getItem(position);
						if(item2 != null)
							cacheService.cancelDownload(item2.getUri());
					}
				}
				break;
			case 14:
				playTrack(position);

				Analytics.trackEvent("Audio", "Play", "Audio41204");
				break;
			case 15:
				playTrack(position);

				Analytics.trackEvent("Audio", "Play", "Audio41204");
				break;
			// Pause and stop act only on the row that is the current track of this screen's
			// playlist in the service.
			case 16:
				if(audioService != null) {
					Playlist pl = playlist;
					if(pl!=null
							&& pl.matches(audioService.getPlaylist())
							&& pl.isCurrentIndex(position)) {
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);						
					}
				}
				break;
			case 17:
				if(audioService != null) {
					Playlist pl = playlist;
					if(pl != null
						&& pl.matches(audioService.getPlaylist())
						&& pl.isCurrentIndex(position)) {
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Restart from the beginning: the current row of the playing list is seeked to 0 in
			// the service, and with a bound cache service the row's stored progress is reset too.
			// Rows are redrawn only when something changed.
			case 18:
				if(audioService != null && playlist != null) {
					boolean changed;
					if(playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.setPlayerType(0);
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if(cacheService!=null)
							cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else if(cacheService!=null) {
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if(changed) {
						ListAdapter a = getListAdapter();
						BaseAdapter b = (BaseAdapter)a;
						if(b!=null)
							b.notifyDataSetChanged();
					}
				}
				break;
			// Delete goes to the bound cache service directly, otherwise through a DELETE intent;
			// the inner break leaves the switch.
			case 19:
				if(playlist != null) {
					final AudioItem item2 = playlist.getItem(position);
					if(item2 != null) {
						if(cacheService != null) {
							cacheService.deleteItem(item2.getUri());
							break;
						}
						Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", item2.getUri());
						startService(intent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	
	/** UI Initialization, called when activity is being created */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// Music controls are inflated from a stub; if inflation yields no view, the stub is
		// hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if(view == null)
				stub.setVisibility(View.GONE);
			else {
				TextView tv = (TextView)view.findViewById(R.id.track_title);
				if(tv != null) {
					try {
						int color = ColorParser.parse("#bebebe");
						tv.setTextColor(color);

					} catch(IllegalArgumentException e) {
					}
				}
			}
		}
		
		// Play, pause, prev, next and both mode boxes route clicks to onClick; missing views are
		// skipped.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if(button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if(button != null)
			button.setOnClickListener(this);
		View iv = findViewById(R.id.indicator_shuffle_box);
		if(iv != null)
			iv.setOnClickListener(this);
		iv = findViewById(R.id.indicator_repeat_box);
		if(iv != null)
			iv.setOnClickListener(this);

		Analytics.init(this);
		if(theme == -1)
			theme = ActionBarHelper.getThemeIndex(this);
		ActionBar bar = getSupportActionBar();
		if(bar != null) {
			ActionBarHelper.setup(bar, false, homeUpChecker.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, bar, theme);
		}

		
		final ListView lv = getListView();
		registerForContextMenu(lv);
		
		backgroundView = (ImageView)findViewById(R.id.background_image);
		if(backgroundView != null) {
			ImageLoader.load(backgroundView, getResources(), R.drawable.audio41204_background_image);
		}
		
		// Set when track info was showing or being fetched before recreation; the stored playlist
		// is then loaded with max age 0 instead of 86400000 ms (24 hours).
		boolean couldBeGettingTrackInfo = false;
		
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackInfo!=null)
				couldBeGettingTrackInfo = true;
			else
				couldBeGettingTrackInfo = showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		autoPlayPending = false;
		// With the playlist manager idle, an expandable playlist is loaded through it and arrives
		// later by broadcast, while a plain one is built here from the resource arrays and shown
		// at once. With the manager busy, its pending broadcast delivers the playlist, so only the
		// flags are set and progress is shown while expanding.
		if(!Audio41204_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41204_track_types, R.array.Audio41204_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad((!showingTrackInfo && !couldBeGettingTrackInfo) ? 86400000L : 0L);
			} else {
				playlist = new PlaylistExpander(this).setPath("Audio41204/playlist_351892_214224_41204")
						.setResources(this, R.array.Audio41204_track_files, R.array.Audio41204_track_titles,
								R.array.Audio41204_track_descriptions, R.array.Audio41204_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlayOrder())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updateListAdapter(lv);
			}
		} else {
			// Saved flags take precedence after recreation; only a fresh start computes them here.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio41204_track_types, R.array.Audio41204_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio41204_PlaylistManager.isExpanding(this))
				showRefreshing();
		}
		
		// Volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this);
		ActivityMonitor.register(this);

		// Remember the current display rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if(d != null)
			rotation = d.getRotation();

	}
	
	/** Create context menu items */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Items carry the raw adapter position as id, while the header and checks use the playlist
		// index; onContextItemSelected adds positionOffset again. Rows outside the playlist get no
		// menu items.
		AdapterView.AdapterContextMenuInfo i = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Get track position
		int position = i.position + positionOffset;
		if(playlist!=null && playlist.isValidIndex(position)) {
			// Get audio
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, i.position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also requires telephony, the same check setRingtone makes.
			if(ringtoneAllowed && isGsmPhone())
				menu.add(1, i.position, 0, R.string.audio_context_menu_ringtone);
			if(notificationAllowed)
				menu.add(2, i.position, 0, R.string.audio_context_menu_notification_sound);
			if(alarmAllowed)
				menu.add(3, i.position, 0, R.string.audio_context_menu_alarm_sound);
			if(shareAllowed)
				menu.add(4, i.position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/** Show dialog */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Dialog 0 is the about dialog, 2 shows track info in an inflated view kept in
		// trackInfoView for onPrepareDialog, and 3 is a progress dialog with a cancel listener
		// shown while info is fetched.
		switch(id) {
		case 0:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case 2:
		{
			// Inflate a layout
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
				.setOnCancelListener(new TrackInfoCancelListener204(this))
				.create();
			break;
		}
		case 3:
		{
			ProgressDialog d = new ProgressDialog(this);
			dialog = d;
			d.setMessage(getString(R.string.getting_track_info));
			d.setIndeterminate(true);
			d.setOnCancelListener(new ProgressCancelListener204(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share intent is computed once per menu build, so it reflects what was playing at
		// that moment.
		if(shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addMenuItems(inflater, menu);
		// The refresh item is kept only when needRefreshAction is set, and a request parked by
		// showRefreshing is applied now.
		if(needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshing)
				showRefreshing();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
		super.onDestroy();
		
		AudioService audioService = this.audioService;
		
		// A running track info fetch is cancelled, and the pending item and service references are
		// dropped.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		this.audioService = null;
		
		// The background drawable is released together with the view reference.
		if(backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}
	
	/** When a track is clicked, play it */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = position + positionOffset;
		// Negative indexes are ignored; any other index is played and tracked.
		if(index >= 0) {
			playTrack(index);
			Analytics.trackEvent("Audio", "Play", "Audio41204");
		}

		super.onListItemClick(l, v, position, id);
	}
	
	/** Handle the menu commands */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// canFinish doubles as the handled result. Items that leave it false fall through to
		// ActionBarHelper and then the superclass, including the shuffle items and the repeat
		// items without a playlist.
		boolean canFinish = false;
		switch(item.getItemId()) {
		case R.id.stop:
			if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			canFinish = true;
			break;
		case R.id.refresh:
			// Refresh saves the list position first so the rebuilt list can restore it.
			savePlaybackPosition();
			expandPlaylist();
			Analytics.trackEvent("Audio", "Refresh", "Audio41204");
			Analytics.logEvent("Audio", "Refresh", null);
			canFinish = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			canFinish = true;
			break;
		case R.id.shuffle_mode_on:
			setPlayOrder(PlayOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlayOrder(PlayOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				canFinish = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				canFinish = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				canFinish = true;
			}
			break;
			
		case R.id.goto_current_track:
			if(playlist != null) {
				AudioService audioService = this.audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			canFinish = true;
			break;
		}
		
		if(!canFinish) {
			canFinish = ActionBarHelper.handleMenuItem(this, item);
			if(!canFinish)
				canFinish = super.onOptionsItemSelected(item);
		}
		
		return canFinish;
	}
	
	@Override
	protected void onPause() {

        LifecycleTracker.onPause(this);
		super.onPause();

		// The list position is saved on every pause so updateListAdapter can restore it after a
		// reload.
		savePlaybackPosition();
		
		retainingInstance = false;
	}
	
	/** Refresh dialog right before it is shown the next time */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled only while showingTrackInfo is set; each optional field shows or
		// hides its heading, line and text together.
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(tv != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(headingView != null)
						headingView.setVisibility(View.VISIBLE);
					if(lineView != null)
						lineView.setVisibility(View.VISIBLE);
					if(tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						//Try scrolling to previous position
						ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Posted to run later on the UI thread, once the description text is in
						// place.
						if(sv != null)
							sv.post(new ScrollRunnable204(this, sv));
					}
				} else {
					if(headingView != null)
						headingView.setVisibility(View.GONE);
					if(lineView != null)
						lineView.setVisibility(View.GONE);
					if(tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			// Dialog 3 starts the fetch for gettingTrackInfo: live streams use TrackInfoFetchTask
			// on the URI, assets use AssetInfoTask on an asset descriptor, and other items use
			// ItemTrackInfoTask on the URI.
			final AudioItem item = gettingTrackInfo;
			if(item != null) {
				if(item.getType().isLiveStream()) {
					gettingTrackInfo = item;
					ShowOnlineTrackInfo204 listener = new ShowOnlineTrackInfo204(this, item);
					TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
					trackInfoTask = task;
					task.execute(item.getUri());
					
				} else {
					// Get track info
					gettingTrackInfo = item;
					TrackInfoListener listener = new TrackInfoListener(this, item);
					if(item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						AssetFileDescriptor afd;
						try {
							String path = item.getUri();
							if(playlist == null)
								throw new IOException("Playlist not loaded");
							// Asset paths are relative to the playlist folder; for example folder
							// a and URI b.mp3 open a/b.mp3.
							String folder = playlist.getFolder();
							if(folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							afd = getAssets().openFd(path);
							task.execute(afd);
						} catch(IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							
							if(handler != null)
								handler.post(new TrackInfoErrorRunnable204(this, item));
						}
					} else {
						ItemTrackInfoTask task = new ItemTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item, a null-item runnable is posted and the event is logged.
				if(handler != null)
					handler.post(new TrackInfoNullRunnable204(this));
				Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		} else if(id == 0) {
			AboutDialogs.refreshAnalyticsNotice(dialog);
		}
	}

	/** Track info: forgets the finished or cancelled fetch. */
	static void resetTrackInfo(Audio41204 audio) {
		audio.trackInfoTask = null;
	}

	/** Track info: new fields are shown from the top of the dialog. */
	static void updateTrackInfoFields(Audio41204 audio) {
		audio.trackInfoScrollY = 0;
	}

	/** Track info: the fetched item is no longer pending. */
	static void updateTrackInfoDialog(Audio41204 audio) {
		audio.gettingTrackInfo = null;
	}

	/** Called after the seek bar refresh; reads the screen's static flag. */
	static boolean refreshPlaybackState() {
		return enabled;
	}

	/** The value the playback connection hands to AudioService.setAutoPlay. */
	static boolean currentListPosition() {
		return enabled;
	}

	/** A service found paused on binding: the paused look, as the receiver gives it. */
	static void onPlaybackPaused(Audio41204 audio) {
		audio.updatePlayPauseButtons(false);
		audio.startTimeBlinking();
	}

	/** Replays the list sync deferred until the audio service was bound. */
	static void syncPlaylistState(Audio41204 audio) {
		audio.updateListAdapter(audio.getListView());
	}

	/** Restores the list position deferred until the audio service was bound. */
	static void finishPlaylistSync(Audio41204 audio) {
		if(audio.listState != null) {
			audio.getListView().onRestoreInstanceState(audio.listState);
			audio.listState = null;
		}
	}

	/** Last step of every audio service connect: the indicators and the rows' cache state. */
	static void onPlaybackServiceBound(Audio41204 audio) {
		audio.updateModeIndicators();
		audio.syncCacheState();
	}

	/** The cache service is gone: the rows no longer show its state. */
	static void clearCacheState(Audio41204 audio) {
		audio.cacheService = null;
		BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

	/** Runs the cache sync task once both services are bound. */
	void syncCacheState() {
		// Needs both services bound. Any earlier task is cancelled so the newer sync replaces it,
		// and the adapter receives the cache service before the task executes.
		if(bound && cacheBound) {
			if(pendingTask != null)
				pendingTask.cancel(true);
			pendingTask = new CacheRefreshTask204();
			pendingTask.audio = this;
			if(getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(cacheService);
			pendingTask.execute();
		}
	}
	
	/** Dynamically show repeatmode and shufflemode menu items depending on
	 *  current selected menu item */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored play order and repeat mode, so the menu
		// follows preferences rather than the playlist.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null) {
			SubMenu menu2 = item.getSubMenu();
			if(menu2 != null) {
				PlayOrder order = getPlayOrder();
				item = menu2.findItem(order==PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if(item != null)
					item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if(item != null) {
			SubMenu menu2 = item.getSubMenu();
			if(menu2 != null) {
				RepeatMode mode = getRepeatMode();
				int id;
				switch(mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				item = menu2.findItem(id);
				if(item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
		// SAVED reloads with the 86400000 ms limit; other statuses do nothing.
		if(playlistExpandable) {
            LifecycleTracker.onRestart();
			PlaylistStatus status = Audio41204_PlaylistManager.getStoredStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Kept until onResume or finishPlaylistSync applies it.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	/** Restore the list position saved earlier */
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
	
	/** Write out state */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save list scrolled position
        listState = getListView().onSaveInstanceState();
		
		outState.putParcelable("listState", listState);

		// Keys mirror the reads in onCreate; the dialog scroll is captured only while track info
		// is showing and its view exists.
		if(gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView!=null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if(sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		
		ActionBar actionBar = getSupportActionBar();
		ActionBarHelper.updateActionBar(actionBar, theme);
		
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound at most once at a time, since binding blocks a second bind
		// while one is pending; the cache service is bound whenever cacheBound is false.
		if(!bound) {
			if (!binding) {
				
				binding = true;
				Intent intent = new Intent(
						"com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
				
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			}
		}
		if(!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		

		
		// Receivers are registered only if not already held; onStop unregisters and nulls them, so
		// each start registers them again.
		if(audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);			
			audioReceiver = new Audio41204$AudioServiceReceiver(this);
			if(audioReceiver != null)
				registerReceiver(audioReceiver, intentFilter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio41204$SetRingtoneReceiver(this);
			if(ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		if(playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio41204$PlaylistManagerReceiver(this);
			if(playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		
		// Refreshes the bar with whatever service state is available at this point.
		updateSeekBar();
		
		Analytics.activityStart(this, "Audio");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if(playlistExpandable) {
			if(!Audio41204_PlaylistManager.isSavingOrExpanding(this))
				requestSave();
		}

		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		// Unbinding also covers a bind still in progress, and both flags are reset so the next
		// onStart binds again.
		if(bound || binding) {
			unbindService(playbackConnection);
			bound=false;
			binding=false;
		}
		if(cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Dropped views are looked up again later, and a null titleView also makes updateSeekBar
		// reload the title.
		titleView = null;
		seekBar = null;
		hideRefreshing();

		LifecycleTracker.onStop(this);

		Analytics.activityStop(this);
	}
	
	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}
}
