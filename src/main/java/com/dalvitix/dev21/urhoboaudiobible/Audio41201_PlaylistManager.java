/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each result as a broadcast. A load reads a stored playlist through PlaylistStorage
 * and accepts it only within a maximum age, making it the static current playlist. An expand
 * rebuilds that playlist from four string-array resources and may then save it, and a save writes
 * the current playlist through PlaylistStorage. Each status change is kept in a field and in
 * shared preferences, which the static queries read. A cancel intent is handled in onStartCommand,
 * and a cancel seen at the start of an expand is reported once by the final check rather than by
 * returning early.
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
 * Queued intents run in arrival order on one worker thread, so a load, then an expand, then a save
 * act on the same static playlist in that order.
 */
public class Audio41201_PlaylistManager extends IntentService {

    // Actions
    public static final String ACTION_LOAD = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.action.CANCEL";

    // Broadcasts
    public static final String PLAYLIST_LOADED_BROADCAST = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.ERROR";
    // Extras
    public static final String EXTRA_FILENAME = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * These keys have no class number, unlike the action, broadcast and preference names, so the
     * same extras are built whichever action is targeted.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preferences
    private static final String PLAYLIST_MANAGER_PREFS = "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager";
    /**
     * Key for the status enum name, written by setStatus and read by readStatus.
     */
    private static final String STATUS_PREF = "STATUS";

    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Storage task of the latest load or save, replaced by each loadPlaylist and savePlaylist
     * call. It is volatile because the main thread marks it cancelled in onStartCommand and
     * onDestroy while the worker thread uses it.
     */
    private volatile PlaylistStorage playlistStore;

    /**
     * Builder from the latest expand. It persists after that expand, so a later load's
     * cancellation check also consults it.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and not reset here, so every later load or expand on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus. broadcastError, the not-loaded broadcast and the cancel
     * check after an expand all read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The most recently loaded or expanded playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Static, so it is shared across service instances and with callers of the accessors. It
     * changes only on a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;



    /**
     * Returns the persisted status, or UNKNOWN if nothing was stored. It reads preferences rather
     * than the field, so it works while no service is running. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper cw) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            retVal = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    /**
     * An expand that saves afterwards goes from EXPANDING to SAVING, so this stays true through
     * both phases.
     */
    static boolean isSavingOrExpanding (ContextWrapper cw) {
        boolean retVal = false;
        PlaylistStatus status = readStatus(cw);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * True while the current playlist may still be replaced by this service.
     */
    static boolean isLoadingOrExpanding (ContextWrapper cw) {
        boolean retVal = false;
        PlaylistStatus status = readStatus(cw);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            retVal = true;

        }
        return retVal;
    }

    static boolean isExpanding (ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }



    /**
     * Returns the stored playlist only when fresh, setting FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled or failed store that does not throw yields null and leaves the
     * caller's LOADING status as it was.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {

        Playlist retVal = null;

        playlistStore = new PlaylistStorage();
        if (playlistStore != null) {


            try {

                // The time is taken before reading, so the age is measured from the start of the
                // request.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // Nothing is used if the load was cancelled or failed
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {

                    long playlistAge = currentTimeMillisecs - playlistStore.timestamp;
                    // Example: with a maximum of 86400000 ms and a timestamp 90000000 ms before
                    // now, the age exceeds the maximum and the result is STALE. A future timestamp
                    // gives a negative age and is also STALE, and a maximum of zero or less
                    // disables the check.
                    if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retVal = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException fnfe) {

                // The playlist file has not been created yet.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {

                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return retVal;
    }



    /**
     * The name given to IntentService labels its worker thread.
     */
    public Audio41201_PlaylistManager() {
        super("Audio41201_PlaylistManager");
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }



