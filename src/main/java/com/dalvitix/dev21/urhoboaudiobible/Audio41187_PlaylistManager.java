/*
 * Manages a playlist in the background: it loads one from a file, expands the current one with
 * tracks from string-array resources, and saves it, each on request by an intent action. Queued
 * intents are handled one at a time on the IntentService worker thread, while onStartCommand sees
 * each intent first on the main thread so a CANCEL can stop running work. Each step stores its
 * status in a field and in SharedPreferences for the static readStatus helpers, and broadcasts
 * report results. The working playlist sits in a static field reached through the getter and
 * setter.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41187_PlaylistManager extends IntentService {

    /**
     * One playlist shared across instances and with callers of the static getter and setter; LOAD
     * and a successful EXPAND overwrite it, and EXPAND and SAVE start from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcasts copy it into their STATUS extra, so it has to be updated first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Keeps the latest load or save task reachable so main-thread code in onStartCommand and
     * onDestroy can mark it cancelled mid-run.
     */
    private volatile PlaylistStorage store;
    private volatile PlaylistExpander expander;

    /**
     * Only onStartCommand sets this, on a CANCEL, and nothing here resets it, so a LOAD or EXPAND
     * still running in this instance finishes as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audio41187_PlaylistManager() {
        super("Audio41187_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return Audio41187_PlaylistManager.currentPlaylist;
    }

    /**
     * Yields a playlist only for a fresh file loaded without cancellation or failure; every other
     * path yields null, leaving status NOT_FOUND, ERROR_LOADING, STALE, or the caller's LOADING
     * when the task was cancelled or failed. Reading the clock before loading keeps load time out
     * of the measured age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
        Playlist playlist = null;
        store = new PlaylistStorage();
        if (store != null) {
            try {
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);
                // The task state may have been set to cancelled from the main thread; no status is
                // written here, leaving the caller to pick CANCELLED_LOADING or
                // PLAYLIST_NOT_LOADED.
                if (store.isCancelled() || store.isFailed()) {
                    // Subthread cancelled or error loading
                } else {
                    long fileAge = currentTime - store.timestamp;
                    // A zero or negative maxAgeMsecs turns the age check off; a negative age,
                    // meaning a timestamp later than now, is treated as stale. Example:
                    // maxAgeMsecs 3,600,000 and a file stamped two hours ago gives age 7,200,000,
                    // so STALE and null.
                    if (maxAgeMsecs > 0  &&  (fileAge < 0  ||  fileAge > maxAgeMsecs) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede IOException, of which FileNotFoundException is a
                // subclass, or Java rejects it as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Other components call this to learn the service state from the value setStatus committed;
     * with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper CW) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = CW.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager", MODE_PRIVATE);
        if (prefs != null  &&  prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // Enum.valueOf throws IllegalArgumentException when the stored text names no
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    /**
     * Installs the playlist that later EXPAND or SAVE requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio41187_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * On success it broadcasts PLAYLIST_SAVED and returns early; a null playlist, a null or empty
     * filename, or an IOException all reach the ERROR_SAVING status and an ERROR broadcast with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null  &&  filename != null  &&  !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new PlaylistStorage(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                // SAVED is committed ahead of the broadcast so receivers polling readStatus
                // already see it.
                setStatus(PlaylistStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the STATUS preference in step; the preferences file name and key must
     * match those in readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() blocks until written, so the stored status is current before the caller
                // goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra reflects the field at call time, so callers set their failure status
     * beforehand; filename and playlist ID extras appear only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    // Helper methods
    static boolean isExpanding(ContextWrapper CW) {
        return (readStatus(CW) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper CW) {
        PlaylistStatus status = readStatus(CW);
        return (status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper CW) {
        PlaylistStatus status = readStatus(CW);
        return (status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called on the main thread after stopSelf or when the worker's queue is empty. A storage task
     * is cancelled only when status is not SAVING, so a save under way can finish; a pending or
     * running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel unfinished storage work unless a save is in progress
        if (status != PlaylistStatus.SAVING  &&  store != null  &&  (store.isPending() || store.isRunning())  ) {
            store.state = TaskState.CANCELLED;
        }

        if (expander != null  &&  (expander.isPending() || expander.isRunning()) ) {
            expander.cancel();
        }

        // The service is no longer used and is being destroyed
        super.onDestroy();
    }

    // Handles the actions requested by intents sent to the service
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and unrecognised actions are passed over without any status change.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.action.LOAD".equals(action)  ) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                // 24*60*60*1000 evaluates as an int to 86,400,000, well inside int range, before
                // widening to long.
                long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);    // 1 day
                if (filename != null  &&  !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // A CANCEL processed on the main thread can land while loadPlaylist runs, so
                    // the flag and both task fields are checked; the expander field may still hold
                    // a task from an earlier EXPAND.
                    if (cancelRequested || (store != null  &&  store.isCancelled()) || (expander != null  &&  expander.isCancelled()) ) {   // Subthread cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only by a fresh non-null result,
                            // before broadcasting, so receivers can fetch it right away.
                            Audio41187_PlaylistManager.currentPlaylist = result;
                            loadedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers read the cause from this extra: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the task failed without an exception.
                        notLoadedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // No storage task is created for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.action.EXPAND".equals(action)  ) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist put in place by LOAD or setCurrentPlaylist;
                // if there is none, ERROR_EXPANDING is broadcast without an ID.
                Playlist playlist = Audio41187_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // Each missing ID defaults to 0, which is never a valid resource ID, so
                    // getStringArray throws Resources.NotFoundException unless all four extras are
                    // present.
                    int filesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off outright; with a null filename the
                    // flag is still read, and savePlaylist then fails with ERROR_SAVING.
                    boolean saveAfterExpanding  = "".equals(filename)? false : intent.getBooleanExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel flagged before expansion begins reports CANCELLED_EXPANDING and
                    // returns straight away.
                    if (cancelRequested) {      // Subthread cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypesStr = res.getStringArray(trackTypesResId);

                                // Load mode, play order, repeat mode and owner are carried over
                                // from the current playlist, and tracks come from the four
                                // resource arrays.
                                playlist = expander.setLoadMode(playlist.getLoadMode())
                                    .setPlayOrder(playlist.getPlayOrder())
                                    .setRepeatMode(playlist.getRepeatMode())
                                    .setOwner(playlist.getOwner())
                                    .addTracks(filenames, titles, descriptions, trackTypesStr)
                                    .build();
                            } else {    // Should not be null... but just in case
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel from the main thread during build() takes priority over any result;
                    // the shared playlist then stays as it was.
                    if (expander != null  &&  expander.isCancelled()) {   // Subthread cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Installing the expanded playlist before broadcasting means receivers
                            // and the optional save both see the expanded version.
                            Audio41187_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // moving status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.action.SAVE".equals(action)  ) {
                // SAVING is recorded before the save starts so onDestroy will not cancel the
                // storage task if the service stops meanwhile; a missing playlist or filename
                // still ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio41187_PlaylistManager.currentPlaylist, intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.action.CANCEL".equals(action)  ) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Called on the main thread for each start request ahead of queueing, so it can act on a
     * CANCEL while the worker thread is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On a cancel request, flag the cancellation, cancel running work
        // and stop the service
        if (intent != null  &&  "com.dalvitix.dev21.urhoboaudiobible.Audio41187.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
            cancelRequested = true;
            if (store != null) {
                store.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();        // Calls onDestroy()
        }
        // The CANCEL intent is still handed on and queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
