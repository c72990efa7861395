/*
 * Runs playlist work off the main thread as an IntentService. Each queued intent is one LOAD,
 * EXPAND or SAVE request, and its outcome goes out as a broadcast: loaded, not loaded, expanded,
 * saved or error. A LOAD reads a stored playlist through PlaylistStorage and rejects it if it is
 * older than a maximum age. An EXPAND builds a fuller playlist from four string-array resources
 * with PlaylistExpander, and a SAVE writes the current playlist, which LOAD and EXPAND replace on
 * success. Each step records a PlaylistStatus in shared preferences so other components can poll
 * it through the static helpers, while a CANCEL intent is acted on at once in onStartCommand by
 * flagging the running storage or expander task.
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
 *  1a. LOAD PLAYLIST: A parameter specifies the playlist file name. If a playlist file with
 *  that filename exists and is not stale, intent-fires a Load broadcast. Otherwise
 *  intent-fires a No-Load broadcast.
 *
 *  1b. EXPAND PLAYLIST of the loaded playlist: fills in the playlist from the file, title,
 *  description and track type resource arrays named in the intent.
 *
 *  2. SAVE PLAYLIST: Saves the currently loaded playlist to a specified name.
 *
 */
public class Radio62127_PlaylistManager extends IntentService
{
    /**
     * Set once a CANCEL intent arrives and checked before a load or expansion reports its result.
     * It is volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Task for the current load or save, replaced on each call and kept in a field so the main
     * thread can cancel it.
     */
    private volatile PlaylistStorage playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives this service instance and is shared with any caller of
     * getPlaylist or setPlaylist. Successful LOAD and EXPAND requests set it, and SAVE writes it
     * out.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status; setStatus also persists it, and every broadcast reads it
     * for its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio62127_PlaylistManager()
    {
        super("Radio62127_PlaylistManager");
    }

    static Playlist getPlaylist() { return currentPlaylist; }

    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                // Without a MAX_AGE extra, a file counts as fresh for 24 hours (86,400,000 ms); a
                // max age of 0 or less turns the age check off in loadPlaylist.
                long defaultMaxAge = 24 * 60 * 60 * 1000; // 24 hours
                final long maxAge = intent.getLongExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", defaultMaxAge);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING through the error broadcast even when a playlist was read.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || ((playlistExpander != null && playlistExpander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        // The STATUS extra carries the reason loadPlaylist recorded, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                    else if (playlist != null)
                    {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call getPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(playlistLoadedIntent);
                    }
                }
                else
                {
                    // A null or empty filename is an error; broadcastError leaves out the FILENAME
                    // extra when it is null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist the last LOAD, EXPAND or setPlaylist left;
                // with none it fails at once with ERROR_EXPANDING and no ids.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.getId();

                    final int defaultId = 0;

                    // A missing resource extra stays 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    final int fileResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", defaultId);
                    final int titleResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", defaultId);
                    final int descResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultId);
                    final int trackTypeResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultId);
                    final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.getId());
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // A new expander for each request, kept in the field so onStartCommand
                            // or onDestroy can cancel it while it builds.
                            playlistExpander = new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getTitle());
                            if (playlistExpander != null)
                            {
                                String[] fileIds = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titleResId);
                                String[] descs = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);

                                // Copies load mode, play order, repeat mode and owner from the
                                // source playlist, then adds tracks from the four resource arrays.
                                expandedPlaylist = playlistExpander
                                        .setLoadMode(sourcePlaylist.getLoadMode())
                                        .setPlayOrder(sourcePlaylist.getPlayOrder())
                                        .setRepeatMode(sourcePlaylist.getRepeatMode())
                                        .setOwner(sourcePlaylist.getOwner())
                                        .addTracks(fileIds, titles, descs, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that landed during the build wins over the result, which is then
                    // dropped without replacing the current playlist.
                    if ((playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source before the broadcast, and
                            // the optional save below runs only after the broadcast is sent.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared current playlist; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing to do here: onStartCommand already acted on CANCEL when it arrived,
                // before the intent reached this queue.
                ;
            }
        }
    }

    /**
     * Reads the status that setStatus committed to the same preferences file, so it works from any
     * context even when the service is not running, and gives UNKNOWN when nothing was stored. A
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPref = context.getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager", Context.MODE_PRIVATE);

        if (statusPref != null && statusPref.contains("STATUS")) {
            String statusId = statusPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusId);
        }

        return playlistStatus;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, as well as LOADING itself.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving here, along with SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other pending or running storage task is
        // marked cancelled, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = TaskState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as each intent arrives, before IntentService
            // queues it for onHandleIntent, so a CANCEL reaches work already running on the worker
            // thread.
            if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistStore != null)
                    playlistStore.state = TaskState.CANCELLED;

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent is passed on, CANCEL included; this is what queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences statusPref = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPref != null) {
            final SharedPreferences.Editor statusEditor = statusPref.edit();
            if (statusEditor != null) {
                statusEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast it.
                statusEditor.commit();
            }
        }
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.ERROR");
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorBroadcast.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorBroadcast.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorBroadcast);
    }

    /**
     * Returns a playlist only when the file loads and is fresh; a cancelled, failed, stale,
     * missing or unreadable file gives null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        playlistStore = new PlaylistStorage();

        if (playlistStore != null) {
            try
            {
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                final long currentTime = System.currentTimeMillis();

                playlistStore.load(this, filename);
                // These two outcomes return null without setting a status, so status stays LOADING
                // unless the cancel branch in onHandleIntent replaces it.
                if (playlistStore.isCancelled() || playlistStore.isFailed())
                    return null;
                else
                {
                    final long playlistAge = currentTime - playlistStore.timestamp;
                    // With the default max age, a file saved 25 hours ago has age 90,000,000 ms,
                    // above 86,400,000, so it is STALE. A timestamp in the future gives a negative
                    // age and is treated as stale too.
                    if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    else
                    {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }

            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
                // Falls through to return the playlist, which is still null.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStorage and broadcasts PLAYLIST_SAVED. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist sourcePlaylist, String filename)
    {
        if (sourcePlaylist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStorage(sourcePlaylist);

            if (playlistStore == null)
                return;

            try
            {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(savedIntent);
                // Returning here skips the error reporting below, which every other path reaches.
                return;
            }
            catch (IOException ioEx) {
                ioEx.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
