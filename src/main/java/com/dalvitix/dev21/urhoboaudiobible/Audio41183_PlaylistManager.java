/*
 * Handles playlist load, expand and save requests in sequence on the IntentService worker thread
 * and announces each result by broadcast. Loading reads a stored playlist, keeps it only when its
 * timestamp is within a maximum age, and sets it as the static currentPlaylist. Expanding rebuilds
 * that current playlist from four string-array resources and may save the result. Each step
 * records a PlaylistStatus both in a field and in private shared preferences, which readStatus and
 * the static status helpers read back. Cancellation arrives through onStartCommand on the main
 * thread and flags the running tasks via volatile fields.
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

/*
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 * PlaylistManager responds to intents to:
 * -> Load a playlist
 * -> Expand a playlist
 * -> Save a playlist
 *
 * PlaylistManager keeps track of the status of the current operation and
 * broadcasts results
 */
public class Audio41183_PlaylistManager extends IntentService {
    // Intent actions and extras
    public static final String ACTION_LOAD = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager.action.LOAD";
    /**
     * Action strings include this class's own segment, so the equals checks in onHandleIntent
     * match only intents built with these constants; ACTION_LOAD above follows the same pattern.
     */
    public static final String ACTION_SAVE = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager.action.CANCEL";
    /**
     * Extra keys leave out that class-specific segment. EXTRA_FILENAME gives the playlist file for
     * load and save and is repeated in result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * A long value; zero or below disables the freshness test in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras are string-array resource ids used when expanding; an absent one is
     * read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Takes effect only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Result broadcasts use category DEFAULT; LOADED and SAVED include the filename, EXPANDED the
     * playlist id, and ERROR the status with any known filename or playlist id.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager.broadcast.ERROR";
    /**
     * Private preferences file name; the status is stored there under PREFS_STATUS, so it persists
     * beyond this service instance.
     */
    private static final String PREFS_PLAYLIST_MANAGER = "com.dalvitix.dev21.urhoboaudiobible.Audio41183.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static and therefore shared within the process and kept after the service is destroyed;
     * successful LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand on the main thread accesses these while onHandleIntent reads
     * them on the worker thread. Each load and each save assigns a new playlistFile.
     */
    private volatile PlaylistStorage playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never reset in this class.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio41183_PlaylistManager() {
        super("Audio41183_PlaylistManager");
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives back the stored playlist only if it loaded without cancellation or failure and is
     * young enough; otherwise null, with the cause left in the status. When storage reports
     * cancellation or failure without throwing, the status is not changed here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long age, t;
        Playlist playlist = null;
        /*
         * The [Load] action:
         * Loads the playlist from the specified file and restores the playlist object
         * if it is not older than maxAgeMillis.
         *
         */
        playlistFile = new PlaylistStorage();
        if (playlistFile != null) { 	// Should always TRUE!
            try {
                // The time is taken before the load, so reading time is excluded from the age.
                t = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // No action is taken here; onHandleIntent tests cancellation itself afterwards.
                if (playlistFile.isCancelled() || playlistFile.isFailed())    // Cancelled or failed
                    ;
                else {    // File loaded
                    // Check age
                    age = t - playlistFile.timestamp;
                    // Example: with the one-day default of 86,400,000 ms, a file stamped three
                    // hours ago has age 10,800,000 and is used (FRESH), while one stamped 30 hours
                    // ago has 108,000,000 and gives STALE. A future timestamp gives a negative age
                    // and STALE unless maxAgeMillis is zero or less.
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else    // stale
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch has to come first to
                // give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return  playlist;
    }

    /*
     * Reads the last play status from preferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Usable from any ContextWrapper, since it reads the persisted value, not a live instance;
        // UNKNOWN when nothing was stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read saved status
        SharedPreferences shared_preferences = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        // The stored text must equal a PlaylistStatus constant name, because valueOf throws
        // IllegalArgumentException otherwise.
        if (shared_preferences != null && shared_preferences.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(shared_preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Allows another component to provide the playlist that ACTION_EXPAND and ACTION_SAVE use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. On success it sets SAVED and
     * broadcasts PLAYLIST_SAVED; otherwise it reaches ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        /*
         * The [Save] action:
         * Persists the playlist object to the given file
         * and broadcasts the PLAYLIST_SAVED message if successful
         *
         */
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This new storage object replaces playlistFile, the one checked by onDestroy and
            // onStartCommand.
            playlistFile = new PlaylistStorage(playlist);
            if (playlistFile == null)    // Should never be TRUE!
                return;
            try {
                // Save to file
                playlistFile.save(this, filename);

                // File saved
                // Set status
                setStatus(PlaylistStatus.SAVED);

                // Broadcast status
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast_intent);
                // Returning keeps the success path from reaching the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException thrown by save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences in step, so static queries from other components agree
     * with this instance.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Save status
        SharedPreferences shared_preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (shared_preferences != null) {   // Should always be TRUE
            SharedPreferences.Editor shared_preferences_editor = shared_preferences.edit();
            if (shared_preferences_editor != null) {
                shared_preferences_editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                shared_preferences_editor.commit();
            }
        }
    }

    /**
     * Either argument may be null, and only non-null ones become extras. The status extra is read
     * from the field, so the failure status must be set beforehand.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        sendBroadcast(broadcast_intent);
    }

    /**
     * Uses the persisted status, so it reflects the last recorded step even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancels a pending or running storage task unless status is SAVING, and cancels a pending or
     * running expander.
     */
    @Override
    public void onDestroy() {
        // Stop any waiting
        if (status != PlaylistStatus.SAVING &&
            playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = TaskState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Executes on the worker thread, handling queued intents one at a time; a null intent or an
     * unknown action is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so isLoadingOrExpanding is true
                // throughout this branch.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);  // default 1 day old
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist;
                    playlist = loadPlaylist(filename, max_age);
                    // Cancellation is checked before the result, so a cancel during the load
                    // yields CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                                     (expander != null && expander.isCancelled())) {   // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {    // Loaded
                        // Broadcast status
                        if (playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist; stale, missing or
                            // failed loads leave the previous one.
                            currentPlaylist = playlist;
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast_intent);
                        }
                    }
                    else {  // Not loaded
                        // The status sent is what loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when storage failed without throwing.
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast_intent);
                    }
                }
                else {  // filename not provided
                    // A null or empty filename ends as ERROR_LOADING; a null one produces an error
                    // broadcast without a filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                /*
                 * Task for ACTION_EXPAND
                 * Create the expanded playlist using the currentPlaylist that has already been
                 * loaded.
                 * If requested, save it to file and broadcast PLAYLIST_SAVED if successful
                 *
                 */
                setStatus(PlaylistStatus.EXPANDING);
                // A playlist must already be set by a load or setCurrentPlaylist; otherwise the
                // branch stops with ERROR_EXPANDING and an id-less error broadcast.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlist_id = playlist.getId();
                // Missing ids default to 0, so callers supply all four string-array ids.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, after which savePlaylist reports
                // ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlistExpanded = null;   // The expanded playlist
                // A cancel received before this point stops the branch before any building.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    return;
                }
                else if (playlist != null) {
                    // Get resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it during
                        // the build.
                        expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                        // Expand
                        if (expander != null) {

                            String[] files = resources.getStringArray(files_res_id);
                            String[] titles = resources.getStringArray(titles_res_id);
                            String[] descriptions = resources.getStringArray(descriptions_res_id);
                            String[] track_types = resources.getStringArray(track_type_res_id);
                            // Load mode, play order, repeat mode and owner come from the current
                            // playlist; then the tracks from the four arrays are added and build
                            // returns the new playlist.
                            playlistExpanded = expander.setLoadMode(playlist.getLoadMode()).setPlayOrder(playlist.getPlayOrder())
                                    .setRepeatMode(playlist.getRepeatMode()).setOwner(playlist.getOwner())
                                    .addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // A cancelled expander overrides a built result, so output produced after a cancel
                // is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                }
                else if (playlistExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
                else {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlistExpanded != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before broadcasting, so receivers calling
                        // getCurrentPlaylist get the expanded playlist.
                        currentPlaylist = playlistExpanded;
                        broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.getId());
                        sendBroadcast(broadcast_intent);
                    }
                    // Saving follows the EXPANDED broadcast, so receivers get EXPANDED first, then
                    // SAVED or ERROR.
                    if (save)
                        savePlaylist(playlistExpanded, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // An invalid save request still passes through SAVING before savePlaylist sets
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio41183_PlaylistManager.getCurrentPlaylist(),
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread for each intent before it is queued, so a cancel can reach the
     * task running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag and both task objects are marked before stopSelf, so the worker notices at
            // its next check.
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = TaskState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Requests that the system stop the service, which triggers onDestroy.
            stopSelf();
        }
        // The cancel intent is still handed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
