/*
 * Shows an audio playlist as a list screen with transport controls, a seek bar, shuffle and repeat
 * indicators, per-row context actions and a track-info dialog. The playlist is either built
 * directly from resource arrays or loaded and expanded by the Audio41205_PlaylistManager service,
 * whose broadcasts come back to PlaylistManagerReceiver and swap the new list in. onStart binds
 * AudioService and AudioCacheService and registers the receivers, and onStop undoes each of these.
 * AudioServiceReceiver drives the seek bar, title and play/pause buttons, but only while canSeek()
 * says this screen's list matches the service's list. Play order and repeat mode are kept in
 * shared preferences and read back by getPlayOrder and getRepeatMode.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Also serves as the click listener for the play, pause, previous and next buttons and the two
 * indicator boxes wired in onCreate.
 */
public class Audio41205 extends SherlockListActivity implements View.OnClickListener {
    /**
     * A context menu item's group id picks the branch in onContextItemSelected, while its item id
     * carries the list row position the menu was opened on.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int SHOW_TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CANCEL_CONTEXT_MENU_GROUP_ID = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
    private static final int RESUME_CONTEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int RESET_CONTEXT_MENU_GROUP_ID = 18;
    private static final int DELETE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * Ids passed to showDialog: onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it before every showing.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /** Service binding: the value the connections hand to AudioService.setAutoPlay. */
    static boolean TAG = true;
    
    /**
     * Static, so every instance of this screen shares one checker; onCreate asks it with the key
     * "list" whether the action bar shows the home-as-up arrow.
     */
    private static final HomeUpChecker homeUpChecker = new HomeUpChecker();
    
    /**
     * Each receiver field is null while unregistered: onStart registers only when the field is
     * null, and onStop unregisters and nulls it, so a receiver is never registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * At most one cache update task is kept: syncCacheState cancels the previous one before
	 * starting another, and onStop cancels it.
	 */
	private Audio41205CacheUpdateTask cacheRefreshTask;
	
	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read in
	 * onSaveInstanceState to capture the dialog's scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved as "TrackInfoScrollY" and restored in
	 * onCreate; buildTrackInfoText resets it to 0 for a fresh fetch.
	 */
	int trackInfoScrollY;
	/**
	 * The fetched track fields survive recreation through the Bundle keys written in
	 * onSaveInstanceState and read in onCreate; an empty or null field hides its row in the
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoStreamDetails;
	String trackInfoDescription;
	/**
	 * Non-null while a track-info fetch is pending; it is saved as "GettingTrackInfo", and
	 * onPrepareDialog starts the fetch from it, so it must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO).
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch task; onDestroy cancels it so no result arrives for a destroyed screen.
	 */
	TrackInfoTask trackInfoTask;
	boolean trackInfoShown;
	
	/**
	 * This screen's own list. It can be a different object from audioService.getPlaylist();
	 * matches() decides whether the two describe the same list, which is what canSeek tests.
	 */
	Playlist playlist;
	/**
	 * Chooses the source of the playlist in onCreate (manager service when true, direct build
	 * otherwise) and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	android.os.AsyncTask<?,?,?> expansionTask;
	/**
	 * One-shot request consumed by updateListView: when set and the service is stopped, or paused
	 * on another list, row 0 starts playing and the flag is cleared.
	 */
	boolean lockScreenMode;
	/**
	 * Added to adapter row positions to turn them into playlist indexes in the context menu and
	 * click handlers.
	 */
	private int listOffset;
	
	SeekBar seekBar;
	TextView blinkView;
	private TextView totalTimeView;
	private TextView trackTitleView;

    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
	
	String statusText;
	
	AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * -1 means not yet read; onCreate fills it from ActionBarHelper and it is then reused for
	 * theming and for the fallback share text.
	 */
	int themeIndex = -1;
    boolean cacheServiceBound;
    
    AudioCacheService cacheService;
	
	private SetRingtoneReceiver ringtoneReceiver;
	
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * audioServiceBound and binding together track the audio service connection; onStop unbinds
	 * when either is set and clears both.
	 */
	boolean audioServiceBound = false;
	private boolean binding = false;
    private boolean configChanging;
    
    /**
     * These flags gate the context menu twice: once when entries are added in onCreateContextMenu
     * and again when a selection is handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
	
    /**
     * ListView state parcel taken in onSaveInstanceState and onRestoreInstanceState; onResume or
     * refreshLockScreenSwitcher applies it and then clears it, so it is applied once.
     */
    private Parcelable listState;
	/**
	 * The refresh action item exists only after onCreateOptionsMenu; until then showProgress
	 * records progressPending and the menu callback shows the spinner later.
	 */
	private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; set when the playlist is expandable
     * and saved as "NeedRefreshAction".
     */
    private boolean needRefresh;
	boolean blinkVisible = false;

	/**
	 * Used by onPrepareDialog to post the failure and toast runnables, so they run after the
	 * dialog preparation has returned.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;

	// Defines callbacks for service connection
    private ServiceConnection audioConnection = new Audio41205ServiceConnection(this);

    // Defines callbacks for service connection
    private ServiceConnection cacheConnection = new Audio41205CacheServiceConnection(this);
    
    /**
     * While playback is paused, stopProgressTicker starts this helper with the blink runnable; the
     * playing and preparing states call startProgressTicker, which stops it and leaves the
     * position text visible.
     */
    ProgressHelper progressHelper = new ProgressHelper(new Audio41205BlinkRunnable(this));
    
