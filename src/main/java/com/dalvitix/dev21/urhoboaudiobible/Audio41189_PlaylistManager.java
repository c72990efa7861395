package com.dalvitix.dev21.urhoboaudiobible;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Operates the PLAYLIST for this App.
 *
 *  When asked to load, expand, or save the playlist of this App, the work is done on
 *  the worker thread of this IntentService. Afterwards, appropriate broadcasts are
 *  sent conveying the result of such tasks. Said broadcasts may be received by any app
 *  components registered for such.
 *
 *  Three (3) actions may be conveyed to this IntentService:
 *
 *  a) LOAD PLAYLIST
 *  b) EXPAND CURRENT PLAYLIST
 *  c) SAVE CURRENT PLAYLIST
 *
 *  A CANCEL action stops the work in progress.
 *
 *  Successful results are broadcast with the actions
 *
 *       PLAYLIST_LOADED
 *       PLAYLIST_EXPANDED
 *       PLAYLIST_SAVED
 *
 *  A playlist that could not be loaded is broadcast with PLAYLIST_NOT_LOADED.
 *  Cancelled or failed tasks are broadcast with the action
 *     "com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.broadcast.ERROR"
 *  carrying the status and, where known, the file name or playlist id.
 *  All of these are sent in the default category.
 *
 *  The status of this service is also saved to its shared preferences so that
 *  clients may read it at any time.
 */
public class Audio41189_PlaylistManager extends IntentService {

  // Playlist currently managed (could be null!).
  private static Playlist currentPlaylist = null;

  // Reads and writes the playlist file.
  private volatile PlaylistStorage storage;

  // Expands a playlist from string-array resources.
  private volatile PlaylistExpander expander;

  // Set to true if the client asked to cancel our jobs.
  private volatile boolean cancelled = false;

  // Tracks the status of this service so clients can know without having to read the true playlist data.
  // It is saved to the shared preferences of this service.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


  public Audio41189_PlaylistManager() {
    // The name given to IntentService names its worker thread.
    super("Audio41189_PlaylistManager");
  }

