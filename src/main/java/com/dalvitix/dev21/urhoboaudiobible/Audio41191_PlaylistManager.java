/*
 * Runs as a background IntentService that loads, expands and saves one shared playlist for LOAD,
 * EXPAND, SAVE and CANCEL intents and announces each result by broadcast. onHandleIntent handles
 * queued intents one at a time on a worker thread: loadPlaylist and savePlaylist wrap
 * PlaylistStorage, and EXPAND builds a larger playlist with PlaylistExpander from four
 * string-array resources. setStatus records each PlaylistStatus in a field and in
 * SharedPreferences, so other components can poll it through readStatus and the is-helpers. The
 * loaded or expanded playlist lives in a static field exposed by getCurrentPlaylist.
 * onStartCommand acts on CANCEL on the main thread and flags whatever task is running so that the
 * worker reports it as cancelled.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41191_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by all instances of this service and by getCurrentPlaylist and
     * setCurrentPlaylist. EXPAND and SAVE read it, and only a successful LOAD or EXPAND replaces
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes these fields on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread. This field keeps the
     * latest load or save task so that a cancel can mark it CANCELLED.
     */
    private volatile PlaylistStorage playlistStore;
    /**
     * Holds the expander of the latest EXPAND after that intent finishes, so a later LOAD still
     * checks whether it was cancelled.
     */
    private volatile PlaylistExpander expander;
    /**
     * Only a CANCEL intent sets this, and nothing resets it. From then on, every LOAD with a
     * filename ends as CANCELLED_LOADING and every EXPAND with a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Last status set on this instance. It is sent by broadcastError and by PLAYLIST_NOT_LOADED,
     * checked by onDestroy to protect a running save, and tested after an expand to avoid a second
     * cancel report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio41191_PlaylistManager() {
        // IntentService gives this name to the worker thread on which onHandleIntent runs.
        super("Audio41191_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a Playlist built from the named file when the file is not older than maxAgeMillis,
     * and null otherwise, leaving the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING. When the
     * storage reports cancelled or failed without an exception, no status is set here and the
     * LOADING set by the caller remains.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field, not a local, so that a cancel arriving in onStartCommand can mark
        // this load CANCELLED while it runs.
        playlistStore = new PlaylistStorage();
        if (playlistStore != null) {
            try {
                // "Now" is captured before the read, so the time spent loading is not added to the
                // file's age.
                long nowInMilliSecs = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // The age is the gap between now and the timestamp stored with the file. With
                    // the default limit of 86,400,000 ms, an age of 100,000,000 ms gives STALE and
                    // an age of 60,000 ms gives FRESH. A timestamp in the future yields a negative
                    // age, which also gives STALE, and a limit of zero or below skips the age
                    // check.
                    long fileAgeInMilli = nowInMilliSecs - playlistStore.timestamp;
                    //check age of file result
                    if (maxAgeMillis > 0 && (fileAgeInMilli < 0 || fileAgeInMilli > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets a status distinct from a read error, so the
                // PLAYLIST_NOT_LOADED broadcast tells the receiver which case occurred.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted in the same preferences file, so any component can
     * check it without holding the service. It yields UNKNOWN before the first write, and a stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = cw.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        //actual status cannot be determined
        return returnValue;
    }

    static void setCurrentPlaylist(Playlist _playlist) {
        currentPlaylist = _playlist;
    }

    /**
     * Saves through a new PlaylistStorage and broadcasts PLAYLIST_SAVED with the filename on
     * success. A null playlist, a null or empty filename, or an IOException instead leads to
     * ERROR_SAVING and an ERROR broadcast, which omits the filename when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again here because after an expand this is entered with status EXPANDED,
        // and onDestroy needs SAVING to leave the write running.
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new PlaylistStorage(playlist);
        if (playlistStore != null) {
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent recvIntent = new Intent();
                recvIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_SAVED");
                recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
                recvIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);

                sendBroadcast(recvIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step. commit() writes synchronously on the
     * calling thread, so readStatus sees the new value as soon as this returns. The status must be
     * set before broadcastError, because that broadcast carries the current status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences sp = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Load and save failures pass a filename here, and expand failures pass a playlist id; a null
     * argument adds no extra.
     */
    private void broadcastError(String origFileName, String origFileId) {
        Intent recvIntent = new Intent();
        recvIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.ERROR");
        recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
        recvIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (origFileName != null){
            recvIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", origFileName);
        }
        if (origFileId != null){
            recvIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", origFileId);
        }

        sendBroadcast(recvIntent);

    }

    static boolean isExpanding(ContextWrapper cw){
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts here and in isSaving, so both report busy while an expand, possibly
     * followed by a save, is running.
     */
    static boolean isLoading(ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw){
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running, its storage task is not marked cancelled, so the write can
        // complete. Otherwise a pending or running load is cancelled, and an active expander is
        // always cancelled at shutdown.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The worker thread delivers intents here one at a time in the order they arrived, so
        // requests on one instance never run concurrently.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.action.LOAD".equals(action)) {
                // Persisting LOADING first lets isLoading report true for the whole request,
                // including an empty-filename failure.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                // The default of 86,400,000 ms is used when the sender sets no limit; zero or
                // below disables the age check.
                final long maxFileAgeMilliSecs = intent.getLongExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist returnedPlaylist = loadPlaylist(filename, maxFileAgeMilliSecs);

                    // The load is treated as cancelled when the CANCEL flag is set, when the
                    // storage task was marked CANCELLED, or when an expander kept from an earlier
                    // EXPAND was cancelled.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // The shared playlist is updated before the broadcast so that
                        // PLAYLIST_LOADED receivers can read it immediately through
                        // getCurrentPlaylist.
                        if (returnedPlaylist != null) {
                            if (returnedPlaylist != null) {
                                Intent recvIntent = new Intent();
                                recvIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = returnedPlaylist;  //set as current
                                recvIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);  //signify which original file this was

                                sendBroadcast(recvIntent);
                            }
                        } else {    //return status to let receiving activity know what action needs to be taken
                            // A null result without cancellation carries the status loadPlaylist
                            // left, such as STALE or NOT_FOUND, so the receiver can decide what to
                            // do next.
                            Intent receivingIntent = new Intent();
                            receivingIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            receivingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            receivingIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
                            receivingIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename); //the original filename
                            sendBroadcast(receivingIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        //no need to stopSelf because cancel already does that
                    }
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Captured once so that the expand keeps using the same playlist even if
                // setCurrentPlaylist runs on another thread meanwhile.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist != null) {
                    final String origPlaylistId = origPlaylist.getId();
                    // Missing resource id extras default to 0, which is not a valid resource, so
                    // getStringArray throws Resources.NotFoundException for them.
                    final int fileUrlsResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTitlesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filenameAfterExpanding = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing filename extra is null and passes this test, so the flag is still
                    // read; savePlaylist then fails on the null filename with ERROR_SAVING. Only
                    // an empty string prevents the save.
                    if (!"".equals(filenameAfterExpanding)) {
                        saveAfterExpanding = intent.getBooleanExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist newPlaylist = null;
                    // A cancel received before this intent was taken from the queue is reported at
                    // once, and execution falls through to the status check below without building
                    // anything.
                    if (cancelled) {
                        //do nothing except set status and broadcast cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.getId());
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored before the build so that onStartCommand can call cancel() on
                            // it while the build is running.
                            expander = new PlaylistExpander(origPlaylist.getId(), origPlaylist.getTitle());
                            if (expander != null) {
                                String[] fileUrls = resources.getStringArray(fileUrlsResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the original's id, title, load mode,
                                // play order, repeat mode and owner, and gets its tracks from the
                                // four arrays.
                                newPlaylist = expander.setLoadMode(origPlaylist.getLoadMode()).setPlayOrder(origPlaylist.getPlayOrder()).setRepeatMode(origPlaylist.getRepeatMode()).setOwner(origPlaylist.getOwner()).addTracks(fileUrls, trackTitles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Only the cancelled branch above can set this status between the EXPANDING at
                    // the start and here, so this check stops the cancellation from being
                    // broadcast twice.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        //already reported as cancelled above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        //no need to stopSelf because cancel already does that
                    } else if (newPlaylist != null) {
                        // The current playlist is replaced before PLAYLIST_EXPANDED is sent. An
                        // optional save then moves the status on from EXPANDED to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null) {
                            Intent recvIntent = new Intent();
                            recvIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;   //update global variable
                            recvIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.getId());  //signify expanded playlist id

                            sendBroadcast(recvIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filenameAfterExpanding);
                        }
                    } else {
                        // Reached when getResources() returned null or build() produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                } else {
                    // No playlist was loaded or set to expand from, so the error broadcast carries
                    // no filename and no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the playlist that is current when this intent is handled, which may come
                // from an earlier LOAD or EXPAND in the queue.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.action.CANCEL".equals(action)){
                //cancel requests are handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //handled here so that a cancel takes effect while a task is still running in onHandleIntent()
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel raises the flag, marks the storage task CANCELLED, cancels the expander and
            // stops the service. The intent is still handed to super, which queues it, and
            // onHandleIntent then ignores it.
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null){
                    playlistStore.state = TaskState.CANCELLED;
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