    /**
     * Posted on the seek bar one second after initPlayerState finds the service playing.
     */
    Runnable progressRunnable = new Audio41205ProgressRunnable(this);
		
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Builds the share text for one item. A titled item gives "title (artist, album, year)" with
	 * empty parts skipped, so title "T", no artist, album "B" and year "Y" gives "T (B, Y)"; a
	 * stream then gets " " plus its uri. An untitled item falls back to its bare uri, and a null
	 * item to an empty string. The result is always wrapped in the listening_to format string.
	 */
	private String buildListeningText(final AudioItem current) {
		String listeningText = "";

		if (current != null) {
			listeningText = current.getTitle();
			if ((listeningText == null) || (listeningText.length() <= 0)) {
				final String uri = current.getUri();
				if ((uri == null) || uri.length() <= 0) {
					listeningText = "";
				} else {
					listeningText = current.getUri();
				}
			} else {
				final String artist = current.getArtist();
				final String album = current.getAlbum();
				final String year = current.getYear();

				final boolean showArtist = (artist != null)
				&& (artist.length() > 0);
				final boolean showAlbum = (album != null)
				&& (album.length() > 0);
				final boolean showYear = (year != null)
				&& (year.length() > 0);

				if (showArtist || showAlbum || showYear) {
					listeningText += " (";
					if (showArtist) {
						listeningText += artist;
						if (showAlbum) {
							listeningText += ", " + album;
						}
						if (showYear) {
							listeningText += ", " + year;
						}
					}
					else if (showAlbum) {
						listeningText += album;
						if (showYear) {
							listeningText += ", " + year;
						}
					}
					else if (showYear) {
						listeningText += year;
					}
					listeningText += ")";
				}

				if (current.isStream()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += current.getUri();
				}
			}
		}

		return getString(R.string.listening_to, listeningText);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream and the ringtone case is allowed; each failure ends in its own
	 * toast. Only when all pass are the item, the playlist folder and the type sent to
	 * SetRingtoneService; its answer comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtone(final int index, final int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isTelephonyIdle() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing how old a saved copy may
	 * be; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
	 * expandPlaylist.
	 */
	private void requestPlaylistLoad(final long maxAgeMillis) {
		final Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.action.LOAD",
				null, this, Audio41205_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41205_playlist.json");
		intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The first call creates the adapter; later calls only swap the playlist into the existing
	 * adapter, so the list keeps its adapter across reloads.
	 */
	private void updateListView(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio41205));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restores the scroll written by saveListPosition; with nothing stored, index 0 and
			// offset 0 put the first row at the top.
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final int index = preferences.getInt("listIndex", 0);
				final int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			if (lockScreenMode && playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist). Auto-play starts at row 0. lockScreenMode is cleared even when
				// nothing plays, so this check runs once per load.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
				lockScreenMode = false;
			}
		}
	}

	/**
	 * Any order other than SHUFFLE shows the "off" image.
	 */
	private void updateShuffleIndicator(final PlayOrder order) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (order) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * The local list and the service's list each get the new order, then the order name is
	 * persisted under "PLAYLIST_MODE", which getPlayOrder reads back. A null or empty message, as
	 * the options menu passes, changes the order without a toast.
	 */
	private void setPlayOrder(final PlayOrder order, final String message) {
		if (playlist != null) {
			playlist.setPlayOrder(order);
			if (order == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(order);
			// With a local playlist, the service list is reshuffled only when it is not the one
			// just shuffled. With no local playlist, it is always reshuffled.
			if (order == PlayOrder.SHUFFLE && (playlist != null ? servicePlaylist != playlist : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(order);
		// The order is written through name(), so PlayOrder.valueOf in getPlayOrder can parse it
		// back; commit writes synchronously before the method returns.
		final SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Any mode other than ONE_TRACK or ALL_TRACKS shows the "off" image.
	 */
	private void updateRepeatIndicator(final RepeatMode mode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * The service gets the mode before the local list; the indicator follows, then the name is
	 * persisted under "REPEAT_MODE" for getRepeatMode to read.
	 */
	private void setRepeatMode(final RepeatMode mode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		final SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is created lazily and reused, so each new message replaces the text of the shared
	 * toast rather than creating another; null or empty messages are ignored.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The pause button shows only when playing and canSeek() is true; in every other case the play
	 * button shows. Both buttons are looked up once and cached.
	 */
	private void updatePlayPause(final boolean playing) {
		final boolean showPause = playing && canSeek();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True when the cache service holds a file for the given uri
	boolean isExplicitlyDownloaded(final String uri) {
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * The row index goes in the TRACK_INDEX extra, while the service's own track index is reset to
	 * 0 first. startService runs before any bind so the play request is sent even while unbound.
	 * Setting trackTitleView to null makes the next initPlayerState call read the title from the
	 * service again.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// With the service not yet bound, or no item at that row, the call ends after moving the
		// playlist's current index.
		if ((AudioItem) getListAdapter().getItem(index) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(0);
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// Marking binding before bindService keeps onStart from binding again while the
			// connection is pending and makes onStop unbind it.
			if (!audioServiceBound) {
				binding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				initPlayerState();
			}
		}
	}

	// Hands the newly loaded playlist to the service, keeping the current track where possible
	private void applyPlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				// When the service already holds this very object, its index is already correct. A
				// different list is replaced only if it matches the new one; otherwise the method
				// returns and the service keeps its list.
				if (currentPlaylist != playlist) {
					if (!currentPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's index is kept when it still points at the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item and then by uri. For example, if the playing item now sits at row 5 of
					// the new list, indexOf returns 5 and that becomes the current index; -1
					// leaves the new list's index unchanged.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Whenever the service had a list, its playback state is copied onto the new list
				// before the hand-over.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(0);
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		final String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Also caches blinkView, which startProgressTicker needs.
	 */
	void setPositionText(final String text) {
		if (blinkView == null) {
			blinkView = (TextView) findViewById(R.id.time_current);
		}
		if (blinkView != null) {
			blinkView.setText(text);
		}
	}

	/**
	 * statusText is kept even when the view is missing, so it survives in "StatusText" and lets
	 * AudioServiceReceiver compare the shown title with the no_track text.
	 */
	final void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * A skeleton playlist with path, modes and owner is built and stored with the static
	 * setCurrentPlaylist before the EXPAND intent is started. The intent carries the resource
	 * array ids for files, titles, descriptions and track types plus the file name, and asks for a
	 * save after expanding. The outcome arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and
	 * both paths hide the spinner.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio41205_PlaylistManager.class);
		final Playlist expanded = new PlaylistExpander(this).
				setPath("Audio41205/playlist_351892_214224_41205").
				setLoadMode(PlaylistLoadMode.AUTOMATIC).
				setPlayOrder(getPlayOrder()).
				setRepeatMode(getRepeatMode()).
				setOwner(getClass().getName()).
				build();
		if (expanded != null) {
			Audio41205_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41205_track_files);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41205_track_titles);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41205_track_descriptions);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41205_track_types);
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41205_playlist.json");
			intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgress();
		} else {
			// When no skeleton can be built, the list is refreshed with whatever playlist is
			// already present.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * With preferences available, the default "OFF" means this path never yields null;
	 * Enum.valueOf throws on an unknown name rather than returning null. The playlist and service
	 * fallbacks therefore run only when getSharedPreferences returns null.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		final SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
	 */
	final PlayOrder getPlayOrder() {
		PlayOrder order = null;
		final SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			order = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (order == null) {
			if (playlist != null) {
				order = playlist.getPlayOrder();
			} else if (audioService != null) {
				order = audioService.getPlayOrder();
			} else {
				order = PlayOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	/**
	 * Stores the first visible row and the pixel offset of its top, so setSelectionFromTop in
	 * updateListView restores the exact scroll. For example, row 7 scrolled up by 20 pixels is
	 * saved as listIndex 7 and listTop -20; an empty list saves offset 0.
	 */
	private void saveListPosition() {
		final int firstVisiblePosition = getListView().getFirstVisiblePosition();
		final View firstChild = getListView().getChildAt(0);
		final int top = firstChild == null ? 0 : firstChild.getTop();
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only with a bound service whose list matches this screen's list; it gates the seek bar,
	 * service-driven previous and next, and all handling in AudioServiceReceiver.
	 */
	final boolean canSeek() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private void startProgressTicker() {
		// This needs blinkView to be cached already. Without it, nothing happens.
		if (progressHelper != null && blinkView != null) {
			progressHelper.stop();
			blinkView.setVisibility(View.VISIBLE);
		}
	}

	// True unless the device reports no phone radio
	private boolean isTelephonyIdle() {
		final TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prefers the service: its now-playing text unless that equals the no_track string, plus the
	 * uri for a stream. Without a prepared service it uses the local current item through
	 * buildListeningText. If everything is empty, the text falls back to listening_to with the
	 * action bar title.
	 */
	private Intent buildShareIntent() {
		String listeningText = "";
		if (audioService != null && audioService.isPrepared()) {
			final String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track))) {
				listeningText = getString(R.string.listening_to, trackName);
			}
			final AudioItem current = audioService.getCurrentItem();
			if (current != null && current.isStream()) {
				if (listeningText.length() > 0) {
					listeningText += " ";
				}
				listeningText += current.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listeningText = buildListeningText(playlist.getCurrentItem());
		}
		final String fullText = listeningText.length() == 0
				? getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex)) : listeningText;
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, fullText);
		return shareIntent;
	}

	/**
	 * Without the refresh item, the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * Also looks up the seek bar if onStop cleared it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setPositionText("0:00");
	}

	final void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * The seek bar is looked up again on every call because onStop nulls it. Only a bound,
	 * matching service enables it; otherwise it is disabled and the listener is left as it was.
	 */
	final void initPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && canSeek()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is read from the service only when trackTitleView is null, which
					// playTrack and onStop force.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int position = audioService.getPosition();
					// A position or duration of -1 means unknown and shows "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setPositionText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setPositionText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener replaces the previous one on every call.
				seekBar.setOnSeekBarChangeListener(new Audio41205SeekBarListener(this));
				updatePlayPause(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is stored with the static setCurrentPlaylist before SAVE is sent; the
	 * PLAYLIST_SAVED answer is ignored by the receiver.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.action.SAVE",
				null, this, Audio41205_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41205_playlist.json");
		Audio41205_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopProgressTicker() {
		if (progressHelper != null) {
			progressHelper.start();
		}
	}

	/**
	 * Both indicators follow the persisted modes, not the playlist objects.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(getPlayOrder());
		updateRepeatIndicator(getRepeatMode());
	}
    
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
	@Override
	public void onClick(final View v) {
		// The service actions used below come from the bound service, so play, pause and stop do
		// nothing until the connection has set audioService.
		Intent intent;

		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
                        audioService.setPlayerType(0);
						intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						// Play resumes at the playlist's current index, or row 0 when there is no
						// playlist.
						intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
						startService(intent);
						Analytics.trackEvent("Audio", "Play", "Audio41205");
					}
					break;
	
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
	
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
	
				case R.id.prev:
					// With a matching service, previous and next go to the service; otherwise only
					// the local current index moves and the rows are redrawn, without starting
					// playback.
					if (canSeek()) {
						intent = new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					break;
	
				case R.id.next:
					if (canSeek()) {
						intent = new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null) {
						playlist.advance(AdvanceReason.MANUAL);
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
	
				case R.id.indicator_shuffle_box:
					// Any order other than SEQUENTIAL switches back to SEQUENTIAL.
					if (getPlayOrder() == PlayOrder.SEQUENTIAL) {
						setPlayOrder(PlayOrder.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {
						setPlayOrder(PlayOrder.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
	
				case R.id.indicator_repeat_box:
					// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					final RepeatMode mode = getRepeatMode();
					switch (mode) {
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
	
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
	
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
					}
					break;
			}
		}
	}
    
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean returnValue = true;

        // The item id is the row position set in onCreateContextMenu; -1 means it did not come
        // from those entries and goes to the superclass.
        final int position = item.getItemId();
        if (position != -1) {
            final int index = listOffset + position;

            switch (item.getGroupId()) {
            case RINGTONE_CONTEXT_MENU_GROUP_ID:
                if (ringtoneAllowed) {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID:
                if (notificationAllowed) {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_CONTEXT_MENU_GROUP_ID:
                if (alarmAllowed) {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            case SHARE_CONTEXT_MENU_GROUP_ID:
                if (shareAllowed) {
                	// Shares the selected row's text, not the playing track's; a missing playlist
                	// or item ends in a toast and nothing is started.
                	Intent shareIntent = null;
                    if (playlist != null) {
                    	final AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                        	final String listeningText = buildListeningText(audio);
                        	final String fullText = (listeningText.length() == 0) ? getString(R.string.listening_to,
                        			ActionBarHelper.getTitle(this, themeIndex)) : listeningText;

                    		shareIntent = new Intent(Intent.ACTION_SEND);
                    		shareIntent.setType("text/plain");
                        	shareIntent.putExtra(Intent.EXTRA_TEXT, fullText);

                        } else {
                        	Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                    	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case SHOW_TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                	final AudioItem audio = playlist.getItem(index);
                	if (audio != null) {
                		audio.getType().isLiveStream();
                		// trackInfoItem must be set before showDialog, because onPrepareDialog
                		// starts the fetch from it.
                		trackInfoItem = audio;
                		showDialog(DIALOG_GETTING_TRACK_INFO);
                	}
                }
                break;

            // Only downloadable, non-live items are fetched. A bound cache service is called
            // directly; otherwise a DOWNLOAD intent starts it. This entry asks for auto-play
            // (true) and the download-only entry below passes false in both paths.
            case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
            	if (playlist != null) {
	    			final AudioItem target = playlist.getItem(index);
	            	if (target != null) {
	            		if (target.isDownloadable() && !target.getType().isLiveStream()) {
	            			if (cacheService != null) {
	            				cacheService.download(target.getUri(), false, true);
	            			} else {
    	        				Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    	        				intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", target.getUri());
    	        				intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
    	        				startService(intent);
	            			}
	            			Analytics.trackEvent("Audio", "Play", "Audio41205");
	            		}
	            	}
	            }
            	break;

            case DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID:
            	if (playlist != null) {
	    			final AudioItem target = playlist.getItem(index);
	            	if (target != null) {
	            		if (target.isDownloadable() && !target.getType().isLiveStream()) {
	            			if (cacheService != null) {
	            				cacheService.download(target.getUri(), false, false);
	            			} else {
    	        				Intent downloadIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
    	        				downloadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", target.getUri());
    	        				downloadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
    	        				startService(downloadIntent);
	            			}
	            		}
	            	}
	            }
            	break;

            // Cancelling needs a bound cache service; unlike download and delete there is no
            // intent fallback.
            case CANCEL_CONTEXT_MENU_GROUP_ID:
            	if (playlist !=  null) {
	            	if (cacheService != null) {
	            		final AudioItem itemToCancel = playlist.getItem(index);
	            		if (itemToCancel != null) {
	            			cacheService.cancelDownload(itemToCancel.getUri());
	            		}
	            	}
            	}
            	break;

            case PLAY_CONTEXT_MENU_GROUP_ID:
                playTrack(index);
            	Analytics.trackEvent("Audio", "Play", "Audio41205");
                break;

            // Resume starts the row exactly like play.
            case RESUME_CONTEXT_MENU_GROUP_ID:
                playTrack(index);
            	Analytics.trackEvent("Audio", "Play", "Audio41205");
                break;

            // Pause and stop act only when the row is the current track of the list the service
            // plays; other rows are ignored.
            case PAUSE_CONTEXT_MENU_GROUP_ID:
            	if (audioService != null && playlist != null) {
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            			audioService.setPlayerType(0);
            			audioService.setAutoPlay(false);
            			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            		}
            	}
            	break;

            case STOP_CONTEXT_MENU_GROUP_ID:
            	if (audioService != null && playlist != null) {
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            			audioService.setPlayerType(0);
            			audioService.setAutoPlay(false);
            			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            		}
            	}
            	break;

            // For the row the service is playing, the player seeks to 0 and, with a cache service,
            // the stored progress is reset. For other rows only the cached progress is reset. The
            // rows are redrawn only when something changed, so without a cache service a
            // non-current row is left alone.
            case RESET_CONTEXT_MENU_GROUP_ID:
            	if (audioService != null && playlist != null) {
            		boolean seeked;
            		if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            			audioService.setPlayerType(0);
            			audioService.setAutoPlay(false);
            			audioService.seekTo(0);
            			if (cacheService != null) {
            				cacheService.setProgress(playlist.getUri(index), 0);
            			}
            			seeked = true;
            		} else if (cacheService != null) {
            			cacheService.setProgress(playlist.getUri(index), 0);
            			seeked = true;
            		} else {
            			seeked = false;
            		}
            		if (seeked) {
            			final BaseAdapter adapter = (BaseAdapter)getListAdapter();
            			if (adapter != null) {
            				adapter.notifyDataSetChanged();
            			}
            		}
            	}
            	break;

            // With a bound cache service the file is deleted directly; otherwise a DELETE intent
            // carrying the uri starts the service.
            case DELETE_CONTEXT_MENU_GROUP_ID:
            	if (playlist != null) {
            		final AudioItem itemToDelete = playlist.getItem(index);
	            	if (itemToDelete != null) {
	            		if (cacheService != null) {
	            			cacheService.deleteItem(itemToDelete.getUri());
	            		} else {
	            			Intent deleteIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            			deleteIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", itemToDelete.getUri());
	            			startService(deleteIntent);
	            		}
	            	}
            	}
            	break;

            default:
                returnValue = super.onContextItemSelected(item); // default is
                                                                 // to call
                                                                 // parent
                break;
            }
        } else {
            returnValue = super.onContextItemSelected(item); // default is to
                                                             // call parent
        }

        return returnValue;
    }

	/**
	 * Order matters here: the control views are inflated and wired first, saved state is restored
	 * next, and only then is the playlist source chosen, because the restored flags decide how the
	 * load is requested.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(-1);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                final TextView titleView = (TextView) inflated.findViewById(R.id.track_title);
                if (titleView != null) {
                    // An IllegalArgumentException from parsing leaves the title's default color.
                    try {
                        titleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (final IllegalArgumentException e) {
                    }
                }
            }
        }
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        final View indicatorShuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorShuffleBox != null) {
            indicatorShuffleBox.setOnClickListener(this);
        }
        
        final View indicatorRepeatBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorRepeatBox != null) {
            indicatorRepeatBox.setOnClickListener(this);
        }

		Analytics.init(this);

        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeIndex(this);
        }
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false,
					homeUpChecker.shouldUseHomeAsUp(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		final ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio41205_background_image);
        }

        // True when a fetch was pending or the dialog was showing; the playlist is then requested
        // with a maximum age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	restoringTrackInfo = (trackInfoItem != null) || trackInfoShown;
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoStreamDetails = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }

        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

        lockScreenMode = false;
        // When the manager is idle, an expandable list is requested asynchronously with the
        // refresh action enabled, while a plain list is built from the resource arrays and shown
        // at once. When the manager is busy, the flags are recomputed only on a first start
        // because saved state restored them otherwise; the list arrives by broadcast once onStart
        // has registered the receiver.
        if (!Audio41205_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41205_track_types, R.array.Audio41205_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 60 * 60 * 24 * 1000 = 86,400,000 milliseconds.
				requestPlaylistLoad((trackInfoShown || restoringTrackInfo) ? 0 : (60 * 60 * 24 * 1000));	// One day
	        } else {
	            playlist = new PlaylistExpander(this).
	            	setPath("Audio41205/playlist_351892_214224_41205").
	            	setResources(this, R.array.Audio41205_track_files,
	           			   R.array.Audio41205_track_titles,
	           			   R.array.Audio41205_track_descriptions,
	           			   R.array.Audio41205_track_types).
	            	setLoadMode(PlaylistLoadMode.AUTOMATIC).
	            	setPlayOrder(getPlayOrder()).
	            	setRepeatMode(getRepeatMode()).
	            	setOwner(this.getClass().getName()).
	            	build();
	            updateListView(listView);
	        }
        } else {
        	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio41205_track_types, R.array.Audio41205_track_files);
				needRefresh = playlistExpandable;
        	}
        	if (Audio41205_PlaylistManager.isExpanding(this)) {
        		showProgress();
        	}
        }

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleTracker.onCreate(this);
		ActivityMonitor.register(this);

		final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
    }

	/**
	 * Item ids use info.position without listOffset; onContextItemSelected adds the offset back.
	 * The track-info entry needs a non-null item, and the ringtone entry additionally needs
	 * isTelephonyIdle(), which is true unless the device reports no phone radio.
	 */
	@Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int index = info.position + listOffset;
        if (playlist != null) {
        	if (playlist.isValidIndex(index)) {
        		final AudioItem item = playlist.getItem(index);
        		if (item != null) {
        			menu.setHeaderTitle(item.getTitle());
        			menu.add(SHOW_TRACK_INFO_CONTEXT_MENU_GROUP_ID,
                            info.position, 0, R.string.audio_context_menu_track_info);
        		} else {
        			menu.setHeaderTitle(R.string.audio_context_menu_title);
        		}

	            if (ringtoneAllowed && isTelephonyIdle()) {
	                menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID,
	                    info.position, 0, R.string.audio_context_menu_ringtone);
	            }
	
	            if (notificationAllowed) {
	                menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID,
	                    info.position, 0, R.string.audio_context_menu_notification_sound);
	            }
	
	            if (alarmAllowed) {
	                menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP_ID,
	                    info.position, 0, R.string.audio_context_menu_alarm_sound);
	            }

	            if (shareAllowed) {
	            	menu.add(SHARE_CONTEXT_MENU_GROUP_ID,
	                    info.position, 0, R.string.audio_context_menu_share);
	            }
            }
        }
    }

    /**
     * Each dialog is created once per id; the per-show content and the fetch are handled in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog = null;
        ProgressDialog progress;

        switch (dialogId) {
        case DIALOG_ABOUT:
            dialog = AboutDialogs.createAboutDialog(this);
            break;

        case DIALOG_TRACK_INFO:
        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

    		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.track_info_dialog_title);
    		builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new Audio41205DialogClickListener(this));
            builder.setOnCancelListener(new Audio41205PlaybackCancelListener(this));
            dialog = builder.create();
        	break;

        case DIALOG_GETTING_TRACK_INFO:
            progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new Audio41205TaskCancelListener(this));
        	break;

        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        
		return dialog;
    }

    /**
     * The share provider gets an intent built now, so it reflects the state at the time the menu
     * was created. The refresh item is kept only when needRefresh is set, and a deferred spinner
     * request is honoured here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
            	final ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
            	provider.setShareHistoryFileName("share_history.xml");
            	provider.setShareIntent(buildShareIntent());
            }
        } else {
        	menu.removeItem(R.id.share);
        }

		ActionBarHelper.addMenuItems(inflater, menu);

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshItem = null;
	        menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
 	}

	/**
	 * Cancels a running track-info fetch, forgets the pending item and the service, and drops the
	 * background image drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);

		super.onDestroy();

		final AudioService backupAudioService = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Each row click starts that row through playTrack; negative indexes are skipped.
	 */
	@Override
    protected void onListItemClick(	final ListView l, final View v, final int position, final long id) {
        final int index = listOffset + position;
        if (index >= 0) {
            playTrack(index);
        	Analytics.trackEvent("Audio", "Play", "Audio41205");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
        case R.id.stop:
        	final AudioService service = audioService;
            if (service != null) {
            	final Intent intent = new Intent(service.getStopAction(),
                        null, this, service.getClass());
                startService(intent);
            }
            returnValue = true;
        	break;

        case R.id.refresh:
        	// The list position is saved first, so updateListView can restore the scroll once the
        	// expanded list arrives.
        	saveListPosition();
        	expandPlaylist();
        	Analytics.trackEvent("Audio", "Refresh", "Audio41205");
        	Analytics.logEvent("Audio", "Refresh", null);
        	returnValue = true;
        	break;

        case R.id.share:
        	final Intent shareIntent = buildShareIntent();
        	startActivity(shareIntent);
        	returnValue = true;
        	break;

        // The shuffle entries leave returnValue false, so the item is then also offered to
        // ActionBarHelper and the superclass.
        case R.id.shuffle_mode_on:
        	setPlayOrder(PlayOrder.SHUFFLE, null);
        	break;
        case R.id.shuffle_mode_off:
        	setPlayOrder(PlayOrder.SEQUENTIAL, null);
        	break;
        case R.id.repeat_mode_off:
        	// The repeat entries act only when a playlist exists; without one the item falls
        	// through to ActionBarHelper.
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.OFF, null);
        		returnValue = true;
        	}
        	break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ONE_TRACK, null);
        		returnValue = true;
        	}
        	break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
        		returnValue = true;
        	}
        	break;
		case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	returnValue = true;
        	break;

        default:
            break;
        }

        if (!returnValue) {
            returnValue = ActionBarHelper.handleMenuItem(this, item);
            if (!returnValue) {
            	returnValue = super.onOptionsItemSelected(item);
            }
        }

        return returnValue;
    }

    /**
     * Saving here means the next updateListView restores the scroll the user left.
     */
    @Override
    protected void onPause() {
    	LifecycleTracker.onPause(this);

    	super.onPause();

    	saveListPosition();

    	configChanging = false;
    }

	@Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        // The title falls back to track_has_no_title. For artist, album, year, stream details and
        // description, the heading, separator and text show only for a non-empty value; otherwise
        // all three are hidden.
        case DIALOG_TRACK_INFO:
        	if (trackInfoShown) {
        		if (trackInfoView != null) {
		            TextView value = (TextView)trackInfoView.findViewById(R.id.title_text);
		            if (value != null) {
		            	if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
			            	value.setText(trackInfoTitle);
		            	} else {
			            	value.setText(getString(R.string.track_has_no_title));
		            	}
		            }

		            final View artistLabel = (View)trackInfoView.findViewById(R.id.artist_heading);
		            final View artistSeparator = (View)trackInfoView.findViewById(R.id.artist_line);
		            TextView artistField = (TextView)trackInfoView.findViewById(R.id.artist_text);
		            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
		            	if (artistLabel != null) {
		            		artistLabel.setVisibility(View.VISIBLE);
		            	}
		            	if (artistSeparator != null) {
		            		artistSeparator.setVisibility(View.VISIBLE);
		            	}
		            	if (artistField != null) {
		            		artistField.setText(trackInfoArtist);
		            		artistField.setVisibility(View.VISIBLE);
		            	}
		            } else {
		            	if (artistLabel != null) {
		            		artistLabel.setVisibility(View.GONE);
		            	}
		            	if (artistSeparator != null) {
		            		artistSeparator.setVisibility(View.GONE);
		            	}
		            	if (artistField != null) {
		            		artistField.setVisibility(View.GONE);
		            	}
		            }

		            final View albumLabel = trackInfoView.findViewById(R.id.album_heading);
		            final View albumSeparator = trackInfoView.findViewById(R.id.album_line);
		            TextView albumField = (TextView)trackInfoView.findViewById(R.id.album_text);
		            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
		            	if (albumLabel != null) {
		            		albumLabel.setVisibility(View.VISIBLE);
		            	}
		            	if (albumSeparator != null) {
		            		albumSeparator.setVisibility(View.VISIBLE);
		            	}
		            	if (albumField != null) {
		            		albumField.setText(trackInfoAlbum);
		            		albumField.setVisibility(View.VISIBLE);
		            	}
		            } else {
		            	if (albumLabel != null) {
		            		albumLabel.setVisibility(View.GONE);
		            	}
		            	if (albumSeparator != null) {
		            		albumSeparator.setVisibility(View.GONE);
		            	}
		            	if (albumField != null) {
		            		albumField.setVisibility(View.GONE);
		            	}
		            }

		            final View yearLabel = (View)trackInfoView.findViewById(R.id.year_heading);
		            final View yearSeparator = (View)trackInfoView.findViewById(R.id.year_line);
		            TextView yearField = (TextView)trackInfoView.findViewById(R.id.year_text);
		            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
		            	if (yearLabel != null) {
		            		yearLabel.setVisibility(View.VISIBLE);
		            	}
		            	if (yearSeparator != null) {
		            		yearSeparator.setVisibility(View.VISIBLE);
		            	}
		            	if (yearField != null) {
		            		yearField.setText(trackInfoYear);
		            		yearField.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (yearLabel != null) {
		            		yearLabel.setVisibility(View.GONE);
		            	}
		            	if (yearSeparator != null) {
		            		yearSeparator.setVisibility(View.GONE);
		            	}
		            	if (yearField != null) {
		            		yearField.setVisibility(View.GONE);
		            	}
		            }

		            final View shoutcastLabel = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
		            final View shoutcastSeparator = (View)trackInfoView.findViewById(R.id.shoutcast_line);
		            TextView shoutcastField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		            if ((trackInfoStreamDetails != null) && (trackInfoStreamDetails.length() > 0)) {
		            	if (shoutcastLabel != null) {
		            		shoutcastLabel.setVisibility(View.VISIBLE);
		            	}
		            	if (shoutcastSeparator != null) {
		            		shoutcastSeparator.setVisibility(View.VISIBLE);
		            	}
		            	if (shoutcastField != null) {
		            		shoutcastField.setText(trackInfoStreamDetails);
		            		shoutcastField.setVisibility(View.VISIBLE);
		            	}
		            }
		            else {
		            	if (shoutcastLabel != null) {
		            		shoutcastLabel.setVisibility(View.GONE);
		            	}
		            	if (shoutcastSeparator != null) {
		            		shoutcastSeparator.setVisibility(View.GONE);
		            	}
		            	if (shoutcastField != null) {
		            		shoutcastField.setVisibility(View.GONE);
		            	}
		            }

		            final View descriptionLabel = (View)trackInfoView.findViewById(R.id.description_heading);
		            final View descriptionSeparator = (View)trackInfoView.findViewById(R.id.description_line);
		            TextView descriptionField = (TextView)trackInfoView.findViewById(R.id.description_text);
		            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
		            	if (descriptionLabel != null) {
		            		descriptionLabel.setVisibility(View.VISIBLE);
		            	}
		            	if (descriptionSeparator != null) {
		            		descriptionSeparator.setVisibility(View.VISIBLE);
		            	}
		            	if (descriptionField != null) {
		            		descriptionField.setText(trackInfoDescription);
		            		descriptionField.setVisibility(View.VISIBLE);

		            		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			                if (scrollView != null) {
	   		            		// The scroll restore is posted, so it runs after the scroll view
	   		            		// has laid out its new text.
	   		            		scrollView.post(new Audio41205ScrollRunnable(this, scrollView));
			                }
		            	}
		            }
		            else {
		            	if (descriptionLabel != null) {
		            		descriptionLabel.setVisibility(View.GONE);
		            	}
		            	if (descriptionSeparator != null) {
		            		descriptionSeparator.setVisibility(View.GONE);
		            	}
		            	if (descriptionField != null) {
		            		descriptionField.setVisibility(View.GONE);
		            	}
		            }
	            }
			}
			break;

        case DIALOG_GETTING_TRACK_INFO:
        	if (trackInfoItem != null) {
            	final AudioItem item = trackInfoItem;
        		// Live streams are read by TrackInfoFetchTask from their uri; other items use the
        		// media callback, with assets read through a file descriptor and everything else
        		// through ItemTrackInfoTask.
        		if (item.getType().isLiveStream()) {
                    trackInfoItem = item;
                    final Audio41205MetadataCallback callback = new Audio41205MetadataCallback(this, item);
                    final TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                    trackInfoTask = task;
                    task.execute(item.getUri());
        		} else {
        			trackInfoItem = item;
                	final Audio41205MediaMetadataCallback callback = new Audio41205MediaMetadataCallback(this, item);

        			if (item.isAsset()) {
        	    		final AssetInfoTask task = new AssetInfoTask(callback);
        	        	trackInfoTask = task;
        				AssetFileDescriptor descriptor;
        				try {
        					String path = item.getUri();
        					// Asset paths are prefixed with the playlist folder when it is
        					// non-empty; for example folder "a/b" and uri "01.mp3" open
        					// "a/b/01.mp3".
        					final String folder = (playlist != null) ? playlist.getFolder() : null;
        					if ((folder != null) && (!"".equals(folder))) {
        						path = folder + "/" + path;
        					}
							descriptor = getAssets().openFd(path);
							task.execute(descriptor);
						} catch (final IOException e) {
							e.printStackTrace();
		                	trackInfoTask = null;
		                	trackInfoItem = null;
		                	if (handler != null) {
		                		handler.post(new Audio41205TrackInfoFailureRunnable(this, item));
		                	}
						}
        			} else {
            	    	final ItemTrackInfoTask task = new ItemTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
        			}
            	}
        	} else {
	        	// Without a pending item a toast runnable is posted and the error is logged to
	        	// analytics.
	        	if (handler != null) {
	        		handler.post(new Audio41205TrackInfoToastRunnable(this));
	        	}
            	Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        	}
        	break;

        case DIALOG_ABOUT:
		    AboutDialogs.refreshAnalyticsNotice(dialog);
        	break;
        }
    }

    /** Track info: forgets the finished or cancelled fetch. */
    void clearMetadataTask() {
        trackInfoTask = null;
    }

    /** Track info: new fields are shown from the top of the dialog. */
    void buildTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** Track info: the fetched item is no longer pending. */
    void clearTrackInfoTask() {
        trackInfoItem = null;
    }

    /** Service binding: the service is paused, so the screen shows the paused look. */
    void refreshPlayer() {
        updatePlayPause(false);
        stopProgressTicker();
    }

    /** Service binding: replays the one-shot list sync that waited for the service. */
    void refreshLockScreenPlayer() {
        updateListView(getListView());
    }

    /** Service binding: restores the list position saved before the service was bound. */
    void refreshLockScreenSwitcher() {
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
    }

    /** Last step of every service binding: the indicators follow the modes, the rows the cache. */
    void refreshControls() {
        refreshIndicators();
        syncCacheState();
    }

    /** The cache service went away: its state is dropped and the rows are redrawn. */
    void onCacheServiceLost() {
        cacheService = null;
        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Once both services are bound, reconciles the cache entries with the playback state. */
    void syncCacheState() {
        if (audioServiceBound && cacheServiceBound) {
            if (cacheRefreshTask != null) {
                cacheRefreshTask.cancel(true);
            }
            cacheRefreshTask = new Audio41205CacheUpdateTask();
            cacheRefreshTask.activity = this;
            // The adapter receives the cache service before the update task runs.
            if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(cacheService);
            cacheRefreshTask.execute();
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the persisted modes are checked;
     * unknown repeat modes check "off".
     */
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
		SubMenu submenu;
        
		PlayOrder mode = getPlayOrder();

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
        	submenu = item.getSubMenu();
        	if (submenu != null) {
        		if (mode == PlayOrder.SEQUENTIAL) {
        			item = submenu.findItem(R.id.shuffle_mode_off);
        		}
        		else {
        			item = submenu.findItem(R.id.shuffle_mode_on);
        		}
		        if (item != null) {
		            item.setChecked(true);
		        }
        	}
    	}

        RepeatMode repeat = getRepeatMode();
        
    	item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        	submenu = item.getSubMenu();
        	if (submenu != null) {
        		switch (repeat) {
		    		case OFF: item = submenu.findItem(R.id.repeat_mode_off); break;
		    		case ONE_TRACK: item = submenu.findItem(R.id.repeat_mode_single); break;
		    		case ALL_TRACKS: item = submenu.findItem(R.id.repeat_mode_all); break;
		    		default: item = submenu.findItem(R.id.repeat_mode_off); break;
        		}
		        if (item != null) {
		            item.setChecked(true);
		        }
        	}
    	}
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable lists reload: an EXPANDED status expands again, a SAVED status reloads with
     * a one-day maximum age, and any other status does nothing.
     */
    @Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
	    	LifecycleTracker.onRestart();
	    	final PlaylistStatus status = Audio41205_PlaylistManager.getStoredStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	    	} else if (status == PlaylistStatus.SAVED) {
    			requestPlaylistLoad(60 * 60 * 24 * 1000);	// One day
	    	}
	    }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);

		// Applied later, in onResume or refreshLockScreenSwitcher.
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
    	// Set while the activity is being recreated for a configuration change; onPause clears it.
    	configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

	@Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// The scroll state is also kept in the field so it can be applied again.
    	listState = getListView().onSaveInstanceState();
    	savedInstanceState.putParcelable("listState", listState);

    	if (trackInfoItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}

    	savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShown);

		// The dialog's scroll offset is read live only while it is showing; otherwise the last
		// stored value is saved.
		if (trackInfoShown) {
    		if (trackInfoView != null) {
				final View scrollView = trackInfoView.findViewById(R.id.scrollview);
    			if (scrollView != null) {
    				trackInfoScrollY = scrollView.getScrollY();
    				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    			}
    		}
		}

    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoStreamDetails);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    	savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

    @Override
	protected void onStart() {
        super.onStart();

    	LifecycleTracker.onStart(this);

		ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);

		// Read from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

        // audioServiceBound and binding together stop a second bindService while a connection is
        // pending. onStop clears both after unbinding.
        if (!audioServiceBound && !binding) {
        	binding = true;

            final Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no pending flag; cacheServiceBound is expected to be set by its
        // connection.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Audio service messages
        if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
        }

		if (ringtoneReceiver == null) {
    		final IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        ringtoneReceiver = new SetRingtoneReceiver(this);
	        if (ringtoneReceiver != null) {
		    	registerReceiver(ringtoneReceiver, filter);
	        }
		}

		if (playlistManagerReceiver == null) {
	    	final IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver(this);
	    	if (playlistManagerReceiver != null) {
	    		registerReceiver(playlistManagerReceiver, filter);
	    	}
		}

    	// Until the service connection sets audioService, canSeek() is false, so this first call
    	// leaves the seek bar disabled.
    	initPlayerState();

		Analytics.activityStart(this, "Audio");
	}

    @Override
	protected void onStop() {
    	super.onStop();
    	
    	// Saved only when the manager is not already saving or expanding, so no second request is
    	// queued behind a running one.
    	if (playlistExpandable) {
	    	if (!Audio41205_PlaylistManager.isSavingOrExpanding(this)) {
	    		savePlaylist();
	    	}
	    }

    	if (cacheRefreshTask != null) {
    		cacheRefreshTask.cancel(true);
    		cacheRefreshTask = null;
    	}

    	// Unbinding also covers a connection that is still pending, as recorded by binding.
    	if (audioServiceBound || binding) {
    		unbindService(audioConnection);
    		audioServiceBound = false;
    		binding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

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

		// Nulling the cached views makes the next start look them up again.
		trackTitleView = null;
		seekBar = null;

		hideProgress();

    	LifecycleTracker.onStop(this);

		Analytics.activityStop(this);
	}

    @Override
    protected void onUserLeaveHint() {
    	final AudioService service = audioService;
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio41205 audio;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Cache events need no handling on this screen.
        }
    }

    /**
     * Holds the activity it updates; every broadcast is ignored unless canSeek() is true when it
     * arrives.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
    	final Audio41205 audio;

    	public AudioServiceReceiver(final Audio41205 audio) {
    		super();
    		this.audio = audio;
    	}

    	@Override
    	public void onReceive(final Context context, final Intent intent) {
    		final String action = intent.getAction();

        	final boolean isPlaylist = audio.canSeek();

    		if (isPlaylist) {
    		    if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
    				final String stateString = intent
    						.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
    				intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
    				// The state arrives as an enum name, and PlaybackState.valueOf turns it back
    				// into a value.
    				final PlaybackState state = PlaybackState.valueOf(stateString);
    				switch (state) {
    				case Preparing:
    					if (audio.audioService != null) {
    						audio.setTrackTitle(audio.audioService.getNowPlayingText());
    					}
    					audio.updatePlayPause(true);
    					audio.startProgressTicker();
    					if (audio.seekBar != null) {
    						audio.seekBar.setProgress(0);
    					}
    					audio.setPositionText("0:00");
    					break;

    				case Stopped:
    					audio.resetSeekBar();
    					audio.updatePlayPause(false);
    					audio.startProgressTicker();
    					// A stop blanks the title unless it already shows the no_track text.
    					if (audio.statusText != null
    							&& !audio.statusText.equals(audio
    									.getString(R.string.no_track))) {
    						audio.setTrackTitle("");
    					}
    					break;

    				case Playing:
    					audio.initPlayerState();
    					audio.updatePlayPause(true);
    					audio.startProgressTicker();
    					break;

    				case Paused:
    					audio.updatePlayPause(false);
    					audio.stopProgressTicker();
    					break;

    				default:
    					break;
    				}

    				// After every state change the rows are redrawn and the cache state is synced
    				// again.
    				final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
    				audio.syncCacheState();
    			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED"
    					.equals(action)) {
    				// Position updates are dropped while seekBar is null, as it is after onStop.
    				if (audio.seekBar != null) {
    					final int position = intent
    							.getIntExtra(
    									"com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION",
    									0);
    					audio.seekBar.setProgress(position);
    					audio.setPositionText(TimeFormatter
    							.format(position));
    				}
    			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
    					.equals(action)) {
    				String nowPlaying = intent
    						.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
    				// Empty text shows no_track. Non-empty text is blanked while the service is
    				// stopped and the title is not already no_track, so a late title update cannot
    				// revive a stopped track's title.
    				if (nowPlaying == null || nowPlaying.length() == 0) {
    					nowPlaying = audio.getString(R.string.no_track);
    				} else {
    					if ((audio.audioService != null)) {
    						final PlaybackState state = audio.audioService
    								.getPlaybackState();
    						if ((state == PlaybackState.Stopped)
    								&& ((audio.statusText != null) && (!audio.statusText
    										.equals(audio
    												.getString(R.string.no_track))))) {
    							nowPlaying = "";
    						}
    					}
    				}
    				audio.setTrackTitle(nowPlaying);
    			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED"
    					.equals(action)) {
    				// Track changes need no handling here.
    			} else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
    				String errorMessage = intent
    						.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");

    				// A non-null error message replaces the title.
    				if (errorMessage != null) {
    					audio.setTrackTitle(errorMessage);
    				}
    			}
    		}
    	}
    }

    /**
     * Swaps playlists delivered by the manager service into the activity and keeps the service on
     * the same list where it already was.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio41205 audio;

        public PlaylistManagerReceiver(final Audio41205 audio) {
            super();
            this.audio = audio;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean updateChange;

            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateChange is computed against the old local playlist, before it is replaced:
                // true when the service's list matched it or the service had none. It can only be
                // true with a non-null audioService, so the later direct calls need no null check.
                updateChange = false;
                if (audio.audioService != null) {
                    if (audio.audioService.getPlaylist() != null) {
                        updateChange = audio.audioService.getPlaylist().matches(audio.playlist);
                    } else {
                        updateChange = true;
                    }
                }

                final RepeatMode repeatMode = audio.getRepeatMode();
                final PlayOrder playOrder = audio.getPlayOrder();

                final Playlist newPlaylist = Audio41205_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new list takes the persisted modes before it reaches the service and the
                    // adapter.
                    audio.playlist = newPlaylist;
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlayOrder(playOrder);

                    audio.applyPlaylist(audio.playlist);
                    audio.updateListView(audio.getListView());

                    audio.refreshIndicators();

                    // The freshly loaded list is written back through the manager.
                    audio.savePlaylist();

                    if (updateChange) {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.setPlayerType(0);
                    }
                    audio.initPlayerState();
                    if (audio.audioService != null) {
                        if (audio.canSeek()) {
                            // A paused service gets the paused look by starting the blink helper.
                            if (audio.audioService.getPlaybackState() == PlaybackState.Paused) {
                                audio.stopProgressTicker();
                            }

                        }
                    }

                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy: the list is built again by expanding.
                audio.expandPlaylist();
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                updateChange = false;
                if (audio.audioService != null) {
                    if (audio.audioService.getPlaylist() != null) {
                        updateChange = audio.audioService.getPlaylist().matches(audio.playlist);
                    } else {
                        updateChange = true;
                    }
                }

                final RepeatMode repeatMode = audio.getRepeatMode();
                final PlayOrder playOrder = audio.getPlayOrder();

                final Playlist newPlaylist = Audio41205_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    audio.playlist = newPlaylist;
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlayOrder(playOrder);
                    audio.applyPlaylist(audio.playlist);
                    audio.updateListView(audio.getListView());
                    audio.refreshIndicators();
                    if (updateChange) {
                        audio.audioService.setPlaylist(audio.playlist);
                        // Player type 0, as the list screens send it.
                        audio.audioService.setPlayerType(0);
                    }
                }
                // The spinner is hidden even when no new playlist was available.
                audio.hideProgress();
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent
                        .getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING needs action: it clears the spinner that expandPlaylist
                    // started.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        audio.hideProgress();
                        break;

                    default:
                    }
                }
            }
        }

    }

    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio41205 audio;

        public SetRingtoneReceiver(final Audio41205 audio) {
            super();
            this.audio = audio;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Ringtone results need no handling on this screen.
        }

    }
}