  /**
   *  Returns the playlist currently managed, which may be null.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   *  Loads a Playlist object from an app-private playlist file on disk
   *  if it is considered to be fresh enough.
   *
   *  Pass zero (0) to freshnessMillis if the attempt to load the playlist
   *  is made regardless of its age.
   *
   * @param filename Name of the playlist file on disk stored in the applications directory.
   * @param freshnessMillis Maximum playlist age in milliseconds for it to be loaded. If <= 0,
   *                        then the playlist will be loaded regardless of its age if it is found.
   * @return The loaded playlist, or null if it was not loaded.
   */
  private Playlist loadPlaylist(String filename, long freshnessMillis) {
    // Returns null when the file is missing, stale or unreadable, or the header read reports
    // cancelled or failed. A failed header sets no status here, leaving the caller's LOADING.
    Playlist playlist = null;

    storage = new PlaylistStorage();
    if (storage != null) {

      try {

        // Setup the playlist for loading from the disk.
        long currentMillis = System.currentTimeMillis();
        // The clock was read before the header, so the read time does not add to the age.
        storage.load(this, filename);

        if (!storage.isCancelled() && !storage.isFailed()) {
          // Age is measured against the header timestamp. For example, a header written 90,000,000
          // ms ago against a limit of 86,400,000 ms gives STALE and no full read.
          long age = currentMillis - storage.timestamp;

          // A negative age, from a header timestamp later than the clock, counts as stale. A
          // freshnessMillis of zero or less loads any file found.
          if ((freshnessMillis <= 0 || (age >= 0 && age <= freshnessMillis)) == false) {
            updateStatus(PlaylistStatus.STALE);
          }
          else {
            // Finally load the Playlist in full.
            playlist = storage.toPlaylist(this);
            // FRESH is set only after readPlaylist returns. An IOException from the full read ends
            // in ERROR_LOADING.
            updateStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException fnf) {
        // FileNotFoundException is an IOException, so this catch must stay before the general one.
        // A missing file reports NOT_FOUND, not ERROR_LOADING.
        updateStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   *  Reads the status this service saved onto its SharedPreferences.
   *  If there is no status found, the default status of
   *  PlaylistStatus.UNKNOWN is returned.
   *
   * @param context The context used for reading in the persisted status of this service.
   * @return The persisted PlaylistStatus of this service.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE. The file name and the STATUS key must match updateStatus, or clients
    // only ever read UNKNOWN.
    SharedPreferences shared = context.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager", 0);
    if (shared != null && shared.contains("STATUS")) {
      // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus.
      // updateStatus stores name(), which always converts back.
      status = PlaylistStatus.valueOf(shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  /**
   *  Sets the current playlist directly to a user-provided object.
   *
   * @param playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    // The field is static, so the playlist outlives any one service instance and is what later
    // EXPAND and SAVE requests use.
    currentPlaylist = playlist;
  }

  /**
   * Saves the specified playlist to the specified file.
   * @param playlist Playlist to save.
   * @param filename Filename of the playlist file stored in the application directory to save the specified playlist to.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    // A null playlist or a null or empty filename ends here with ERROR_SAVING. A null filename
    // omits the FILENAME extra.
    if (playlist == null || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);

      // this broadcast should inform the client that there was nothing to save or no file to save to
      broadcastError(filename,null);
      return;
    }

    // Save the new status to the shared settings sync.
    updateStatus(PlaylistStatus.SAVING);

    // SAVING is set only after validation, so a rejected request never shows SAVING.
    storage = new PlaylistStorage(playlist);
    if (storage == null) {
      return;
    }

    try {

      storage.save(this, filename);

      // At last we have finished.
      updateStatus(PlaylistStatus.SAVED);

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(broadcastIntent);
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Reached only when writePlaylist threw an IOException.
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
    return;
  }


  /**
   *  Changes the currently enumerated status of this service to the specified new
   *  status and saves it to the shared preferences of this service.
   *
   * @param newStatus New status of this service.
   */
  private void updateStatus(PlaylistStatus newStatus) {

    // The field is set before the preferences write because broadcastError reads it for the STATUS
    // extra.
    status = newStatus;

    // Save the new status to the shared settings sync.
    SharedPreferences shared = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager", 0);
    if (shared != null) {
      SharedPreferences.Editor edit = shared.edit();
      if (edit != null) {
        edit.putString("STATUS", newStatus.name());
        // commit() writes synchronously, so a client calling readStatus after a later broadcast
        // sees this value.
        edit.commit();
      }
    }
  }

  /**
   *  Broadcasts an error message carrying the current status of this service
   *  so that interested client components may show it to the user.
   *
   * @param filename Filename string of the playlist file on disk in the App's directory
   *                 where something went wrong; should be null if the filename is
   *                 not applicable.
   * @param id Identifier of the playlist; should be null if it is not applicable.
   */
  private void broadcastError(String filename, String id) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
    if (id != null)
      broadcastIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", id);
    sendBroadcast(broadcastIntent);
  }

  /**
   *  Indicates if we are currently in the process of EXPANDING a playlist.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   *  True if the status is either loading or expanding; false o/w.
   *  False if there is no saved status found on disk.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING);
  }


  /**
   *  True if the status is either saving or expanding; false o/w.
   *  False if there is no saved status found on disk.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING);
  }


  @Override
  public void onCreate() {
    super.onCreate();
  }


  /**
   *  Cancels unfinished work, except for saving, before the service goes away.
   */
  @Override
  public void onDestroy() {
    // Storage is left alone while SAVING so that a file being written is not cut off by
    // destruction.
    if (this.status != PlaylistStatus.SAVING && storage != null) {
      if (storage.isPending() || storage.isRunning()) {
        storage.state = TaskState.CANCELLED;
      }
    }

    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
          expander.cancel();
      }
    }

    super.onDestroy();
  }

  /**
   * Runs on the single worker thread, one intent at a time. CANCEL is acted on earlier in
   * onStartCommand on the main thread, hence the volatile fields.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    boolean shouldSavePlaylist = false;
    if (intent != null) {

      final String action = intent.getAction();
      if ("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.action.LOAD".equals(action)) {

        // Save this new action to the shared settings sync.
        updateStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
        // Without the extra, the limit is 86,400,000 ms, which is 24 hours.
        final long maxAge = intent.getLongExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename == null || "".equals(filename)) {
          updateStatus(PlaylistStatus.ERROR_LOADING);

          // this broadcast should inform the client that no file to load the playlist from was given
          broadcastError(filename,null);
        }
        else {
          final Playlist playlist = loadPlaylist(filename, maxAge);

          // If services were cancelled, then don't let the client know the loading
          // status - report the cancellation instead.

          if (this.cancelled == true ||
            (storage != null && storage.isCancelled() == true) ||
            (expander != null && expander.isCancelled() == true)) {
            // Cancellation wins even when a playlist was read, and the current playlist stays
            // unchanged. An expander cancelled during an earlier EXPAND in this instance also
            // counts here.
            updateStatus(PlaylistStatus.CANCELLED_LOADING);

            // this broadcast should inform the client that loading the playlist was cancelled
            broadcastError(filename,null);

          } else {

            if (playlist != null) {

              // Tell clients the playlist was loaded.
              if (playlist != null) {

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The loaded playlist becomes the current one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);

                // currentPlaylist is already replaced when this is sent, so receivers calling
                // getCurrentPlaylist get the loaded playlist.
                sendBroadcast(broadcastIntent);
              }
            } else {
              // the client should be able to filter for this now
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // STATUS tells why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after
              // a failed header read.
              broadcastIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS", status.name());
              broadcastIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
            }
          }
        }
      }
      else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.action.EXPAND".equals(action)) {

        // Save this new action to the shared settings sync.
        updateStatus(PlaylistStatus.EXPANDING);

        // Expand from the current playlist, read once.
        Playlist current = currentPlaylist;
        // currentPlaylist was read once into current so that a setCurrentPlaylist from another
        // thread cannot change the source midway.
        Playlist playlist = null;
        if (current != null) {

          String playlistId = current.getId();
          // The ids default to 0, which names no resource, so getStringArray throws
          // Resources.NotFoundException. All four ids must be supplied.
          int filesId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a missing filename still reads the save flag, and
          // savePlaylist then rejects it with ERROR_SAVING. Only an empty name skips saving.
          if ("".equals(filename) == false)
            shouldSavePlaylist = intent.getBooleanExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Checked before any resource is read. A CANCEL during the build is caught by the
          // expander check after it.
          if (this.cancelled == true) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // this broadcast should inform the client that expanding the playlist was cancelled
            broadcastError(null, current.getId());
            return;
          }
          else {

            // It should still be non-null at this point
            if (current != null) {
              Resources res = this.getResources();
              if (res != null) {

                // Build the expanded playlist from the string-array resources given in the intent
                expander = new PlaylistExpander(current.getId(), current.getTitle());
                if (expander != null) {
                  String[] files = res.getStringArray(filesId);
                  String[] titles = res.getStringArray(titlesId);
                  String[] descriptions = res.getStringArray(descriptionsId);
                  String[] trackTypes = res.getStringArray(trackTypesId);

                  playlist = expander
                    .setLoadMode(current.getLoadMode())
                    .setPlayOrder(current.getPlayOrder())
                    .setRepeatMode(current.getRepeatMode())
                    .setOwner(current.getOwner())
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
                }
              }
            }
          }

          // This check precedes the result check. A cancelled expander reports CANCELLED_EXPANDING
          // even when build returned a playlist, and the current playlist is kept.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // this broadcast should inform the client that expanding the playlist was cancelled
            broadcastError(null, playlistId);
          }
          else if (playlist != null) {

            updateStatus(PlaylistStatus.EXPANDED);

            // Tell clients the playlist was expanded.
            if (playlist != null) {

              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // The PlaylistManager is now the playlist we expanded.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.getId());

              sendBroadcast(broadcastIntent);
            }

            // Save the expanded playlist if asked to.
            if (shouldSavePlaylist == true) {
              // Runs after PLAYLIST_EXPANDED is sent, so clients see EXPANDED before the status
              // moves to SAVING or an error.
              savePlaylist(playlist, filename);
            }
          }
          else {
            // Reached when build returned null or getResources gave null.
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          // There is no current playlist, so no id is available for the error broadcast.
          broadcastError(null, null);
        }
      }
      else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.action.SAVE".equals(action)) {

        // Save the new status to the shared settings sync.
        updateStatus(PlaylistStatus.SAVING);

        // Saves whatever playlist is current, whether loaded, expanded or set directly. With none,
        // savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME"));
      } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.action.CANCEL".equals(action)) {
        // we handled the cancel earlier in onStartCommand
      }
    }
  }

  /*
  *  Handle intent commands immediately when they are sent to this service.
  *  Cancel going on operations and STOP this service when a command to do so
  *  is conveyed via an intent dispatched actually to this service.
  */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();

      // Only CANCEL is acted on here; the other actions are processed later
      // by onHandleIntent.
      if ("com.dalvitix.dev21.urhoboaudiobible.Audio41189.PlaylistManager.action.CANCEL".equals(action)) {
        // Set on the main thread while the worker may be mid-task. The worker only sees it at its
        // checks after loading and around expanding.
        cancelled = true;
        if (storage != null)
          storage.state = TaskState.CANCELLED;
        if (expander != null)
          expander.cancel();

        stopSelf();
      }
    }

    // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

}
