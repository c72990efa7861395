/*
 * Services playlist LOAD, EXPAND and SAVE intents in sequence on the IntentService worker thread
 * and announces each result by broadcast, using the Audio41181 action names and preferences file.
 * A static currentPlaylist passes the playlist between requests: loading sets it, expanding reads
 * and replaces it, saving writes it. Each status goes into a field and into private
 * SharedPreferences so the static query methods can read it from any component. A CANCEL intent is
 * handled on the main thread in onStartCommand, which flags the service and cancels the active
 * storage or expander task; the worker inspects those marks once its step returns.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService to manage playlist operations (e.g. loading and saving)
 */
public class Audio41181_PlaylistManager extends IntentService {

    /**
     * Static, so every instance and every static caller sees one playlist; it is replaced only
     * just before a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last setStatus call; broadcastError reads it for the STATUS extra, so a status
     * must be set before each error broadcast, and the expand path tests it to spot an early
     * cancel.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Raised only by CANCEL in onStartCommand and not lowered again, so every later LOAD or EXPAND
     * this instance handles is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Latest storage task, shared between the worker thread that runs it and main-thread callbacks
     * that mark it cancelled, hence volatile.
     */
    private volatile PlaylistStorage playlistFile;

    /**
     * Expander of the running EXPAND, kept so onStartCommand and onDestroy can cancel it and the
     * worker can then see that it was cancelled.
     */
    private volatile PlaylistExpander expander;


    /**
     * Default no-arg constructor.
     */
    public Audio41181_PlaylistManager() {
        // IntentService names its worker thread with this string.
        super(Audio41181_PlaylistManager.class.getSimpleName());

    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Returns the PlaylistStatus for the PlaylistManager stored in the
     * SharedPreferences for the Context.
     * @param context to use to retrieve the SharedPreferences.
     * @return PlaylistStatus enum value
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Result when the preferences hold no STATUS key, as before any request has run.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // Throws IllegalArgumentException if the stored text names no PlaylistStatus constant;
            // setStatus stores only constant names.
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving here, matching an expand that may finish by saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A fresh, uncancelled, unfailed read yields the playlist; stale data, a missing file, an I/O
     * error, a cancel or a failure yields null, with status recording why. A cancel or failure
     * that throws nothing leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pl = null;
        playlistFile = new PlaylistStorage();
        if (playlistFile != null) {
            try {
                // Captured before reading so the age is reckoned from the start of the request.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // maxAge of zero or less disables staleness; otherwise a future timestamp or
                    // one more than maxAge old counts as stale. Example: maxAge 3,600,000 ms and a
                    // timestamp 5,000,000 ms back give age 5,000,000, above the limit, so STALE; a
                    // timestamp 2,000,000 ms back gives FRESH.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {// Stale
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {//Not stale
                        pl = playlistFile.toPlaylist(this);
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

        return pl;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise saves and
     * broadcasts PLAYLIST_SAVED, or ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl == null || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Must be in place before the task is created so onDestroy sees SAVING and does not cancel
        // the write.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new PlaylistStorage(pl);
        if (playlistFile == null) return;

        try {
            playlistFile.save(Audio41181_PlaylistManager.this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Stores the status under STATUS in the preferences file getStatus reads; commit() blocks
     * until written, so readers elsewhere see it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * The ERROR broadcast always carries the current status; FILENAME and PLAYLIST_ID appear only
     * when given.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running save is left alone; any other pending or running storage task is marked
        // CANCELLED, and a live expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the main thread before the intent is queued, which is why CANCEL is handled here
     * and can interrupt the request the worker is busy with.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.action.CANCEL".equals(action)) {
                // Checked by the worker after a load and before an expand starts.
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which cancels whatever task is still
                // pending or running.
                Audio41181_PlaylistManager.this.stopSelf();
            }
        }
        // IntentService still queues the intent; a queued CANCEL is ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD takes FILENAME and MAX_AGE_MILLISECS, one day by default, and broadcasts
            // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

                if (filename != null && !"".equals(filename)) {
                    final Playlist pl = loadPlaylist(filename, maxAge);
                    // Any cancel mark wins over a result, so a playlist read just before a CANCEL
                    // never becomes current.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl != null) {

                        if (pl != null) {
                            Intent intent2 = new Intent();
                            intent2
                                    .setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set ahead of the broadcast so receivers can fetch it with
                            // getCurrentPlaylist.
                            Audio41181_PlaylistManager.currentPlaylist = pl;
                            intent2.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        }
                    }
                    else {
                        // Covers STALE, NOT_FOUND, ERROR_LOADING and a failed read; the STATUS
                        // extra lets receivers distinguish them.
                        Intent intent2 = new Intent();
                        intent2
                                .setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent2);
                    }
                }
                else {
                    // No read is tried without a non-empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND copies the current playlist's settings into a new one whose tracks come
                // from four string-array resources, makes it current and may save it.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist src = Audio41181_PlaylistManager.currentPlaylist;
                if (src != null) {
                    final String id = src.getId();
                    // A missing resource id extra reads as 0.
                    final int filesId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so save can be true with no
                    // filename and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(
                            "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist dst = null;

                    // A cancel seen here sets CANCELLED_EXPANDING, and that status is what the
                    // later check uses to skip a second report.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.getId());
                    }
                    else if (src != null) {

                        Resources res = getResources();

                        if (res != null) {

                            expander = new PlaylistExpander(src.getId(), src.getTitle());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                // Load mode, play order, repeat mode and owner are taken from the
                                // source, id and title via the constructor; tracks come from the
                                // resource arrays.
                                dst = expander.setLoadMode(src.getLoadMode())
                                        .setPlayOrder(src.getPlayOrder())
                                        .setRepeatMode(src.getRepeatMode())
                                        .setOwner(src.getOwner())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Status was set to EXPANDING at the start and only the early-cancel branch
                    // changes it before here, so this test is true exactly when that branch ran; a
                    // CANCEL during the build is caught by the expander check below.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The early cancel has already been reported above.
                    }
                    else if (expander == null || !expander.isCancelled()) {
                        if (dst != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (dst != null) {
                                Intent intent2 = new Intent();
                                intent2
                                        .setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast so receivers read the expanded
                                // playlist.
                                Audio41181_PlaylistManager.currentPlaylist = dst;
                                intent2.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", dst.getId());
                                sendBroadcast(intent2);
                            }

                            // PLAYLIST_EXPANDED goes out first, then the save's PLAYLIST_SAVED or
                            // ERROR.
                            if (save) {
                                savePlaylist(dst, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error carries only
                    // its status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes the current playlist to FILENAME; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist pl = Audio41181_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");

                savePlaylist(pl, filename);
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }

        }
    }
}