    @Override
    public void onDestroy() {
        // While SAVING, the store is left to run. Otherwise a pending or running load is stopped
        // through its state field, and the expander through cancel().
        if (status != PlaylistStatus.SAVING) {
            // Do not cancel saving operations in progress
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }



    @Override
    protected void onHandleIntent (Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is persisted before reading starts, so readStatus callers see the load
                // in progress.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the default maximum age is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename is reported as ERROR_LOADING without attempting a load.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after loadPlaylist returns, so a cancel during the load overrides
                    // any result. The expander is checked too because it survives from an earlier
                    // expand.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        // Loading was cancelled

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (loadedPlaylist != null) {


                        if (loadedPlaylist != null) {
                            final Intent playlistBroadcast = new Intent();
                            playlistBroadcast.setAction(PLAYLIST_LOADED_BROADCAST);
                            playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is set before broadcasting, so receivers
                            // calling getCurrentPlaylist see the loaded list.
                            currentPlaylist = loadedPlaylist;

                            playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(playlistBroadcast);
                        }


                    } else {

                        // Reached when loadPlaylist returned null without a cancel, for example
                        // when the playlist was STALE or NOT_FOUND, and the status extra says
                        // which.
                        final Intent playlistBroadcast = new Intent();
                        playlistBroadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
                        playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistBroadcast);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The static playlist is read once, so a concurrent setCurrentPlaylist cannot
                // alter it during the expand.
                final Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.getId();

                    // Each extra must name a string-array resource, and the four arrays go
                    // together into addTracks.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding;
                    // Saving afterwards requires the flag and a filename other than empty.
                    // savePlaylist also rejects a null filename.
                    saveAfterExpanding = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel received before this intent ran is reported here without reading
                    // any resources. There is no return, so control continues to the final check
                    // below.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.getId());

                    } else if (originalPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {

                            // Stored in the field before the build, so onStartCommand or onDestroy
                            // can cancel it while tracks are added.
                            playlistExpander = new PlaylistExpander(originalPlaylist.getId(), originalPlaylist.getTitle());
                            if (playlistExpander != null) {

                                final String files[], titles[], descriptions[], trackTypes[];

                                files = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                trackTypes = resources.getStringArray(trackTypesResID);

                                // Keeps the original load mode, repeat mode, shuffle mode and owner,
                                // then takes the tracks built from the four arrays.
                                expandedPlaylist = playlistExpander.setLoadMode(originalPlaylist.getLoadMode())
                                        .setRepeatMode(originalPlaylist.getRepeatMode())
                                        .setPlayOrder(originalPlaylist.getPlayOrder())
                                        .setOwner(originalPlaylist.getOwner())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();

                            }

                        }

                    }

                    // This check catches both an early cancel and one during the build. The status
                    // test stops an early cancel, already broadcast above, from being broadcast a
                    // second time.
                    if (cancelled || ((playlistExpander != null) && playlistExpander.isCancelled())) {

                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }


                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent playlistBroadcast = new Intent();
                            playlistBroadcast.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers read the expanded list.
                            currentPlaylist = expandedPlaylist;

                            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
                            sendBroadcast(playlistBroadcast);
                        }
                        // The save follows the expanded broadcast, moving the status from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);

                    }

                } else {

                    // No current playlist means nothing to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // SAVING is also set here, so it is recorded even if savePlaylist rejects its
                // input and goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Only the static current playlist is ever saved, and the intent provides just the
                // filename.
                final Playlist playlistToSave = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand

            }

        }

    }



    /**
     * Runs on the main thread as soon as an intent is delivered, so a cancel reaches a load or
     * expand already running on the worker thread. The cancel intent still goes to super and is
     * queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service triggers onDestroy, which cancels again any task still
                // pending or running.
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }



    /**
     * Saves the playlist to filename through a new PlaylistStorage and broadcasts PLAYLIST_SAVED.
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);
            // The new store becomes the target of any later cancel or onDestroy.
            playlistStore = new PlaylistStorage(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent playlistBroadcast = new Intent();
                playlistBroadcast.setAction(PLAYLIST_SAVED_BROADCAST);
                playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(playlistBroadcast);
                // Returning here skips the error path that follows.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }




    /**
     * Sets the field and persists the enum name with commit, a synchronous write, so readStatus
     * sees the new value at once.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefEdit = sharedPrefs.edit();
            if (prefEdit != null) {
                prefEdit.putString(STATUS_PREF, status.name());
                prefEdit.commit();
            }
        }
    }



    /**
     * Broadcasts ERROR_BROADCAST with the current status field, so the status must already be set.
     * The filename and id are included only when they are not null.
     */
    private void broadcastError (String filename, String playlistId) {
        final Intent playlistBroadcast = new Intent();
        playlistBroadcast.setAction(ERROR_BROADCAST);
        playlistBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        playlistBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(playlistBroadcast);
    }



}
