/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, chosen
 * by each intent's action, and reports every outcome as a broadcast with a filename, playlist id
 * or status name. Its action names, broadcast names and preferences file carry the Audio41193
 * segment, while the extra keys do not. A static current playlist links the jobs: LOAD and EXPAND
 * replace it on success, EXPAND and SAVE read it, and the static accessors expose it. Status is
 * persisted under STATUS for polling through readStatus. A CANCEL is caught in onStartCommand on
 * the main thread, where it flags the busy worker's tasks.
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

/**
 * Load, expand, and save playlists.
 * Any other component that needs to load or expand a playlist, or save
 * the current playlist, can launch this.
 * When the load, expand, or save completes or fails, this will send a
 * broadcast. The components which launched this can receive the broadcast
 * and handle the result.
 *
 * The current status is kept in preferences, so other components can ask
 * what this service is doing.
 *
 * Action intents
 * - LOAD
 * - EXPAND
 * - SAVE
 * - CANCEL
 */

public class Audio41193_PlaylistManager extends IntentService {
    /**
     * Static and shared by all instances in the process, it survives the service; EXPAND and SAVE
     * take their input from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read by the worker, hence volatile; it is
     * never reset, so it stays true for this instance's lifetime.
     */
    private volatile boolean cancelled;

    /**
     * Keeps the latest EXPAND job's expander reachable, so a CANCEL or onDestroy on the main
     * thread can cancel it mid-build.
     */
    private volatile PlaylistExpander expander;

    /**
     * Keeps the latest load or save storage reachable, so cancellation from another thread can set
     * its state to CANCELLED.
     */
    private volatile PlaylistStorage playlistFile;

