/*
 * An Android list screen that shows one bundled playlist, drives playback through a bound
 * AudioService and shows download state from a bound AudioCacheService. onCreate builds the
 * playlist directly from resource arrays, or, when it is expandable, asks
 * Audio41201_PlaylistManager to load a saved JSON copy; the manager replies by broadcast, and the
 * playlist receiver installs the result and syncs it into the service. onStart binds both services
 * and registers three receivers, and onStop undoes each step, so receivers and bindings live only
 * between those two calls. Shuffle and repeat modes are stored in shared preferences under the
 * AudioActivity name and read back on every query, so the stored value wins over the playlist's
 * own. Context menu items carry the list position as their id, and the group id picks the action.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio41201 extends SherlockListActivity implements android.view.View.OnClickListener {

    /**
     * Static, so one checker serves every instance; used in onCreate to decide whether the action
     * bar's home button acts as up for this list.
     */
    private static HomeUpChecker themeHelper = new HomeUpChecker();

    // Current playback time
    TextView timeCurrentView;
    // TextView of track title
    private TextView trackTitleView;
    // Image view of background
    private ImageView backgroundImageView;
    // Button views
    private ImageButton playButton;

    // AlertDialog view
    private View trackInfoView;

    // Menu item for refresh menu item
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; saved in the
     * instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    String statusText;


    // Seek bar for time
    SeekBar seekBar;

    private ImageButton pauseButton;

    private TextView timeTotalView;

    /**
     * Null before binding and after onDestroy; code here checks it, directly or through
     * isPlayingPlaylist, before calling it.
     */
    AudioService audioService;

    // Playlist containing AudioItems
    Playlist playlist;

    android.os.AsyncTask<?,?,?> pendingOperation;

    /**
     * -1 means not yet read; onCreate fills it from ActionBarHelper, and the action bar styling
     * and the share text fallback pass it on.
     */
    int themeIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // Track info shown in the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; while non-null, onSaveInstanceState stores it so onCreate
     * can reopen the track info flow after a rotation.
     */
    AudioItem trackInfoItem;
    // Scroll position of track info dialog after it is rotated
    int trackInfoScrollY;
    /**
     * Null while the cache service is unbound; isCached then returns false and the download, cache
     * and delete menu actions fall back to starting the service with an intent.
     */
    AudioCacheService audioCacheService;
    /**
     * Cleared in onStop; updateButtonState refreshes the cache status only when this and
     * serviceConnected are both true.
     */
    boolean cacheServiceBound;

    // Prevent toasts from piling up
    private Toast statusToast = null;
    // Is service bound?
    boolean serviceConnected = false;
    // Has binding to the service been requested?
    private boolean serviceBindRequested = false;
    // Is it ok to set a ringtone?
    private boolean ringtoneAllowed = false;
    // Is it ok to set a notification sound?
    private boolean notificationSoundAllowed = false;
    // Is it ok to set an alarm sound?
    private boolean alarmSoundAllowed = false;
    // Is it ok to share?
    private boolean shareAllowed = true;
    // Whether share menu item is enabled
    private boolean shareMenuEnabled = true;
    boolean playbackRequested = false;
    // Is the activity retaining its instance for a configuration change?
    private boolean retainingConfiguration;
    // Start the refresh progress once the refresh item exists
    private boolean refreshProgressVisible;
    // Whether the playlist can be expanded
    private boolean playlistExpandable;
    // Whether this activity has an ActionBar "refresh" item
    private boolean needRefreshAction;
    // Listen for AudioService broadcasts
    private Audio41201$AudioServiceReceiver audioServiceReceiver;
    // Listen for ringtone set notification
    private Audio41201$SetRingtoneReceiver setRingtoneReceiver;
    // Listen for playlist manager notifications
    private Audio41201$PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean isFirstLaunch = true;
    /**
     * At most one cache sync task runs: updateCacheStatus cancels the previous one before starting
     * another, and onStop cancels and drops it.
     */
    private Audio41201CacheTask playlistLoadTask;
    /**
     * When true, the next updateListAdapter with a bound service may start track 0 and then clears
     * the flag; onCreate resets it to false.
     */
    boolean needsListSync;
    // AsyncTask for track info
    TrackInfoTask trackInfoTask;

    // Saved list view state
    private Parcelable listState;
    // Whether to display track info dialog
    boolean showingTrackInfo;
    // Display rotation at creation
    private int displayRotation = -1;

    /**
     * Created with the activity on the main thread, so posted track-info errors and toasts run
     * there after onPrepareDialog has returned.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Builds "Title (artist, album, year)", leaving out empty parts. Remote items get their URI
     * appended after a space. For example, title "A", no artist, album "S" and year "G" give "A (S,
     * G)". Without a title the URI alone is used. A null item gives an empty title. The result is
     * always wrapped in the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String displayName = "";
        String title = "";
        if (item != null) {
            displayName = item.getTitle();
            if (displayName != null && displayName.length() > 0) {
                // albumName holds the artist, song the album and genre the year, so the
                // parenthesis lists artist, album, year in that order with comma separators.
                String albumName = item.getArtist();
                String song = item.getAlbum();
                String genre = item.getYear();
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasSong = song != null && song.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasAlbum || hasSong || hasGenre) {
                    // Something besides displayName exists
                    title = displayName + " (";
                    if (hasAlbum) {
                        title += albumName;
                        if (hasSong) {
                            title += ", " + song;
                        }
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasSong) {
                        title += song;
                        if (hasGenre) {
                            title += ", " + genre;
                        }
                    }
                    else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                else {
                    // Nothing else useful besides displayName
                    title = displayName;
                }
                // Streams get their URI after the title so a shared text names the source; local
                // files do not.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            }
            else {
                // With no title, the URI replaces it entirely and no artist, album or year is
                // added.
                displayName = item.getUri();
                // A null or empty URI leaves title as the empty string, so the result is the
                // listening_to format with nothing filled in.
                if (displayName != null && displayName.length() > 0) {
                    title = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Checks, in order, external storage, a playlist, a valid index, a non-live item and phone
     * capability for ringtones, showing a toast for the first check that fails. Only when all pass
     * is SetRingtoneService started with the item, the playlist folder and the type; its reply
     * arrives on setRingtoneReceiver. The type must be one of the three RingtoneManager types, or
     * getRingtoneTypeName throws while building a toast.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // A live stream has no file to copy, so it cannot be set as any of the three
                    // sound types.
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * under the MAX_AGE_MILLISECS extra; the outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED on playlistManagerReceiver. onCreate and onRestart pass 86400000 ms,
     * which is one day, and onCreate passes 0 while track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.action.LOAD",
                null, this, Audio41201_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41201_playlist.json");
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call and afterwards hands the existing adapter the
     * current playlist, then restores the scroll position written by saveListPosition. Called from
     * onCreate, the playlist receiver, expandPlaylist's failure path and onListChanged. A null
     * listView skips everything, including the deferred playback start.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio41201));
            }
            else {
                PlaylistAdapter adapter = ((PlaylistAdapter) getListAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Uses the activity's own preferences, not the AudioActivity file; index and top
            // default to 0, so a first run shows the list from its start.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedIndex = prefs.getInt("listIndex", 0);
                int savedTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(savedIndex, savedTop);
            }
            // Deferred start: with the flag set, track 0 is played if the service is stopped, or
            // paused on a different playlist; a service playing, or paused on this playlist, is
            // left alone. The flag is cleared either way.
            if (needsListSync && playlist != null && audioService != null) {
                boolean serviceIsCurrent = playlist.matches(audioService.getPlaylist());
                boolean state = audioService.isStopped();
                if (state || (audioService.isPaused() && !serviceIsCurrent)) {
                    playTrack(0);
                }
                needsListSync = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the on image; SEQUENTIAL and any other order show the off image. A layout
     * without the indicator is skipped.
     */
    void updateShuffleIndicator(PlayOrder mode) {
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the order to the screen's playlist and to the service's playlist, shuffling each
     * once for SHUFFLE, stores the mode name under PLAYLIST_MODE so getPlaylistMode returns it,
     * and shows the message when it is non-empty. Menu callers pass null, so those changes are
     * silent; the indicator box passes a message.
     */
    private void setPlaylistMode(PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // When the service holds the very same Playlist object it was shuffled above, so a
                // second shuffle is skipped; with no screen playlist the service's list is
                // shuffled here.
                boolean shouldShuffle = true;
                if (playlist != null) {
                    shouldShuffle = servicePlaylist != playlist;
                }
                if (shouldShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, so getPlaylistMode and onPrepareOptionsMenu read
                // the new mode right away.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF, ONE_TRACK and ALL_TRACKS each have an image; any other value shows the off image. A
     * layout without the indicator is skipped.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service itself and to the screen's playlist, updates the indicator
     * and stores the name under REPEAT_MODE in the same preferences file as the play order, so
     * getRepeatMode returns it.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses one Toast so quick successive mode changes replace the shown text instead of queueing
     * a toast each.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * The pause button shows only when streaming is true and the service is on this screen's
     * playlist; in every other case the play button shows. The button views are looked up on first
     * need and then cached.
     */
    void updatePlayPauseButtons(boolean streaming) {
        boolean onOrOff = streaming && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (onOrOff) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (onOrOff) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the given URI has a cached file
    final boolean isCached(String uri) {
        // True only when the cache service is bound, uri is non-empty and a file exists at the
        // path the service gives for it; false while unbound.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Marks index current in the playlist, then, with a bound service, hands it this playlist and
     * starts playback by intent with the index. With no service the index still moves but nothing
     * plays.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter must already be set; a null item skips playback even though the playlist's
        // current index has moved.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.setPlayerType(0);
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next refreshSeekBar fetch the
                // now-playing text from the service again.
                this.trackTitleView = null;
                // Before the connection exists, the same intent is also used to bind; once
                // connected, the seek bar is refreshed straight away.
                if (!this.serviceConnected) {
                    this.serviceBindRequested = true;
                    bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshSeekBar();
                }
            }
        }
    }

    // Hand the reloaded playlist to the service, keeping its current track and state
    final void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service had no
        // playlist, the new one is handed over with no index or state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds the screen's own Playlist object no index mapping is
                // needed; only the playback state is copied below.
                if (servicePlaylist != playlist) {
                    // A service on a different playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it points at the item the service
                    // reports as current; otherwise that item is searched in the new list, first
                    // as an item and then by URI. Example: index -1 with the current item at
                    // position 5 of newPlaylist gives newIndex 5.
                    if (newIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            newIndex = newPlaylist.indexOf(audioItem);
                            if (newIndex == -1) {
                                // Look for same file name
                                newIndex = newPlaylist.indexOfUri(audioItem.getUri());
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }
                    // An index not found (-1) leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            // Reached also when the service had no playlist, so a bound service ends up with
            // newPlaylist unless the match check returned early.
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(0);
        }
    }

    /**
     * Both connection objects are built once per activity instance, so onStop unbinds the same
     * objects that onStart and playTrack bound.
     */
    private ServiceConnection playbackConnection = new Audio41201PlaybackConnection(this);

    private ServiceConnection cacheConnection = new Audio41201CacheConnection(this);

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the receivers'
     * no_track checks follow the last requested title.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Builds a fresh playlist from the bundled path with the stored order and repeat mode,
     * publishes it as the manager's current playlist, and starts the EXPAND action with the four
     * resource arrays and the JSON file name. The manager replies with PLAYLIST_EXPANDED or an
     * ERROR status, and both hide the progress shown here. If the builder returns null, a toast is
     * shown and the list is rebuilt from the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio41201_PlaylistManager.class);
        Playlist expandedPlaylist = new PlaylistExpander(this)
                .setPath("Audio41201/playlist_351892_214224_41201")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode())
                .setRepeatMode(this.getRepeatMode())
                .setOwner(this.getClass().getName()).build();
        if (expandedPlaylist != null) {
            Audio41201_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio41201_track_files);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio41201_track_titles);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio41201_track_descriptions);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio41201_track_types);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
                    "Audio41201_playlist.json");
            // Asks the manager to write the expanded playlist to the JSON file, so the next load
            // can use it.
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this,
                    R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // The default is OFF's name and valueOf either returns a constant or throws, so the
            // playlist and service fallbacks below apply only when getSharedPreferences returns
            // null.
            String value = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            String value = settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
            // As in getRepeatMode, a stored value is decoded with valueOf and throws if it names
            // no PlayOrder; SEQUENTIAL is used when nothing was stored.
            mode = PlayOrder.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                mode = audioService.getPlayOrder();
            }
            else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset so updateListAdapter can restore the
     * scroll with setSelectionFromTop; also records playback state and current index when a
     * playlist exists. Example: row 7 scrolled up by 20 px stores listIndex 7 and listTop -20.
     * Called from onPause and before a refresh.
     */
    private void saveListPosition() {
        int top = 0;
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        if (view != null) {
            // Without any child view the offset stays 0, so an empty list restores to its top.
            top = view.getTop();
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is bound and its playlist matches this screen's according to
     * Playlist.matches; false with no service or no playlist. The receivers and the prev and next
     * buttons use it to decide whether the service is acting on this list.
     */
    final boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            result = playlist.matches(current);
        }
        return result;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text from the best source at hand: the prepared service's now-playing text
     * plus a stream URI, else the playlist's current item through getNowPlayingText, else the
     * listening_to format around the action bar title. The intent is plain text sent with
     * ACTION_SEND.
     */
    private Intent createShareIntent() {
        String title = "";
        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            // The no_track placeholder is not shared; the stream URI may still be added after it.
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, trackTitle);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isStream()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            title = getNowPlayingText(playlist.getCurrentItem());
        }
        if (title.length() == 0) {
            title = getString(R.string.listening_to, ActionBarHelper.getTitle(this,
                    themeIndex));
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
        return intent;
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in refreshProgressVisible
     * and replayed by onCreateOptionsMenu once the item is found.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressVisible = false;
        }
        else {
            refreshProgressVisible = true;
        }
    }

    /**
     * Clears the remembered request as well, so a later menu creation does not show the spinner
     * again.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressVisible = false;
    }

    /**
     * Re-finds the seek bar on each call, enables it only while the service is on this playlist,
     * and copies duration, position and total time from a prepared service. A new seek listener is
     * attached and the play and pause buttons updated on each enabled refresh.
     */
    final void refreshSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only when the title view is not cached, which playTrack and onStop arrange
                    // by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means no position, shown as 0:00; the duration below
                    // treats -1 the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(
                                duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // The updater runs one second later only while playing, so a paused track
                    // keeps a still bar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new Audio41201SeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Started by the receivers when playback pauses and stopped on preparing, playing or stopped,
     * each stop leaving the current time view visible.
     */
    ProgressHelper progressController = new ProgressHelper(new Audio41201BlinkTask(this));

    /**
     * Posted on the seek bar one second after refreshSeekBar finds the service playing.
     */
    Runnable seekBarUpdater = new Audio41201ProgressUpdater(this);

    /**
     * Publishes this screen's playlist as the manager's current playlist before starting SAVE, so
     * the manager has the list to write; its PLAYLIST_SAVED reply changes nothing on screen.
     */
    final void savePlaylistFile() {
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.action.SAVE",
                null, Audio41201.this, Audio41201_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41201_playlist.json");
        Audio41201_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches by view id: transport buttons send actions to the service, and the two indicator
     * boxes toggle the stored modes. Clicks before the service is bound are dropped for play,
     * pause and stop.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands the service this screen's playlist, so it plays this list
                    // even if it was on another one; the index is the playlist's current one, or 0
                    // without a playlist.
                    audioService.setPlaylist(this.playlist);
                    audioService.setPlayerType(0);
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", index);
                    intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio41201");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the screen's playlist moves its current index and the rows
                // redraw, without starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL counts as on, so a click from such a state turns
                // shuffle off.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    // Turn shuffle on
                    setPlaylistMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Turn shuffle off
                    setPlaylistMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Switch through repeat modes
                RepeatMode mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode) {
                    case OFF:
                        // Simply repeat currently playing song
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Repeat all songs in playlist
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Turn off repeat
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the list position set in onCreateContextMenu; listOffset turns it into a
     * playlist index, and the group id picks the action. Unknown groups and id -1 go to the
     * superclass; every known group returns true even when its own checks stopped it.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        int index = item.getItemId();
        if (index != -1) {
            // Apply list scroll offset
            index += this.listOffset;
            switch (item.getGroupId()) {
                case CONTEXT_RINGTONE_GROUP:
                    if (ringtoneAllowed) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case CONTEXT_NOTIFICATION_SOUND_GROUP:
                    if (notificationSoundAllowed) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CONTEXT_ALARM_SOUND_GROUP:
                    if (alarmSoundAllowed) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case CONTEXT_INFO_GROUP:
                    // Stores the item, then showDialog leads to onPrepareDialog for the fetching
                    // dialog, which starts the fetch for that item.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            Audio41201.this.trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_FETCHING);
                        }
                    }
                    break;
                case CONTEXT_SHARE_GROUP:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Shares the same text getNowPlayingText builds for the current
                                // track, started with ACTION_SEND without a chooser.
                                String title = this.getNowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    title = this.getString(R.string.listening_to,
                                            ActionBarHelper.getTitle(this, themeIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items. A bound cache service is called
                        // directly; otherwise an intent to AudioCacheService carries the URI with
                        // AUTOPLAY true.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(),
                                        false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio41201");
                        }
                    }
                    break;
                case CONTEXT_CACHE_AUDIO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getType().isLiveStream()) {
                            // Same checks as the download group, but the service call's third
                            // argument and the intent's AUTOPLAY extra are false.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false,
                                        false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_UNCACHE_AUDIO_GROUP:
                    // Cancelling needs the bound service; with it unbound the click does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case CONTEXT_PLAY_GROUP:
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio41201");
                    break;
                case CONTEXT_PLAY_VISIBLE_GROUP:
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio41201");
                    break;
                case CONTEXT_PAUSE_VISIBLE_GROUP:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is on this list and the chosen
                        // row is its current track, so other rows cannot stop the playing one.
                        boolean serviceIsCurrent = playlist.matches(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(index);
                        if (serviceIsCurrent) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_STOP_VISIBLE_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean serviceIsCurrent = playlist.matches(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(index);
                        if (serviceIsCurrent) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_SEEK_VISIBLE_GROUP:
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset; for another row only the cache service's stored progress for its URI
                    // is reset. seekAllowed then means something changed and the rows are redrawn.
                    if (audioService != null && playlist != null) {
                        boolean seekAllowed = playlist.matches(audioService
                                .getPlaylist()) && playlist.isCurrentIndex(index);
                        if (seekAllowed) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            String filename = playlist.getUri(index);
                            audioCacheService.setProgress(filename, 0);
                            seekAllowed = true;
                        }
                        if (seekAllowed) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MANAGE_AUDIO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Delete goes to the bound cache service, or by DELETE intent with the
                        // item's URI when unbound.
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the controls stub, wires the click listeners, applies theme and background,
     * restores saved dialog and title state, then sets up the playlist in one of three ways: wait
     * for a running manager job, load the saved file, or build it from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            // NO_ID keeps the inflated layout's own root id rather than giving it the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView textView = (TextView) inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    // An invalid colour string leaves the title's default text colour.
                    try {
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch (IllegalArgumentException e) {
                        // Ignore invalid color
                    }
                }
            }
        }
        // Set up listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        Analytics.init(this);
        if (themeIndex == -1) {
            themeIndex = ActionBarHelper.getThemeIndex(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(actionBar, false,
                    themeHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);
        backgroundImageView = (ImageView) findViewById(R.id.background_image);
        if (backgroundImageView != null) {
            ImageLoader.load(backgroundImageView, getResources(),
                    R.drawable.audio41201_background_image);
        }
        boolean showTrackInfo = false;
        // Restore saved instance state (if any)
        if (savedInstanceState != null) {
            // A pending fetch (GettingTrackInfo) also counts as showing track info, even when
            // ShowingTrackInfo was false.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressVisible = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Cleared on each creation; nothing here requests the deferred start.
        needsListSync = false;
        // A running manager job will broadcast its result, so no new load starts; on a fresh start
        // expandability is computed here, and an expansion in progress shows the refresh progress
        // again.
        if (Audio41201_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41201_track_types,
                        R.array.Audio41201_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio41201_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41201_track_types,
                    R.array.Audio41201_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 86400000 ms, one day, unless track info is shown or pending after
                // a restore, in which case 0 is passed.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built at once from the four resource arrays with the stored
                // modes and shown without involving the manager.
                playlist = new PlaylistExpander(this)
                        .setPath("Audio41201/playlist_351892_214224_41201")
                        .setResources(this,
                                R.array.Audio41201_track_files,
                                R.array.Audio41201_track_titles,
                                R.array.Audio41201_track_descriptions,
                                R.array.Audio41201_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName()).build();

                updateListAdapter(listView);
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Added to each list position to get a playlist index in the click and context menu handlers;
     * the Java default is 0.
     */
    private int listOffset;

    /**
     * Builds the menu only for a valid playlist index. Each item's id is the raw list position,
     * not the index, so onContextItemSelected adds listOffset again. The title and info entry need
     * a non-null item, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) info;
        int index = adapterInfo.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(CONTEXT_INFO_GROUP, adapterInfo.position, 0,
                            R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(CONTEXT_RINGTONE_GROUP, adapterInfo.position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(CONTEXT_NOTIFICATION_SOUND_GROUP,
                            adapterInfo.position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(CONTEXT_ALARM_SOUND_GROUP, adapterInfo.position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(CONTEXT_SHARE_GROUP, adapterInfo.position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog fills
     * it before every showing.
     */
    private static final int ABOUT_DIALOG = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_FETCHING = 3;

    // Context menu GROUPIDs
    private static final int CONTEXT_RINGTONE_GROUP = 1;
    private static final int CONTEXT_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_SHARE_GROUP = 4;
    private static final int CONTEXT_INFO_GROUP = 6;
    private static final int CONTEXT_DOWNLOAD_GROUP = 11;
    private static final int CONTEXT_CACHE_AUDIO_GROUP = 12;
    private static final int CONTEXT_UNCACHE_AUDIO_GROUP = 13;
    private static final int CONTEXT_PLAY_GROUP = 14;
    private static final int CONTEXT_PLAY_VISIBLE_GROUP = 15;
    private static final int CONTEXT_PAUSE_VISIBLE_GROUP = 16;
    private static final int CONTEXT_STOP_VISIBLE_GROUP = 17;
    private static final int CONTEXT_SEEK_VISIBLE_GROUP = 18;
    private static final int CONTEXT_MANAGE_AUDIO_GROUP = 19;

    /**
     * The track info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its fields and scroll position. The fetching dialog is an indeterminate spinner with a
     * cancel listener bound to this activity; unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case ABOUT_DIALOG:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new Audio41201ClickListener(this))
                        .setOnCancelListener(new Audio41201CancelListener(this))
                        .create();
                break;
            case DIALOG_TRACK_INFO_FETCHING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Audio41201CancelTaskListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share intent is computed when the menu is created, so it names the track current at
        // that moment.
        if (shareMenuEnabled) {
            com.actionbarsherlock.view.MenuItem item =
                    menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider
                        = (ShareActionProvider) item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(this.createShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu);
        // The refresh item appears only for an expandable playlist, and a progress request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            // Don't show "refresh" item
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info fetch and drops the service and image references; unbinding
     * itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        AudioService timedService = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImageView != null) {
            backgroundImageView.setImageDrawable(null);
            backgroundImageView.setBackgroundDrawable(null);
            backgroundImageView = null;
        }
    }

    /**
     * Any non-negative index plays at once; with listOffset 0, tapping row 4 plays playlist track
     * 4.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position,
                                   long id) {
        int index = position + this.listOffset;
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio41201");
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Handles the action bar items first; unhandled items go to ActionBarHelper and then to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio41201");
                Analytics.logEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                result = true;
                break;
            // The shuffle items leave result false, so after the mode changes the item still
            // passes through ActionBarHelper and the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they pass on like unhandled items.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    AudioService currentService = audioService;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result && ActionBarHelper.handleMenuItem(this, item)) {
            result = true;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, so updateListAdapter
     * can restore it.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfiguration = false;
    }

    /**
     * For the info dialog, artist, album, year, shoutcast and description each show heading,
     * divider and text only when non-empty, so fields a track lacks leave no gap. For the fetching
     * dialog it starts the fetch: live streams by TrackInfoFetchTask on the URI, assets by
     * AssetInfoTask on an opened descriptor, other items by ItemTrackInfoTask on the URI. Each
     * task is kept in trackInfoTask so onDestroy can cancel it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Fields are filled only while showingTrackInfo is set; otherwise the dialog keeps its
            // earlier contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // If track info was rotated, a scroll is needed
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting to the scroll view runs the scroll runnable after the
                        // description has been laid out, so a saved offset can take effect.
                        if (scrollView != null) {
                            scrollView.post(new Audio41201ScrollRunnable(this, scrollView));
                        }
                    }
                }
                else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO_FETCHING) {

            // Without an item no task starts; a toast is posted and an analytics error logged
            // instead.
            if (trackInfoItem != null) {
                AudioItem itemToCheck = trackInfoItem;
                if (itemToCheck.getType().isLiveStream()) {
                    trackInfoItem = itemToCheck;
                    Audio41201StreamInfoCallback callback = new Audio41201StreamInfoCallback(this, itemToCheck);
                    TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                    this.trackInfoTask = task;
                    task.execute(itemToCheck.getUri());
                }
                else {
                    trackInfoItem = itemToCheck;
                    Audio41201TrackInfoCallback callback = new Audio41201TrackInfoCallback(this, itemToCheck);
                    if (itemToCheck.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String filename = itemToCheck.getUri();
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty. Example: folder Audio41201 and URI a.mp3 open
                            // Audio41201/a.mp3.
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = this.getAssets().openFd(filename);
                            task.execute(fd);
                        } catch (IOException e) {
                            // The asset could not be opened
                            e.printStackTrace();
                            // A failed open clears task and item, then posts the error task so its
                            // message appears after onPrepareDialog returns.
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Audio41201TrackInfoErrorTask(
                                        this, itemToCheck));
                            }
                        }
                    }
                    else {
                        ItemTrackInfoTask task = new ItemTrackInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(itemToCheck.getUri());
                    }
                }
            }
            else {
                if (uiHandler != null) {
                    uiHandler.post(new Audio41201TrackInfoToast(this));
                }
                Analytics.logEvent("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
        else if (id == ABOUT_DIALOG) {
            // The about dialog's analytics notice is refreshed each time it is shown.
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    /** Track info: forgets the finished or cancelled fetch. */
    void closeTrackInfoTask() {
        trackInfoTask = null;
    }

    /** Track info: new fields are shown from the top of the dialog. */
    void createTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Track info: the fetched item is no longer pending. */
    void resetTrackInfoState() {
        trackInfoItem = null;
    }

    /** Service connection: reads the screen's static state only; the result is not used. */
    boolean loadTimeViews() {
        return isFirstLaunch;
    }

    /**
     * Service connections: the screen's value for the service's autoplay slot (off: playback
     * starts by intent, as in playTrack). Called once a binding changed, so the rows' cache
     * states are synced here when both services are bound.
     */
    boolean updateButtonState() {
        if (serviceConnected && cacheServiceBound) {
            updateCacheStatus();
        }
        return false;
    }

    /** Service connection: the service is paused on this screen's track. */
    void showPausedState() {
        updatePlayPauseButtons(false);
        if (progressController != null) {
            progressController.start();
        }
    }

    /** Service connection: replays the list sync deferred until the service was bound. */
    void onListChanged() {
        updateListAdapter(getListView());
    }

    /** Runs the cache sync task over the playlist again; the rows are redrawn when it changed. */
    void updateCacheStatus() {
        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
        }
        playlistLoadTask = new Audio41201CacheTask();
        // The task reaches this activity through its audio field, which must be set before
        // execute.
        playlistLoadTask.audio = this;
        // The adapter gets the current cache service, possibly null, before the task runs; the
        // cast relies on updateListAdapter having set a PlaylistAdapter.
        if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(audioCacheService);
        playlistLoadTask.execute();
    }

    /** Service connection, last step: the controls show the stored modes. */
    void registerCallbacks() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /** Cache connection lost: no cache state is shown any more. */
    void onCacheServiceDisconnected() {
        audioCacheService = null;
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens, so choices
     * made with the indicator boxes show up here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);
        if (shuffleGroup != null) {
            SubMenu shuffleModeMenu = shuffleGroup.getSubMenu();
            if (shuffleModeMenu != null) {
                int item;
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    item = R.id.shuffle_mode_off;
                }
                else {
                    item = R.id.shuffle_mode_on;
                }
                MenuItem menuSelection = shuffleModeMenu.findItem(item);
                if (menuSelection != null) {
                    menuSelection.setChecked(true);
                }
            }
        }
        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);
        if (repeatGroup != null) {
            SubMenu repeatModeMenu = repeatGroup.getSubMenu();
            if (repeatModeMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuSelectionId;
                switch (repeatMode) {
                    case OFF:
                        menuSelectionId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuSelectionId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuSelectionId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuSelectionId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuSelectionItem = repeatModeMenu.findItem(menuSelectionId);
                if (menuSelectionItem != null) {
                    menuSelectionItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists the manager's last status decides: after an expansion the list is
     * expanded again, after a save it is reloaded with a one-day max age; other statuses leave the
     * list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio41201_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Picks up the list scroll state from onSaveInstanceState; onResume applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and dropped, so a later resume without a restore keeps the current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves list scroll, a pending track info item, the dialog fields and scroll offset, the
     * refresh flags and the status text; onCreate reads all of them back except listState, which
     * onRestoreInstanceState reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the earlier value
        // is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service only when neither bound nor requested, so playTrack and onStart
     * do not bind twice; the cache service is bound on every start. Receivers are created only
     * when null, and onStop nulls them, so each start registers one fresh set.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(this.getSupportActionBar(), themeIndex);
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null,
                    Audio41201.this, AudioService.class);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no flag check, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio41201$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio41201$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41201.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio41201$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the binding completes; with no service yet the seek bar is just disabled
        // until the connection refreshes it.
        refreshSeekBar();
        Analytics.activityStart(this, "Audio");

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops cached views so the
     * next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio41201_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }
        // Unbinds when a bind was only requested and not yet connected, because bindService
        // registered the connection already.
        if (serviceConnected || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views cached here may belong to a layout replaced before the next start, so they are
        // looked up again on demand.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.activityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService timedService = audioService;
    }
}
