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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41206_PlaylistManager extends IntentService {
    /**
     * Status of the manager. Determines what kind of action to take depending on the intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;



    /**
     * Storage and expander used by the current operation.
     */
    private volatile PlaylistStorage playlistFile;
    private volatile PlaylistExpander expander;

    /**
     * Cancellation flag.
     */
    private volatile boolean cancelled;



    /**
     * A static reference to a loaded or expanded playlist. When assigned, the rest
     * of the application should be able to access it.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() { return loadedPlaylist; };



    /**
     * Loads a playlist from a file.
     * @param filename Filename of the playlist to be loaded.
     * @param maxAgeMSecs If greater than 0 and the playlist is older than this duration, loadPlaylist returns null.
     * @return Returns the playlist loaded from file. If it's older than specified or if
     * it fails to load, return null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {

        Playlist playlist = null;
        playlistFile = new PlaylistStorage();

        if (playlistFile != null) {
            try {
                // Time is taken before loading, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If loading is cancelled or fails without throwing, the status is left as set by
                // the caller and null is returned.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Loading was neither cancelled nor failed.
                    long age = now - playlistFile.timestamp;
                    // A maxAgeMSecs of zero or less turns the age check off. A negative age means
                    // the stored timestamp is later than now, and it also counts as stale. With
                    // the default maxAgeMSecs of 86400000 (24 hours), a file saved 25 hours ago
                    // has an age of 90000000 and is STALE.
                    if (maxAgeMSecs > 0 && (age < 0 || age > maxAgeMSecs)) {
                        // Playlist is too old. We'll return null and update the status flag.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is kept apart from other read errors so receivers can tell the
                // two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }




    /**
     * Gets the current status of the playlist manager from shared preferences.
     * @param context A context. (Should inherit from android.content.ContextWrapper.)
     * @return Either the status recorded in shared preferences or the default value of PlaylistStatus.UNKNOWN if
     * there is some problem retrieving it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Same preferences file and key as setStatus; they must stay in step.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }




    /**
     * Set the PlaylistManager's loadedPlaylist field.
     * @param playlist The playlist to set loadedPlaylist to.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }





    /**
     * Saves the playlist to the specified file and broadcasts the result.
     * @param playlist An expanded playlist object.
     * @param filename Filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStorage(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent saved = new Intent();
                saved.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(saved);
                // Returns so the error reporting below runs only when a precondition fails or save
                // throws.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }





    /**
     * Sets the current status of the playlist manager and records it in a shared preferences object.
     * @param status Some member of the PlaylistStatus enum.
     */
    private void setStatus (PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Status is stored by its enum name, and readStatus parses it back with valueOf,
                // so both must use the same PlaylistStatus constant names.
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so once setStatus returns, readStatus from another
                // thread sees the new value.
                editor.commit();
            }
        }

    }





    /**
     * Creates and broadcasts a playlist manager error message.
     * @param filename The source filename. Can be null.
     * @param playlistId The source playlist ID. Can be null.
     */
    private void  broadcastError(String filename, String playlistId) {

        Intent error = new Intent();
        error.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the current status, so callers must call setStatus before
        // broadcastError.
        error.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            error.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }







    /**
     * Returns true if the playlist manager is expanding a playlist.
     * @param context A context. (Should inherit from android.content.ContextWrapper.)
     * @return True if the playlist manager is expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last status set by any instance of this
        // service.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }




    /**
     * Returns true if the playlist manager is either loading or expanding a playlist.
     * @param context Some context (implement android.content.ContextWrapper).
     * @return True if the playlist manager is either loading or expanding a playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }






    /**
     * Returns true if the playlist manager is either saving or expanding a playlist.
     * @param context Some context (implement android.content.ContextWrapper).
     * @return True if the playlist manager is either saving or expanding a playlist, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



    /**
     * The name is used for the worker thread.
     */
    public Audio41206_PlaylistManager() {
        super("Audio41206_PlaylistManager");
    }




    @Override
    public void onCreate() {
        super.onCreate();
    }




    @Override
    public void onDestroy() {

        // A save in progress is not interrupted: only a pending or running load is marked
        // cancelled, while an expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }






    /**
     * The operation is different depending on the action of the received intent: load, expand or save.
     * IntentService ensures that only one operation is conducted at a time.
     *
     * Cancellation requests are handled in onStartCommand.
     *
     * @param intent The request to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                long maxAgeMSecs = intent.getLongExtra(
                        "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMSecs);
                    // Cancellation is checked after loading, so a playlist loaded while a cancel
                    // arrived is neither published nor broadcast.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction(
                                        "com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before the broadcast so receivers can read it through
                                // getLoadedPlaylist.
                                loadedPlaylist = playlist;
                                loadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadIntent);
                            }
                        } else {
                            Intent notLoadIntent = new Intent();
                            notLoadIntent.setAction(
                                    "com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the load stopped without an
                            // exception.
                            notLoadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
                            notLoadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(notLoadIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist already published by an earlier LOAD; with none,
                // it ends in ERROR_EXPANDING with no ID.
                Playlist incompletePlaylist = loadedPlaylist;
                if (incompletePlaylist != null) {
                    String playlistId = incompletePlaylist.getId();
                    int filenameResourceId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResourceId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionResourceId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeResourceId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    boolean save = false;
                    String filename = intent.getStringExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test; savePlaylist then reports
                    // ERROR_SAVING.
                    if (! "".equals(filename)) {
                        save = intent.getBooleanExtra(
                                "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.getId());
                        return;
                    } else if (incompletePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(incompletePlaylist.getId(), incompletePlaylist.getTitle());
                            if (expander != null) {
                                String[] files = res.getStringArray(filenameResourceId);
                                String[] titles = res.getStringArray(titleResourceId);
                                String[] descriptions = res.getStringArray(descriptionResourceId);
                                String[] trackTypes = res.getStringArray(trackTypeResourceId);
                                expandedPlaylist = expander.setLoadMode(incompletePlaylist.getLoadMode())
                                        .setPlayOrder(incompletePlaylist.getPlayOrder())
                                        .setRepeatMode(incompletePlaylist.getRepeatMode())
                                        .setOwner(incompletePlaylist.getOwner())
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the expander during build takes precedence over any
                    // playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(
                                    "com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the incomplete one before receivers
                            // are notified.
                            loadedPlaylist = expandedPlaylist;
                            expandIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.getId());
                            sendBroadcast(expandIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so a failed save does not
                        // undo the expansion; it is reported as a separate ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, playlistId);
                    }
                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is currently published; with none, the result is
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, while onHandleIntent runs on the worker
     * thread one intent at a time. A CANCEL handled only in onHandleIntent would wait behind the
     * operation it is meant to stop, so the flags are set here, where a running load or expansion
     * can see them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41206.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued after stopSelf; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
