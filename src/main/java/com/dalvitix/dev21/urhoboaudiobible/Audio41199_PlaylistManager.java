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
 * <p/>
 */
public class Audio41199_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD_PLAYLIST =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL =
            "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.action.CANCEL";

    /**
     * Unlike the action and broadcast names, extra keys have no Audio41199 segment; a sender must
     * use exactly these keys or the defaults read in onHandleIntent apply.
     */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager.broadcast.ERROR";

    /**
     * Holds only the persisted status, so readStatus and the is... checks work from any context
     * without a service instance.
     */
    private static final String PREFS = "com.dalvitix.dev21.urhoboaudiobible.Audio41199.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives one service instance; LOAD and EXPAND replace it, EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStorage storage;
    private volatile PlaylistExpander expander;
    /**
     * Set on the main thread, read on the worker thread. It is only ever set to true, so after one
     * CANCEL every later LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelRequested;

    public Audio41199_PlaylistManager() {
        super("Audio41199_PlaylistManager");
    }

    /**
     * Returns the current playlist
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads the playlist with the specified file name if its cache age is not stale.
     *
     * @param filename      The file name of the playlist to load
     * @param maxAgeMillisecs The time limit, in milliseconds, to consider playlist as stale.
     * @return Returns the playlist with the specified file name if its cache age is not stale,
     * otherwise null will be returned.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;

        storage = new PlaylistStorage();
        if(storage != null) {
            // FileNotFoundException must be caught before IOException, its superclass, or the
            // second catch would not compile.
            try {
                //record start time
                long startMillisecs = System.currentTimeMillis();
                storage.load(this, filename);
                // A cancelled or failed load writes no status here, so the caller's LOADING
                // remains and null is returned. Age counts from the time taken before load, so
                // load time is excluded. Example: timestamp 1,000,000 and start 1,500,000 give
                // 500,000 ms, within the 86,400,000 default, so FRESH. A negative age counts as
                // STALE; maxAgeMillisecs of 0 or less accepts any age.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    //calculate age of playlist cache
                    long elapsedMillisecs = startMillisecs - storage.timestamp;

                    //if playlist is not stale
                    if (maxAgeMillisecs <= 0L ||
                            (elapsedMillisecs >= 0L &&
                                    elapsedMillisecs <= maxAgeMillisecs)) {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                //no saved playlist file exists
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status of the playlist from shared preferences.
     *
     * @param context
     * @return Returns the current status of the playlist.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been committed yet. The stored text goes through
        // valueOf, so PlaylistStatus constants must keep their names while old values may be
        // stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                status = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_PREF,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Sets the current playlist
     *
     * @param playlist The current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist at the specified file name,
     * as long as playlist is not null and fileName is not null or empty.
     * Otherwise an error is broadcast.
     * @param playlist Playlist to save
     * @param fileName
     */
    private void savePlaylist(final Playlist playlist,
                              final String fileName){
        // setStatus comes before broadcastError in every path, because broadcastError reads status
        // for its STATUS extra.
        if(playlist == null || fileName == null || "".equals(fileName)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field; while status is SAVING, onDestroy leaves this task running.
        storage = new PlaylistStorage(playlist);
        if(storage == null){
            return;
        }
        try {
            storage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Saves the current status of the playlist manager to shared preferences.
     *
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                // commit() writes synchronously, so another component's readStatus sees the value
                // once this returns; it blocks, and every caller here runs on the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * Broadcasts an error {@link Intent} with status, file name and playlist ID extras.
     * @param fileName
     * @param playlistId
     */
    private void broadcastError(final String fileName,
                                final String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }


    /**
     * Determines if the playlist is currently being expanded.
     *
     * @param context
     * @return True if the playlist is currently being expanded, False otherwise.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist is currently being loaded or expanded.
     *
     * @param context
     * @return True if the playlist is currently being loaded or expanded, False otherwise.
     */
    static boolean isLoading(final ContextWrapper context) {
        // EXPANDING counts as loading too. The answer is the last committed status, which changes
        // only when this service calls setStatus.
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if the playlist is currently being saved or expanded.
     *
     * @param context
     * @return True if the playlist is currently being saved or expanded, False otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is still working. A storage task is
     * left running while SAVING so the write can complete; a pending or running expander is always
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel storage.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = TaskState.CANCELLED;
            }
        }

        // Cancel expander.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Take one intent from the queue and process it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86,400,000 ms is 24 hours; 0 or less accepts a playlist of any
                // age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if(filename != null && !"".equals(filename)) {
                    // Check the age of the saved playlist.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // If cancelling, then stop.
                    if ( cancelRequested || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled()) ){
                        // Any cancel flag wins even over a successful load: the loaded playlist is
                        // dropped and currentPlaylist keeps its old value. An expander cancelled
                        // during an earlier EXPAND also counts here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(playlist != null){
                        if (playlist != null) {
                            // Playlist loaded. Send to broadcast receivers.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sendBroadcast so receivers that call getCurrentPlaylist
                            // get the loaded playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(i);
                        }
                    } else {
                        // Playlist not loaded. Send broadcast.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                        // storage reported failure without throwing.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Set status to expanding.
                setStatus(PlaylistStatus.EXPANDING);

                // Get handle to the current playlist.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                // EXPAND needs a prior LOAD or setCurrentPlaylist; without one, the error carries
                // neither file name nor ID.
                if(playlist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Capture playlist ID.
                playlistId = playlist.getId();

                // Capture the audio filenames, titles, descriptions, and track types array
                // resource IDs from the extras.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // Each resource ID falls back to 0 when its extra is missing; all four go to
                // getStringArray, which throws Resources.NotFoundException for an ID naming no
                // array.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null fileName passes this test; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName) &&
                        intent.getBooleanExtra
                                (EXTRA_SAVE_AFTER_EXPANDING, false));

                if(cancelRequested){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.getId());
                    playlist = null;
                    return;
                } else if(playlist != null){
                    Resources res = getResources();
                    if(res != null) {
                        // Kept in the field so CANCEL or onDestroy can stop it during build(). The
                        // result keeps the original ID and title, copies load mode, play order,
                        // repeat mode and owner, and takes its tracks from the four arrays.
                        expander = new
                                PlaylistExpander(playlist.getId(), playlist.getTitle());
                        if(expander != null) {
                            // Fill the track objects.
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Expand the playlist.
                            playlist = expander
                                    .setLoadMode(playlist.getLoadMode())
                                    .setPlayOrder(playlist.getPlayOrder())
                                    .setRepeatMode(playlist.getRepeatMode())
                                    .setOwner(playlist.getOwner())
                                    .addTracks(filenames, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // If cancelling, then stop.
                if ( expander != null && expander.isCancelled() ){
                    // A cancel during build discards the result; currentPlaylist is left as it
                    // was.
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // EXPANDED is committed before the broadcast; an optional save then moves status
                // on to SAVING and then SAVED or ERROR_SAVING.
                if(playlist != null) {
                    // If not null, expanding the playlist
                    // succeeded. Send to broadcast receivers.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                        sendBroadcast(i);
                    }

                    //check if expanded playlist should be saved
                    if(saveAfterExpanding){
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    // If null, expanding the playlist failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                //save current playlist
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
     * work already running on the worker thread instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process the new intent.
        if (intent != null) {
            String action = intent.getAction();
            // Determine if the cancel action is requested.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                // Cancel storage.
                if (storage != null) {
                    storage.state = TaskState.CANCELLED;
                }

                // Cancel expander.
                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
