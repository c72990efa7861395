/*
 * Handles LOAD, EXPAND and SAVE intents one after another on an IntentService worker thread. It
 * loads a stored playlist if its age is within a limit, expands the current playlist into a full
 * track list from four string-array resources, and writes the current playlist to a file. Results
 * are broadcast in the default category. Progress is also committed to private shared preferences,
 * where the static queries read it. Jobs share the playlist through the static currentPlaylist, so
 * a load or setCurrentPlaylist must come before an expand or save.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// This class provides:
//  * Intent handling for asynchronous playlist expanding and saving/loading
//     - savePlaylist(Playlist, String)
//     - loadPlaylist(String, long)

public class Audio41197_PlaylistManager extends IntentService {

	private static final String PACKAGE = "com.dalvitix.dev21.urhoboaudiobible";
	/**
	 * Every action, broadcast and preferences name is built from this prefix, and intents sent to
	 * this service must match it.
	 */
	private static final String MANAGER_PREFIX = PACKAGE + ".Audio41197.PlaylistManager";
	/**
	 * The extra keys carry no class-specific part, unlike MANAGER_PREFIX.
	 */
	private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";

	// BROADCASTS
	private static final String BROADCAST_PLAYLIST_EXPANDED
			= MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED
			= MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED
			= MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED
			= MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR
			= MANAGER_PREFIX + ".broadcast.ERROR";

	// ACTIONS
	private static final String ACTION_LOAD
			= MANAGER_PREFIX + ".action.LOAD";
	private static final String ACTION_SAVE
			= MANAGER_PREFIX + ".action.SAVE";
	private static final String ACTION_EXPAND
			= MANAGER_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL
			= MANAGER_PREFIX + ".action.CANCEL";

	// EXTRA vars
	private static final String EXTRA_FILENAME
			= EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID
			= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID
			= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS
			= EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID
			= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS
			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Shared between the worker thread that sets it and the main-thread onDestroy that reads it,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Left set when an EXPAND job ends, so a later LOAD in the same instance also tests its
	 * cancelled state.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Refers to the storage object of the latest load or save, so onStartCommand can mark the one
	 * in use as cancelled.
	 */
	private volatile PlaylistStorage loader;

	public Audio41197_PlaylistManager() {
		super("Audio41197_PlaylistManager");
	}

	/**
	 * Once set by a CANCEL intent it stays true, so every job this instance handles afterwards is
	 * treated as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Outlives any service instance; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	private static final String SHARED_PREFERENCES_FILENAME
			= MANAGER_PREFIX;

	private static final String PREFERENCES_STATUS = "STATUS";



	// ===================================================================
	// PREFERENCES
	// ===================================================================

	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {

		// Gives UNKNOWN when no status was ever committed; an unrecognised stored name makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = null;
		sharedPreferences = contextWrapper.getSharedPreferences(
				SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFERENCES_STATUS)) {
				status = PlaylistStatus.valueOf(
						sharedPreferences.getString(PREFERENCES_STATUS, status.name()));
			}
		} else {
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * The result is non-null only for a successful load within the age limit; otherwise status
	 * holds STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING if the storage reports cancelled
	 * or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		// Load the results and convert to Playlist data structure
		Playlist playlist = null;

		loader = new PlaylistStorage();
		if (loader != null) {
			try {
				// Taking the time before the load keeps the reading time out of the file's age.
				long now = System.currentTimeMillis();
				loader.load(
						this, filename);
				if ( ! loader.isCancelled() && ! loader.isFailed()) {

					// For example, with a limit of 86400000 ms and a timestamp 90000000 ms before
					// now, the age exceeds the limit and the status becomes STALE.
					long ageMillisecs = now - loader.timestamp;

					// A limit of zero or less accepts any age; a negative age, from a timestamp
					// later than now, is rejected whenever a positive limit applies.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						// File is fresh, therefore load whole playlist object
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
						// File is stale, therefore don't load whole playlist
						// object
					}
				} else {
				}
			} catch (FileNotFoundException fnf) {
				// This catch has to stay ahead of the IOException catch, because
				// FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
		}

		return playlist;

	}


	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast before any write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {


		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Wrap the playlist for writing to file
		loader = new PlaylistStorage(playlist);
		if (loader != null) {
			IOException ioeFirst = null;
			try {
				if (ioeFirst != null) {
					throw ioeFirst;
				}
				// onDestroy skips cancelling the loader while status is SAVING, so this write runs
				// to the end.
				loader.save(
						this, filename);
				// The status is committed before the SAVED broadcast, so receivers that query it
				// see the final value.
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
		}

	}


	/**
	 * The field is updated before the synchronous commit, so the broadcasts and the static queries
	 * report the same status.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences sharedPreferences = null;
		sharedPreferences = this.getSharedPreferences(
				SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			} else {
			}
		} else {
		}

	}

	/**
	 * Takes the status name from the field, so callers set the status first; null arguments are
	 * simply not added as extras.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
				EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} else {
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} else {
		}

		sendBroadcast(intent);

	}

	/**
	 * Reads the committed status from the preferences, so any context of the app can call it
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (loadStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		boolean result = false;
		PlaylistStatus status = loadStatus(
				contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		} else {
		}

		return result;

	}

	/**
	 * Returns true only while the last committed status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		boolean result = false;
		PlaylistStatus status = loadStatus(
				contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		} else {
		}

		return result;

	}



	// ===================================================================
	// OVERRIDE METHODS
	// ===================================================================

	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * A pending or running storage task is marked CANCELLED unless a save is underway; a pending
	 * or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		// If there's a loading/expanding in progress,
		// tell it to cancel
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = TaskState.CANCELLED;
				} else {
				}
			} else {
			}
		} else {
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			} else {
			}
		} else {
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is committed before the filename is checked, and an empty or missing
				// name then gives ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without this extra, the age limit is 86400000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && ! "".equals(filename)) {


					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// An expander left cancelled by an earlier EXPAND job of this instance also
					// makes this load count as cancelled.
					if (cancelled	// Task has been signalled to cancel
							|| (loader != null && loader.isCancelled())	// Task was cancelled, even though it did just now complete
							|| (expander != null && expander.isCancelled())	// Task was cancelled, even though it did just now complete
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						if (playlist != null) {
							if (playlist != null) {
								// Playlist object was successfully loaded
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before broadcasting, so a receiver can
								// fetch it at once with getCurrentPlaylist.
								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							} else {
							}
						} else {
							// A null result without a cancel lands here, and the status extra
							// carries the reason, such as STALE or NOT_FOUND.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}	// Was cancelled while loading


				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}	// Filename string not empty string

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// The template comes from the static field, which must have been set by an earlier
				// load or setCurrentPlaylist.
				final Playlist playlistDummy = currentPlaylist;
				Playlist playlist = null;
				if (playlistDummy == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					final String playlistId = playlistDummy.getId();

					// Missing extras give 0, and Resources.getStringArray throws NotFoundException
					// for an id that names no array.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A missing filename still reads the flag, because "".equals(null) is false;
					// savePlaylist then fails with ERROR_SAVING.
					if ( ! "".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {	// Task has been marked for cancellation
						// No need to proceed because user wants to cancel

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistDummy.getId());
						// Returning ends the job before any resources are read, so none of the
						// result checks below run for a cancelled job.
						return;

					} else if (playlistDummy != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The new expander takes the template's id and title, and the chained
							// setters carry over its load mode, play order, repeat mode and owner.
							expander = new PlaylistExpander(
									playlistDummy.getId(), playlistDummy.getTitle());

							if (expander != null) {
								// Load 4 string arrays
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);

								// Build 4-way items list
								playlist = expander
										.setLoadMode(playlistDummy.getLoadMode())
										.setPlayOrder(playlistDummy.getPlayOrder())
										.setRepeatMode(playlistDummy.getRepeatMode())
										.setOwner(playlistDummy.getOwner())
										.addTracks(
												files, titles, descriptions, trackTypes)
										.build();
							} else {
							}
						} else {
						}

					} else {
					}

					// A cancel that arrived while the build ran discards the built playlist and
					// reports CANCELLED_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						// Expanding was cancelled but was completed anyway
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// Playlist object was successfully expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the template, so a later SAVE intent
							// writes the full track list.
							currentPlaylist = playlist;

							broadcastIntent.putExtra(
									EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcastIntent);
						} else {
						}

						// The save runs right after the EXPANDED broadcast on the same thread, so
						// that broadcast always comes first.
						if (saveAfterExpanding) {
							savePlaylist(playlist, saveFilename);
						} else {
						}
					} else {
						// Reached when no playlist was built and no cancel was seen, for example
						// when getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}	// Playlist object was found

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its checks pass, or ERROR_SAVING when they
				// fail.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {


			} else {
			}	// Unknown action

		}	// Intent not null

	}


	/**
	 * Runs on the main thread as each intent arrives, before IntentService queues it, which lets a
	 * CANCEL reach a job already on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					// The running job detects these marks through isCancelled when its current
					// call returns.
					loader.state = TaskState.CANCELLED;
				} else {
				}

				if (expander != null) {
					expander.cancel();
				} else {
				}

				stopSelf();
			} else {
			}	// Cancel action does not apply
		} else {
		}	// Intent not null

		// The CANCEL intent is still passed on and queued, where onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}




}
