/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by the
 * intent's action, and reports each outcome as a broadcast carrying the filename, playlist ID or
 * status. A playlist that loads or expands successfully goes into a static field that outlives the
 * service instance and is read through getCurrentPlaylist. Every status change is written
 * synchronously to SharedPreferences so other components can poll it with readStatus and its
 * helpers. CANCEL is handled in onStartCommand on the main thread, which sets volatile flags that
 * the worker checks after each step.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41202_PlaylistManager extends IntentService {
	public Audio41202_PlaylistManager() {
		super("Audio41202_PlaylistManager");
	}

	/**
	 * Static, so the last loaded or expanded playlist stays available after this service instance
	 * is destroyed; LOAD and EXPAND replace it only on success, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread touch these while
	 * onHandleIntent runs on the worker thread; cancelled is only ever set to true, so it holds
	 * for the rest of this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStorage playlistStorage;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Sets the in-memory status first so a following broadcastError reports it, then persists the
	 * name with commit(), which writes before returning so an immediate readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; a stored string that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Carries the current status, so callers set it first to say what went wrong, e.g.
	 * CANCELLED_LOADING versus ERROR_LOADING; null filename or ID extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			localIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			localIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(localIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
				// Defaults to 86,400,000 ms, which is 24 hours; zero or less turns off the age
				// check in loadPlaylist.
				final long maxAgeInMillisec = intent.getLongExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAgeInMillisec);
					// A CANCEL can arrive while loadPlaylist runs, so all three cancel signals are
					// checked after it returns; a cancelled load reports CANCELLED_LOADING even if
					// a playlist was read.
					if (!cancelled &&
						(playlistStorage == null || !playlistStorage.isCancelled()) &&
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								localIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(localIntent);
							}
						}
						else {
							// Reached when the file was missing, stale or unreadable, which STATUS
							// tells apart; if storage reported failure without throwing, STATUS is
							// still LOADING.
							Intent localIntent = new Intent();
							localIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
							localIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(localIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.getId();
					// Each ID defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for an ID it cannot resolve, so callers must
					// pass all four.
					final int filesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so a save is still attempted and
					// savePlaylist then reports ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) &&
							intent.getBooleanExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that came before expansion starts ends the job here, leaving
					// currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						playlist = null;
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Held in the field before building so CANCEL or onDestroy on the main
							// thread can reach it through cancel().
							playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
							if (playlistExpander != null) {
								String files[] = resources.getStringArray(filesResId);
								String titles[] = resources.getStringArray(titlesResId);
								String descriptions[] = resources.getStringArray(descriptionsResId);
								String trackTypes[] = resources.getStringArray(trackTypesResId);
								playlist = playlistExpander.
										setLoadMode(playlist.getLoadMode()).
										setPlayOrder(playlist.getPlayOrder()).
										setRepeatMode(playlist.getRepeatMode()).
										setOwner(playlist.getOwner()).
										addTracks(files, titles, descriptions, trackTypes).
										build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					// A cancel during the build outranks its result: the built playlist is dropped
					// and currentPlaylist keeps the old one.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(localIntent);
						}
						// Runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
						// before PLAYLIST_SAVED or ERROR.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file was read without cancel or failure and is fresh;
	 * otherwise returns null with status STALE, NOT_FOUND, ERROR_LOADING, or still LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisec) {
		Playlist playlist = null;
		playlistStorage = new PlaylistStorage();
		if (playlistStorage != null) {
			try {
				// Taken before the load so reading time does not count toward the file's age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
					// With the default limit, a timestamp 90,000,000 ms old is STALE, one
					// 3,600,000 ms old is FRESH, and one later than now gives a negative age, also
					// STALE.
					final long ageInMillisec = (currentTimeMillis - playlistStorage.timestamp);
					if (maxAgeInMillisec > 0 &&
							(ageInMillisec < 0 || ageInMillisec > maxAgeInMillisec)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStorage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING; otherwise a new
	 * PlaylistStorage replaces the field, so onDestroy sees the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new PlaylistStorage(playlist);
			if (playlistStorage == null) {
				return;
			}
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent localIntent = new Intent();
				localIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.broadcast.PLAYLIST_SAVED");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(localIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

    /**
     * Runs on the main thread as each intent arrives, so CANCEL takes effect while the worker is
     * busy; super then queues the intent, and onHandleIntent ignores CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev21.urhoboaudiobible.Audio41202.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = TaskState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
		// While status is SAVING the storage task is left alone so a save in progress is not
		// marked cancelled; pending or running loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStorage != null &&
				(playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = TaskState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
    }
}
