/*
 * Handles playlist jobs in sequence on the IntentService worker thread: it loads a playlist file,
 * expands the current playlist with tracks built from string-array resources, and saves it.
 * Progress is tracked through setStatus, which stores the status in a field and in private shared
 * preferences, where the static query helpers read it. Each outcome is announced by broadcast,
 * either a success action or BROADCAST_ERROR carrying the status name. A successful load or expand
 * replaces the static current playlist used by later expand and save jobs. Cancel intents are
 * handled in onStartCommand on the main thread, which sets a flag and cancels the active tasks for
 * the worker to notice.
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
 * The fields below are written by the worker thread in onHandleIntent and read by onStartCommand
 * and onDestroy on the main thread, hence volatile.
 */
public class Audio41195_PlaylistManager extends IntentService {
    /**
     * This instance's status; broadcasts read this field, while the static helpers read the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held so a cancel or onDestroy can stop the expander during a build.
     */
    private volatile PlaylistExpander expander = null;
    /**
     * Each load or save replaces this, so a cancel reaches the task in use.
     */
    private volatile PlaylistStorage storage = null;
    /**
     * Only a cancel intent sets this, and nothing here resets it, so it stays true until this
     * instance ends.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it survives the service instance; written after a successful load or expand and
     * read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Yields a playlist only if storage finishes without cancel or failure and the data is within
     * the age limit; otherwise yields null, having set STALE, NOT_FOUND or ERROR_LOADING, or
     * leaving the caller's status when the storage task was cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        storage = new PlaylistStorage();
        if (storage != null) {
            try {
                // Read before loading, so the age counts from the start of the load.
                final long currentTimeMillis = System.currentTimeMillis();
                storage.load(Audio41195_PlaylistManager.this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    long playlistAgeMillis = currentTimeMillis - storage.timestamp;
                    // Zero or a negative max age disables the check. With a limit of 86,400,000
                    // (24 hours) and a file saved 30 hours ago, the age is 108,000,000, which
                    // exceeds the limit, so STALE is set and null returned; a future timestamp
                    // gives a negative age and also counts as stale.
                    if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = storage.toPlaylist(Audio41195_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Lets other components ask for the job state without holding the service, by reading the
     * preferences file named by LOGTAG. With no stored key the result is UNKNOWN; the stored text
     * is passed to valueOf, so it must be an enum constant name, as setStatus writes it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(Audio41195_PlaylistManager.Constants.LOGTAG, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(Audio41195_PlaylistManager.Constants.PREF_NAME_STATUS)) {
            result =
                PlaylistStatus.valueOf(
                    sharedPrefs.getString(
                        Audio41195_PlaylistManager.Constants.PREF_NAME_STATUS,
                        PlaylistStatus.UNKNOWN.name()
                    )
                );
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist cp) {
        currentPlaylist = cp;
    }

    /**
     * Writes the playlist through a new storage task and announces BROADCAST_PLAYLIST_SAVED; bad
     * input or an IOException instead leads to ERROR_SAVING and an error broadcast with the
     * filename, possibly null.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
        boolean saveFailed = false;

        // A null playlist or a null or empty filename is treated as a failure before any storage
        // task is made.
        if (playlist == null || savePlaylistFilename == null || "".equals(savePlaylistFilename)) {
            saveFailed = true;
        }

        if (!saveFailed) {
            setStatus(PlaylistStatus.SAVING);

            // Putting the task in the field lets a cancel reach it; onDestroy leaves it running
            // while the status is SAVING.
            storage = new PlaylistStorage(playlist);
            if (storage != null) {
                try {
                    storage.save(Audio41195_PlaylistManager.this, savePlaylistFilename);
                    // The status is committed before broadcasting, so receivers that check
                    // getStatus find SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // send a broadcast indicating the playlist has been saved.
                    final Intent intent = new Intent();
                    intent.setAction(Constants.BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(Constants.EXTRA_FILENAME, savePlaylistFilename);
                    sendBroadcast(intent);
                }
                catch (IOException e) {
                    saveFailed = true;
                    e.printStackTrace();
                }
            }
        }

        if (saveFailed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFilename, null);
        }
    }

    /**
     * Sets the field, then stores the name; commit is synchronous, so a getStatus call made after
     * this returns reads the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences(Constants.LOGTAG, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(Constants.PREF_NAME_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Uses the current status field for the status extra, so setStatus has to come first; filename
     * and playlist id are included only if non-null.
     */
    private void broadcastError(String savePlaylistFilename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(Constants.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(Constants.EXTRA_STATUS, status.name());
        if (savePlaylistFilename != null) {
            errorIntent.putExtra(Constants.EXTRA_FILENAME, savePlaylistFilename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * Names the IntentService worker thread after the simple class name.
     */
    public Audio41195_PlaylistManager() {
        super(Audio41195_PlaylistManager.class.getSimpleName());
    }

    /**
     * These helpers read the stored status, so they reflect the most recent write by any instance
     * of this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return Audio41195_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio41195_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = Audio41195_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish; other pending or running storage tasks are
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = TaskState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Chooses the job by action; intents are taken one by one in the order received, so the shared
     * task fields always refer to the job being run.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean savePlaylistAfterExpand = false;
        String savePlaylistFilename = null;

        if (intent != null) {
            final String action = intent.getAction();

            if (Constants.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist loadedPlaylist = null;

                final String loadFromFilename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                // If the extra is absent, the limit is 24 × 3,600,000 = 86,400,000 ms.
                final long maxPlaylistAgeMillis = intent.getLongExtra(Constants.EXTRA_MAX_AGE_MILLISECS, Constants.MILLISECS_PER_HOUR * 24);
                if (loadFromFilename == null || "".equals(loadFromFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFromFilename, null);
                }
                else {
                    loadedPlaylist = loadPlaylist(loadFromFilename, maxPlaylistAgeMillis);

                    // Cancellation takes priority over a loaded playlist; the expander check may
                    // see one left by an earlier expand in this instance.
                    if (
                        cancelled ||
                        (storage != null && storage.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFromFilename, null);
                    }
                    else if (loadedPlaylist != null) {
                        // send a broadcast indicating the playlist has been loaded
                        if (loadedPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(Constants.BROADCAST_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getCurrentPlaylist sees the loaded playlist.
                            setCurrentPlaylist(loadedPlaylist);
                            intent2.putExtra(Constants.EXTRA_FILENAME, loadFromFilename);
                            sendBroadcast(intent2);
                        }
                    }
                    else {
                        // send a broadcast indicating the playlist was not loaded
                        final Intent intent2 = new Intent();
                        // Covers a stale, missing or unreadable file; the status extra says which.
                        intent2.setAction(Constants.BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(Constants.EXTRA_STATUS, status.name());
                        intent2.putExtra(Constants.EXTRA_FILENAME, loadFromFilename);
                        sendBroadcast(intent2);
                    }
                }
            }
            else if (Constants.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;

                final Playlist playlistToExpand = getCurrentPlaylist();
                // Expansion needs a playlist from an earlier load or expand; without one, an error
                // carrying neither id nor filename is broadcast.
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // Get states passed in intent
                    final String playlistId = playlistToExpand.getId();
                    // Each id falls back to 0 when missing; all four have to be string-array
                    // resources or getStringArray throws Resources.NotFoundException.
                    final int audioFilesResourceId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
                    savePlaylistFilename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                    // An empty filename disables saving even when the flag is set; a missing
                    // filename is not caught here and is rejected later by savePlaylist with
                    // ERROR_SAVING.
                    savePlaylistAfterExpand = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before the build begins stops the job here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        return;
                    }
                    else if (playlistToExpand != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building, so a cancel from the main
                            // thread can interrupt it.
                            expander = new PlaylistExpander(
                                playlistToExpand.getId(), playlistToExpand.getTitle()
                            );
                            if (expander != null) {
                                final String[] fileUris = resources.getStringArray(audioFilesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // The settings are copied from the playlist being expanded; its tracks
                                // are built from the four arrays.
                                expandedPlaylist =
                                    expander
                                        .setLoadMode(playlistToExpand.getLoadMode())
                                        .setPlayOrder(playlistToExpand.getPlayOrder())
                                        .setRepeatMode(playlistToExpand.getRepeatMode())
                                        .setOwner(playlistToExpand.getOwner())
                                        .addTracks(fileUris, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during the build is reported even if build returned a playlist,
                    // which is then dropped.
                    if (
                        (expander != null && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // send a broadcast indicating the playlist has been expanded
                        if (expandedPlaylist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(Constants.BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            intent2.putExtra(Constants.EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(intent2);
                        }

                        // The save uses this intent's filename, and its statuses overwrite
                        // EXPANDED.
                        if (savePlaylistAfterExpand) {
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (Constants.ACTION_SAVE.equals(action)) {
                // If no playlist is current, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylistFilename = intent.getStringExtra(Constants.EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), savePlaylistFilename);
            }
            else if (Constants.ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread as the intent arrives and before it is queued, so a cancel can
     * stop a running job instead of waiting for it to end.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if  (Constants.ACTION_CANCEL.equals(action)) {
                // The flag is raised before the tasks are cancelled, so the worker sees it at its
                // next check even after switching tasks.
                cancelled = true;
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The stop triggers onDestroy, which cancels whatever task is still pending or
                // running.
                this.stopSelf();
            }
        }

        // The superclass still enqueues the intent; for CANCEL, onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * LOGTAG doubles as the name of the preferences file for the status; extra keys use a shared
     * prefix, whereas actions and broadcasts include the class-specific segment.
     */
    private class Constants {
        public static final String LOGTAG =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager";

        public static final String EXTRA_FILENAME =
            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME";
        public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID";
        public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID";
        public static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID";
        public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String EXTRA_STATUS =
            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS";
        public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        public static final String ACTION_LOAD =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.action.LOAD";
        public static final String ACTION_EXPAND =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.action.EXPAND";
        public static final String ACTION_SAVE =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.action.SAVE";
        public static final String ACTION_CANCEL =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.action.CANCEL";

        public static final String BROADCAST_PLAYLIST_LOADED =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String BROADCAST_PLAYLIST_SAVED =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String BROADCAST_ERROR =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.ERROR";

        /**
         * Preference key for the stored status name, used by setStatus and getStatus.
         */
        public static final String PREF_NAME_STATUS = "STATUS";

        /**
         * One hour in milliseconds: 60 × 60 × 1,000.
         */
        public static final long MILLISECS_PER_HOUR = 3600000;
    }
}
