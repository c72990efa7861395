/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one at a time,
 * and reports each outcome in a default-category broadcast. onHandleIntent dispatches on the
 * intent action. Loading fills the static currentPlaylist from a file through PlaylistStorage.
 * Expanding derives a new playlist from it plus four string-array resources through
 * PlaylistExpander, and saving writes currentPlaylist through PlaylistStorage. Status changes go
 * through updateStatus into a field and private SharedPreferences, where the static helpers read
 * them, while cancels handled in onStartCommand on the main thread reach the worker through
 * volatile fields.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, expanding and saving Playlists
 * Recognized Actions: ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, ACTION_CANCEL
 * Reports results and status updates in broadcasts
 */
public class Audio41205_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.action.CANCEL";
    /**
     * Success is announced by LOADED, EXPANDED and SAVED, a load without a playlist by NOT_LOADED,
     * and every failure or cancel by ERROR, which always carries EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager.broadcast.ERROR";
    /**
     * Private SharedPreferences file whose STATUS entry holds the name of the last status set by
     * updateStatus.
     */
    public static final String ACTION_PREFS_NAME = "com.dalvitix.dev21.urhoboaudiobible.Audio41205.PlaylistManager";
    public static final String ACTION_PREFS_KEY_STATUS = "STATUS";
    public static final String EXTRA_STATUS = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Consulted only when EXTRA_FILENAME is not the empty string; the expanded playlist is then
     * saved to that file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Without this extra the limit is 86400000 ms (24 hours); zero or less accepts a playlist of
     * any age.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the file, title, description and track-type string arrays used by
     * ACTION_EXPAND.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it survives individual service instances within the process; only successful
     * loads and expansions and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;  // read only, do not modify

    /**
     * These are volatile because the worker thread and the main-thread callbacks onStartCommand
     * and onDestroy each read what the other writes.
     */
    private volatile PlaylistStorage store;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Copy of the persisted status; broadcastError and the NOT_LOADED broadcast put its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name passed here becomes the name of the IntentService worker thread.
     */
    public Audio41205_PlaylistManager()
    {   super("Audio41205_PlaylistManager");
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;  // read only, callers must not try to modify this playlist
    }

    /**
     * Loads the playlist stored in the named file.
     *
     * @param filename   location of the playlist to load
     * @param minAgeInMilliSecs  if positive, only load playlist if not older than this many milliseconds
     * @return the loaded playlist, null if not found, cancelled, failed or if older than the
     * maximum age argument.
     */
    private Playlist loadPlaylist(String filename, long minAgeInMilliSecs) {
        Playlist pl = null;
        // Assigned before loading so a cancel from onStartCommand or onDestroy can reach this
        // load.
        store = new PlaylistStorage();
        if (null != store) try {
            // Read before the load starts, so the time spent reading does not add to the computed
            // age.
            long now = System.currentTimeMillis();
            store.load(this, filename);    // this could throw an exception
            // A store that ends cancelled or failed without an exception leaves pl null and the
            // status unchanged from the caller's LOADING.
            if (!store.isCancelled() && !store.isFailed()) {
                // Example: with the default 86400000 limit, a timestamp 30 hours old gives
                // 108000000, which is larger, so STALE is set and null returned; a timestamp in
                // the future gives a negative age and is STALE too.
                long ageInMilliSecs = now - store.timestamp;
                if (minAgeInMilliSecs > 0
                    && (ageInMilliSecs < 0 || ageInMilliSecs > minAgeInMilliSecs)){
                    updateStatus(PlaylistStatus.STALE);
                } else {
                    pl = store.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so catching it first is what separates
            // NOT_FOUND from ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
            // ignore, return null
        } catch (IOException e) {
            e.printStackTrace();  // ignore, will return null
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Any component can read the last status here without reaching the service; with no entry it
     * returns UNKNOWN. valueOf would throw IllegalArgumentException for an unknown name, and
     * updateStatus stores only name() values.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper actv) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = actv.getSharedPreferences(ACTION_PREFS_NAME, MODE_PRIVATE);
        if (null != prefs && prefs.contains(ACTION_PREFS_KEY_STATUS)){
            String snm = prefs.getString(ACTION_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(snm);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist pl){
        // replaces the shared current playlist
        currentPlaylist = pl;
    }

    /**
     * Requires a playlist and a non-empty filename. A bad argument or an IOException from save
     * sets ERROR_SAVING and sends ERROR without EXTRA_FILENAME when filename is null; success
     * sends PLAYLIST_SAVED and returns before those steps.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (null != pl && null != filename && !"".equals(filename)){
            updateStatus(PlaylistStatus.SAVING);
            // Kept in store so onStartCommand can flag it, while onDestroy skips it as long as
            // status is SAVING.
            store = new PlaylistStorage(pl);
            if (null == store) return;
            try {
                store.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broad = new Intent();
                broad.setAction(BROADCAST_PLAYLIST_SAVED);
                broad.addCategory(Intent.CATEGORY_DEFAULT);
                broad.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broad);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // will fall through to ERROR broadcast
            }
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field for this instance, then commit stores the name before returning, so a later
     * getStoredStatus call finds it.
     */
    private void updateStatus(PlaylistStatus newStatus){
        status = newStatus; // for other methods to read it
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFS_NAME, MODE_PRIVATE);
        if (null != prefs){
            SharedPreferences.Editor e = prefs.edit();
            if (null != e){
                e.putString(ACTION_PREFS_KEY_STATUS, newStatus.name());
                e.commit();
            }
        }
    }

    /**
     * The status extra is taken from the field, so updateStatus must run first; filename and ID
     * are optional extras, added only when non-null.
     */
    private void broadcastError(String filename, String playlistBeingExpandedId){
        Intent broad = new Intent();
        broad.setAction(BROADCAST_ERROR);
        broad.addCategory(Intent.CATEGORY_DEFAULT);
        broad.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            broad.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistBeingExpandedId)
            broad.putExtra(EXTRA_PLAYLIST_ID, playlistBeingExpandedId);
        sendBroadcast(broad);
    }

    /**
     * These three compare the persisted status rather than a running task; nothing here clears it
     * on stop, so a status left by an interrupted run is still reported.
     */
    static boolean isExpanding(ContextWrapper actv){
        return (getStoredStatus(actv) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper actv){
        PlaylistStatus stat = getStoredStatus(actv);
        return (stat == PlaylistStatus.LOADING
                || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper actv){
        PlaylistStatus stat = getStoredStatus(actv);
        return (stat == PlaylistStatus.SAVING
                || stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled on stop by setting its state, but a store used
        // for saving is left alone while status is SAVING.
        if (status != PlaylistStatus.SAVING  // a save in progress is left to finish
            && null != store) {                 // if it's during loading
            if (store.isPending() || store.isRunning())
                store.state = TaskState.CANCELLED;  // signal it to terminate
        }
        if (null != expander) {                 // if it's during expansion
            // A pending or running expander is stopped through its cancel method.
            if (expander.isPending() || expander.isRunning())
                expander.cancel();                      // signal it to terminate
        }
        super.onDestroy();
    }

    /**
     * Performs the Actions passed in the Intent parameter
     * @param intent
     *   ACTION_LOAD: loads the named playlist file, by default only if it is not older
     *                than 24 hours
     *   ACTION_EXPAND: expands the current playlist with the tracks of the given string-array
     *                 resources, optionally saving it to the named file afterwards
     *   ACTION_SAVE: attempts to save the current playlist to the named file
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread in arrival order; ACTION_CANCEL was handled in onStartCommand
        // and is a no-op here.
        String filename;
        if (null != intent) {
            final String act = intent.getAction();
            if (ACTION_LOAD.equals(act)) {
                // Recorded before validating the filename, so a request that will fail still shows
                // as loading for a moment.
                updateStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist rcvdPlaylist = null;
                // A null or empty filename fails at once without touching storage, and the ERROR
                // broadcast then carries ERROR_LOADING.
                if (null == filename || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // The cancel flag, the store state and any expander from an earlier expand
                    // request are checked afterwards; a cancel on any of them discards the result
                    // and reports CANCELLED_LOADING.
                    rcvdPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // may be null
                    if (cancelled  // cannot flush updates w/o using sync mechanism
                        || (null != store  && store.isCancelled())
                        || (null != expander && expander.isCancelled())){
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != rcvdPlaylist) {
                        if (null != rcvdPlaylist) {
                            Intent broad = new Intent();
                            broad.setAction(BROADCAST_PLAYLIST_LOADED);
                            broad.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver calling getCurrentPlaylist
                            // gets this playlist; the status remains FRESH from loadPlaylist.
                            Audio41205_PlaylistManager.currentPlaylist = rcvdPlaylist; // save it
                            broad.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broad);
                        }
                    } else {
                        // EXTRA_STATUS explains the miss, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the store failed without throwing.
                        Intent broad = new Intent();
                        broad.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broad.addCategory(Intent.CATEGORY_DEFAULT);
                        broad.putExtra(EXTRA_STATUS, status.name());
                        broad.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broad);
                    }
                }
            } else if (ACTION_EXPAND.equals(act)) {
                // Needs a current playlist from a previous load or setCurrentPlaylist; without one
                // it reports ERROR_EXPANDING with no filename or ID.
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist plst = Audio41205_PlaylistManager.currentPlaylist; // must not modify
                if (null != plst) {
                    // Saved for the error broadcasts after expansion.
                    String playlistBeingExpanded = plst.getId();
                    int fileRawResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleRawResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionRawResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRawResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean doSaveAfterExpanding = false;
                    // Only the empty string skips reading the flag; with a null filename the flag
                    // is still read and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))){
                        doSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expdPlaylist = null;
                    // A cancel that arrived before this point ends the request here.
                    if (cancelled){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plst.getId());
                        // Returning here keeps the checks below from sending a second ERROR
                        // broadcast with ERROR_EXPANDING, since expdPlaylist is still null.
                        return;
                    } else if (null != plst) {
                        Resources res = getResources();
                        if (null != res) {
                            // Built from the current playlist's ID and title, with its load mode,
                            // play order, repeat mode and owner copied before the four arrays are
                            // added.
                            expander = new PlaylistExpander(plst.getId(), plst.getTitle());
                            if (null != expander) {
                                // A resource extra left out reads as 0, which is not a valid
                                // resource ID, so getStringArray throws
                                // Resources.NotFoundException, which propagates out of this
                                // method.
                                String[] rawResFiles = res.getStringArray(fileRawResId);
                                String[] rawResTitles = res.getStringArray(titleRawResId);
                                String[] rawResDescrips = res.getStringArray(descriptionRawResId);
                                String[] rawResTypes = res.getStringArray(trackTypesRawResId);
                                expdPlaylist = expander.setLoadMode(plst.getLoadMode()).setPlayOrder(plst.getPlayOrder()).setRepeatMode(plst.getRepeatMode()) .setOwner(plst.getOwner())
                                                       .addTracks(rawResFiles, rawResTitles,rawResDescrips, rawResTypes)
                                                       .build();
                            }
                        }
                    }

                    // Cancelled during build by onStartCommand or onDestroy; whatever build
                    // returned is not kept.
                    if (null != expander && expander.isCancelled()){
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBeingExpanded);
                    } else if (null != expdPlaylist) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (null != expdPlaylist) {
                            Intent broad = new Intent();
                            broad.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broad.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, as for loading, so receivers see the
                            // expanded playlist.
                            Audio41205_PlaylistManager.currentPlaylist = expdPlaylist; // save it
                            broad.putExtra(EXTRA_PLAYLIST_ID, expdPlaylist.getId());
                            sendBroadcast(broad);
                        }
                        // The save uses the expanded playlist and sets SAVED or ERROR_SAVING with
                        // its own broadcast.
                        if (doSaveAfterExpanding)
                            savePlaylist(expdPlaylist, filename);
                    } else {
                        // Reached when build gave null or getResources returned null.
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistBeingExpanded);
                    }

                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(act)) {
                // Set before savePlaylist validates its arguments; with no current playlist or
                // filename it switches straight to ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio41205_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(act)) {
                ; // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super.onStartCommand queues the intent, so a cancel takes
        // effect without waiting behind earlier requests.
        if (null != intent) {
            if (ACTION_CANCEL.equals(intent.getAction())){
                // Only ever set to true, so every later request on this instance also sees it.
                cancelled = true;       // signals onHandleIntent to withdraw
                // The CANCELLED state set here is what onHandleIntent later detects through
                // store.isCancelled().
                if (null != store)  {   // if it's during loading/saving
                    store.state = TaskState.CANCELLED;          // signals it to terminate
                }
                if (null != expander) { // if it's during expansion
                    expander.cancel();                      // signals it to terminate
                }
                // stopSelf without a start ID stops the service even with intents still queued,
                // which triggers onDestroy.
                this.stopSelf();       // requests the service to stop
            }
        }
        // Passing the cancel intent on means it also reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent,flags,startId);
    }

}
