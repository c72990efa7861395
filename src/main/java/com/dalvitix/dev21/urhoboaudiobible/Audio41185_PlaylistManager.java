/*
 * Carries out background load, expand and save jobs for playlists as an IntentService, with each
 * job's result announced by broadcast. onHandleIntent branches on the action: LOAD pulls a saved
 * playlist through PlaylistStorage and drops it if too old, EXPAND rebuilds the current playlist
 * from four string-array resources via PlaylistExpander, and SAVE stores the current playlist to a
 * file. The current playlist is kept in a static field read and written through getPlaylist and
 * setPlaylist, and assigned before each success broadcast. setStatus records each status in the
 * instance and in this class's own preferences file, which the static query helpers read. CANCEL
 * is handled early in onStartCommand by flagging the active storage or expander task.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41185_PlaylistManager extends IntentService {
	/**
	 * Static, and separate from the other manager class's field, so this class keeps its own
	 * playlist. Written by successful LOAD and EXPAND jobs and by setPlaylist; read by EXPAND and
	 * SAVE.
	 */
	private static Playlist playlist;
	/**
	 * Volatile since the worker thread running onHandleIntent and the main thread running
	 * onStartCommand and onDestroy both touch these fields.
	 */
	private volatile PlaylistStorage store;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only when a CANCEL intent arrives and never reset here, so any LOAD or EXPAND this
	 * instance handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio41185_PlaylistManager() {
		super("Audio41185_PlaylistManager");
	}

	static Playlist getPlaylist() { return playlist; }

	/**
	 * Returns a playlist only for a successful, fresh enough load, and null otherwise, with status
	 * NOT_FOUND, ERROR_LOADING or STALE. A store that ends cancelled or failed without an
	 * exception sets no status, leaving LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		store = new PlaylistStorage();
		if (store != null) {
			try {
				long curTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed()) { //Make sure it's not cancelled or errored
					long diff = curTime - store.timestamp;
					// Example: limit 3,600,000 ms (one hour) and a file stamped 90 minutes earlier
					// give diff 5,400,000, so the result is STALE. A future timestamp gives a
					// negative diff and is also stale; a limit of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException ex) { //File doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) { //Something else went wrong
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, or UNKNOWN if none, so other components can check
	 * progress without the service instance.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager", 0); //MODE_PRIVATE
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setPlaylist(Playlist list) {
		playlist = list;
	}

	/**
	 * A null list or a null or empty filename means ERROR_SAVING and an error broadcast. A
	 * successful write sends PLAYLIST_SAVED with the filename; an IOException sends an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if (list == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStorage(list);
			if (store == null) return;
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The synchronous commit ensures readStatus elsewhere sees this value as soon as the call
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager", 0); //MODE_PRIVATE
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("STATUS", status.name());
				prefEditor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so setStatus must precede it. Filename and id extras are
	 * included only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Teardown cancels an active storage task except during SAVING, so a save is left unflagged,
	 * and always cancels an active expander.
	 */
	@Override
	public void onDestroy() {
		//Cancel any task that may be running
		if (status != PlaylistStatus.SAVING) {
			//Only cancel if not saving
			if (store != null && (store.isPending() || store.isRunning())) {
				store.state = TaskState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.action.LOAD".equals(action)) { //Load a playlist from file if it exists and is recent enough
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
				// The default works out to 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24 * 1); //1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Evaluated after the load because a CANCEL processed on the main thread may
					// have flagged the service or the store meanwhile.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//playlist field must be set prior sending the broadcast!
							Audio41185_PlaylistManager.playlist = playlist;
							playlistLoadedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
					else {
						//Send a notification that we didn't load the playlist
						Intent intent2 = new Intent();
						intent2.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// status names why no playlist came back: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING when the store ended cancelled or failed silently.
						intent2.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent2);
					}
				}
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.action.EXPAND".equals(action)) { //Expand a playlist
				//Get playlist to expand
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs the static playlist already set; when it is null, the job fails
				// with ERROR_EXPANDING.
				Playlist thePlaylist = playlist;
				if (thePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = thePlaylist.getId();
					final int filesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					//Expand given playlist using this background service
					Playlist expandedPlaylist = null;
					// An early cancel ends the job before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.getId());
						return;
					}
					else if (thePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(thePlaylist.getId(), thePlaylist.getTitle());
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The builder copies the source's load mode, play order, repeat
								// mode and owner, adds tracks from the four arrays, and build
								// returns the expanded playlist.
								expandedPlaylist = expander.setLoadMode(thePlaylist.getLoadMode())
										.setPlayOrder(thePlaylist.getPlayOrder())
										.setRepeatMode(thePlaylist.getRepeatMode())
										.setOwner(thePlaylist.getOwner())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel issued while build ran is detected here and outranks the built
					// result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							//Broadcast that the playlist has been expanded
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							//playlist field must be set prior sending the broadcast!
							Audio41185_PlaylistManager.playlist = expandedPlaylist;
							expandedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(expandedIntent);
						}
						// The save follows the expanded broadcast, leaving a final status of SAVED
						// or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.action.SAVE".equals(action)) {
				//Save the previously loaded playlist to given file
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.action.CANCEL".equals(action)) {}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A CANCEL is handled here on the main thread so the job in progress sees it at once.
			// The intent is still queued by super and then ignored.
			if ("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