    /**
     * Mirrors the last status passed to setStatus; broadcastError and the not-loaded broadcast
     * read it, and onDestroy checks it before touching the storage.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The superclass uses this name for its worker thread.
     */
    public Audio41193_PlaylistManager() {
        super("Audio41193_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Only a load that is neither cancelled nor failed and is within maxAge returns a playlist.
     * Otherwise the result is null and the reason stays in the status, which the caller sends in
     * PLAYLIST_NOT_LOADED.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;

        playlistFile = new PlaylistStorage();
        if (null != playlistFile) {
            try {
                // Sampling the time before loading measures age from the start of the load.
                long currentTimeMS = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);

                // A storage that ends cancelled or failed without an exception sets no status
                // here, so LOADING remains.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long creationTimeMS = playlistFile.timestamp;
                    // check timestamp of playlist
                    long age = currentTimeMS - creationTimeMS;
                    // maxAge of zero or less disables the check. With the default 86,400,000 ms, a
                    // file written 30 hours ago has an age of 108,000,000 and is STALE, returning
                    // null. A future timestamp gives a negative age and is STALE too.
                    if (maxAge > 0 &&
                            (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one, since FileNotFoundException is its
                // subclass; swapped, a missing file would become ERROR_LOADING instead of
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Get the latest status of the playlist manager, or
     * UNKNOWN if the status is not in preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Must match the preferences name used by setStatus, or every read would return UNKNOWN.
        SharedPreferences playlistManagerPrefs = context.getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager",
                Context.MODE_PRIVATE);
        if (null != playlistManagerPrefs &&
                playlistManagerPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus
            // constant name; setStatus stores only name() values.
            result = PlaylistStatus.valueOf(playlistManagerPrefs.getString
                    ("STATUS", PlaylistStatus
                            .UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Other components use this to give a later EXPAND or SAVE the playlist to work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a fresh PlaylistStorage and, on success, broadcasts PLAYLIST_SAVED with the
     * filename. A null playlist, a null or empty filename, or an IOException all end in
     * ERROR_SAVING and an ERROR broadcast with the filename when present.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (null != playlistToSave && null != filename &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Overwrites any storage left by a load, so CANCEL or onDestroy now reaches this
            // save's storage.
            playlistFile = new PlaylistStorage(playlistToSave);
            if (null == playlistFile) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(
                        "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent
                        .CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(
                        "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(playlistSavedIntent);
                // This early return keeps the error reporting below for the rejected-input and
                // exception paths only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field, then persists the name under STATUS. commit is synchronous, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences playlistManagerPrefs = getSharedPreferences
                ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager", Context
                .MODE_PRIVATE);
        if (null != playlistManagerPrefs) {
            SharedPreferences.Editor playlistManagerPrefsEditor =
                    playlistManagerPrefs.edit();
            if (null != playlistManagerPrefsEditor) {
                playlistManagerPrefsEditor.putString("STATUS", newStatus.name());
                playlistManagerPrefsEditor.commit();
            }
        }
    }

    /**
     * Each identifier extra is added only when non-null, so receivers must test for it. The STATUS
     * extra is taken from the status field, so the status must be set before this is called.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent
                .CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status
                .name());
        if (null != filename) {
            errorIntent.putExtra(
                    "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            errorIntent.putExtra(
                    "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These checks use only the persisted status, so any component can call them with its own
     * context, whether or not the service runs.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    /**
     * EXPANDING is included, and an EXPAND may continue into a save when its save flag is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on the main thread, possibly while the worker is mid-job, so tasks are only flagged;
     * the worker observes them through the volatile fields.
     */
    @Override
    public void onDestroy() {
        // Cancel any remaining tasks.
        if (PlaylistStatus.SAVING != status) {
            // Are we currently loading the PlaylistStorage?
            // If so, cancel.
            if (null != playlistFile &&
                    (playlistFile.isPending() || playlistFile.isRunning())) {
                // Only reached when the last status is not SAVING, so a running save is left alone
                // while a pending or running load is marked cancelled.
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        // Are we currently expanding with the PlaylistExpander?
        // If so, cancel.
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            // A finished expander is not touched; only a pending or running one is cancelled.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles queued intents sequentially on the worker thread, so an EXPAND sent after a LOAD
     * sees the loaded playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            // Actions use the class-specific prefix, extras use the shared one; any other action
            // falls through and does nothing.
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(
                        "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                // 1000*60*60*24 equals 86,400,000 ms, computed in int without overflow and widened
                // to long.
                long maxAge = intent.getLongExtra(
                        "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        // default is 1 day (24 hours)
                        1000 * 60 * 60 * 24);
                // No loading happens for a null or empty filename; ERROR_LOADING is broadcast with
                // the filename, if any.
                if (null != playlistFilename && !"".equals
                        (playlistFilename)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);

                    // Cancellation means the CANCEL flag, a cancelled storage, or a cancelled
                    // expander left by an earlier EXPAND. This test comes first, so a cancel
                    // overrides a successful load.
                    if (cancelled || (null != playlistFile && playlistFile.isCancelled())
                            ||
                            (null != expander && expander.isCancelled())) {
                        setStatus(PlaylistStatus
                                .CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (null != loadedPlaylist) {
                        // tell the UI that the loaded playlist is available.
                        if (null != loadedPlaylist) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(
                                    "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent
                                    .CATEGORY_DEFAULT);
                            // Set before broadcasting so a receiver calling getCurrentPlaylist
                            // gets the loaded playlist.
                            currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra(
                                    "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
                                    playlistFilename);
                            sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the storage
                        // failed without throwing; receivers tell them apart by the status extra.
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(
                                "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent
                                .CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(
                                "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS",
                                status.name());
                        playlistNotLoadedIntent.putExtra(
                                "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", playlistFilename);
                        sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands the static current playlist, which a LOAD or setCurrentPlaylist must
                // provide first; if it is null, ERROR_EXPANDING goes out without identifiers.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = currentPlaylist;

                if (null != playlistToExpand) {
                    // Kept so the cancel and error broadcasts below name the playlist being
                    // expanded.
                    String currentPlaylistId = playlistToExpand.getId();
                    // Each id defaults to 0, an invalid resource id for which getStringArray
                    // throws Resources.NotFoundException, so all four extras are required.
                    int filesResId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent
                            .getStringExtra(
                                    "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes the empty-string test; if the save flag is true,
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(saveFilename) &&
                            intent.getBooleanExtra(
                                    "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist;
                    // A cancel already seen ends the job immediately with CANCELLED_EXPANDING and
                    // the playlist id, before any expander is made.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        expandedPlaylist = null;
                        return;
                    } else if (null != playlistToExpand) {
                        Resources resources;
                        expandedPlaylist = null;
                        resources = getResources();
                        if (null != resources) {
                            // Assigned to the field before building, so a CANCEL during the build
                            // can cancel it.
                            expander = new PlaylistExpander(playlistToExpand
                                    .getId(), playlistToExpand.getTitle());
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            if (null != expander) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray
                                        (titlesResId);
                                descriptions = resources.getStringArray
                                        (descriptionsResId);
                                trackTypes = resources.getStringArray
                                        (trackTypesResId);
                                // The expanded playlist copies id, title, load mode, play order,
                                // repeat mode and owner from the source; tracks come from the four
                                // resource arrays given to addTracks.
                                expandedPlaylist = expander
                                        .setLoadMode(playlistToExpand.getLoadMode())
                                        .setPlayOrder(playlistToExpand.getPlayOrder())
                                        .setRepeatMode(playlistToExpand.getRepeatMode())
                                        .setOwner(playlistToExpand.getOwner())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancel during the build overrides any playlist the build produced.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // tell the UI that a new expandedPlaylist is
                        // available.
                        if (null != expandedPlaylist) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(
                                    "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent
                                    .CATEGORY_DEFAULT);
                            // Set before broadcasting, as in LOAD, so receivers reading the static
                            // playlist find the expanded one.
                            currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(
                                    "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(playlistExpandedIntent);
                        }
                        // Saving happens on the worker right after the EXPANDED broadcast and
                        // produces its own SAVED or ERROR broadcast.
                        if (saveAfterExpand) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE uses the static playlist as it stands; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(
                        "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.action.CANCEL".equals
                    (action)) {
                // Nothing; cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Called on the main thread for every start request before queuing, so a CANCEL acts while the
     * worker is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags,
                              int startId) {
        // A cancel has to be handled here, as onHandleIntent only runs
        // after the current work is done.
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.action.CANCEL".equals
                    (action)) {
                // Once set, the flag aborts an EXPAND at its start and makes a finishing LOAD
                // report CANCELLED_LOADING.
                cancelled = true;
                if (null != playlistFile) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, after which IntentService quits its looper and
                // drops intents not yet handled.
                stopSelf();
            }
        }
        // The CANCEL intent is queued like any other, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
