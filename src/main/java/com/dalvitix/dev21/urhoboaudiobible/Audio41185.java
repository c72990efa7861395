/*
 * Shows one audio playlist as a list with player controls, playing it through AudioService and
 * downloading tracks through AudioCacheService, both bound in onStart and unbound in onStop. The
 * playlist is built directly from resource arrays, or, when those arrays make it expandable,
 * loaded or expanded by Audio41185_PlaylistManager. Its results arrive through the
 * PlaylistManagerReceiver and pass through applyPlaylist and refreshListAdapter. Commands reach
 * the service as intents through startService, and playback state comes back as broadcasts that
 * AudioServiceReceiver turns into calls on this class's package-visible update methods. Shuffle
 * and repeat choices are kept in the AudioActivity shared preferences and reread by
 * getPlaylistMode and getRepeatMode wherever they are needed, while syncCacheState runs only once
 * both services are connected.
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

/**
 * Audio player screen that lists and plays the tracks of a playlist.
 */
public class Audio41185 extends SherlockListActivity implements View.OnClickListener {

    private static final String AUDIO_FOLDER = "Audio41185";
    /**
     * Path given to PlaylistExpander, placed under the AUDIO_FOLDER directory name.
     */
    private static final String PLAYLIST_FILE = AUDIO_FOLDER + "/playlist_351892_214224_41185";
    /**
     * File name sent with every load, save and expand request, so all three refer to the same
     * stored playlist data.
     */
    private static final String PLAYLIST_DATA_FILENAME = "Audio41185_playlist.json";

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it
     * before it is shown.
     */
    private static final int ABOUT_DIALOG = 0;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Starts at -1; onCreate replaces it with ActionBarHelper.getThemeIndex, and the value is then
     * handed to ActionBarHelper for theming and for the fallback title in share texts.
     */
    int contextItemOffset = -1;
    /**
     * Vertical scroll of the track info dialog, written to the saved state while the dialog shows,
     * read back in onCreate and set to 0 by populateTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * Added to each list position in onListItemClick and the context menu handlers to give the
     * playlist index.
     */
    private int listOffset;
    /**
     * The playlist this screen shows; the manager receiver replaces it after a load or expansion,
     * and it is handed to the service when playback starts here.
     */
    Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so each mode message replaces the text of the
     * previous one.
     */
    private Toast toast = null;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageView backgroundImage;
    SeekBar seekBar;
    /**
     * Mirror of the last text given to setTrackTitle; it is kept in the saved state and compared
     * with the no_track string by the service receiver.
     */
    String statusText;

    /**
     * Fields of the track info dialog, carried across recreation in the saved state; a null or
     * empty field hides its row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private Audio41185$AudioServiceReceiver audioServiceReceiver;
    private Audio41185$SetRingtoneReceiver ringtoneReceiver;
    private Audio41185$PlaylistManagerReceiver playlistManagerReceiver;

    private static HomeUpChecker themeHelper = new HomeUpChecker();

    /**
     * Start false; each flag gates both adding its context menu entry and acting on that entry
     * when it is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Gate the per-track share entry and the action bar share provider respectively.
     */
    private boolean shareContextEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The running cache sync; syncCacheState cancels the old task before starting a new one, and
     * onStop cancels it too.
     */
    private AudioCacheSyncTask playlistLoadTask;
    /**
     * List scroll state from the saved instance; onResume or restoreSavedPosition applies it once
     * and then clears it.
     */
    private Parcelable listState;

    /**
     * Static, so it survives the activity instance; it is read by getSavedPlayOrder and
     * refreshPlaybackViews.
     */
    private static boolean firstLaunch = true;

    /**
     * Whether the track resources describe an expandable playlist; it decides between loading
     * through the manager and building in place, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request consumed by refreshListAdapter once both a playlist and a bound service are
     * present; onCreate sets it to false.
     */
    boolean needsResume;
    /**
     * Whether the options menu keeps its refresh item; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Null until the options menu is built, and null again when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the refresh item existed, so onCreateOptionsMenu can
     * show it later.
     */
    private boolean progressWhenReady;

    boolean pendingRelaunch = false;

    private int displayRotation = -1;
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Bound playback service, null until the connection delivers it; it is cleared in onDestroy.
     */
    AudioService audioService;
    boolean serviceConnected = false;
    /**
     * Guards against a second bindService call while a bind is still pending; onStop resets it
     * together with serviceConnected.
     */
    private boolean serviceBindRequested = false;
    private ServiceConnection serviceConnection = new Audio41185PlaybackConnection(this);

    /**
     * Bound cache service; clearCacheReference sets it back to null when the connection drops.
     */
    AudioCacheService audioCacheService;
    boolean cacheServiceConnected;
    private boolean cacheBindRequested = false;
    private ServiceConnection cacheServiceConnection = new Audio41185CacheConnection(this);

    CacheStore pendingTask;

    /**
     * Whether the track info dialog is showing, kept in the saved state so onCreate can force a
     * fresh playlist load.
     */
    boolean trackInfoShowing;
    /**
     * Item whose details are being fetched; a non-null value is saved as a Parcelable and, after
     * recreation, makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running detail fetch; onDestroy cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Ticker wrapping the blink runnable, started for a paused track and stopped once playback
     * resumes or stops.
     */
    ProgressHelper positionTicker = new ProgressHelper(new Audio41185BlinkRunnable(this));

    /**
     * Created while the activity is constructed on the main thread, so the fallback runnables it
     * posts run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Posted on the seek bar one second after each updateSeekBar call made while the service is
     * playing.
     */
    Runnable positionUpdater = new Audio41185ProgressUpdater(this);

    /**
     * Builds the text from the title and then a bracketed list of album, artist and year, joined
     * by ", ", adding the URI for streams. With no title, the URI alone is used. For example,
     * title "Psalm 23", album "Psalms", artist "Reader" and no year give "Psalm 23 (Psalms,
     * Reader)". The result is always passed through the listening_to format string, including the
     * null item case, which formats an empty string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.getTitle();
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is added only if at least one of the three parts is present, so a
                // bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = nowPlayingText + " (";

                    if (hasAlbum) {
                        nowPlayingText = nowPlayingText + album;
                        if (hasArtist) {
                            nowPlayingText = nowPlayingText + ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText = nowPlayingText + artist;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + year;
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.getUri();
                } else {
                    nowPlayingText = "";
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Checks run in order: external storage must be mounted, then a playlist and a valid item must
     * exist. Live streams are refused for every type, and the phone ringtone is refused on devices
     * without telephony. Each refusal shows a long toast; otherwise SetRingtoneService gets the
     * item, the playlist folder and the type, and reports back through the broadcasts the ringtone
     * receiver listens for.
     */
    private void setAsRingtone(final int track, int ringerType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // getRingtoneTypeName throws for anything but the three RingtoneManager
                        // types, which are the only ones the context menu passes in.
                        String ringtoneType = getRingtoneTypeName(ringerType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneType), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringerType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent rintent = new Intent(this, SetRingtoneService.class);
                        rintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        rintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        rintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", ringerType);
                        startService(rintent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String ringtoneType = getRingtoneTypeName(ringerType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist file, with maxAge in milliseconds; callers pass
     * 0 or one day. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
     * the manager receiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.action.LOAD", null, this, Audio41185_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        loadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the list position that saveListPosition stored and, if a resume was requested, may
     * start the first track. A null listView skips all of it, including the resume.
     */
    void refreshListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio41185));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Keys written by saveListPosition; with nothing saved, the list goes to the top
                // (index 0, offset 0).
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (needsResume && playlist != null && audioService != null) {
                boolean sameTracks = playlist.matches(audioService.getPlaylist());
                // Playback restarts if the service is stopped, or if it is paused on a different
                // set of tracks. A pause on these same tracks is left alone.
                boolean isPlaying = audioService.isStopped() ||
                        (audioService.isPaused() && !sameTracks);
                if (isPlaying) {
                    playTrack(0);
                }
                // Cleared only inside this branch, so a request made before the playlist or
                // service is ready survives until a later call, such as resumePlayback after
                // binding.
                needsResume = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon.
     */
    private void updateShuffleIcon(final PlayOrder mode) {
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Sets the order on both the screen's playlist and the service's playlist, shuffling each
     * object at most once, then updates the icon and persists the choice. A null or empty title
     * gives a silent change, which the options menu relies on.
     */
    private void setPlaylistMode(final PlayOrder newMode, final String title) {
        if (playlist != null) {
            playlist.setPlayOrder(newMode);
            if (newMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.setPlayOrder(newMode);
            if (newMode == PlayOrder.SHUFFLE) {
                // The service's playlist is reshuffled only when it is not this
                // playlist, which was already shuffled above.
                if (playlist == null || activePlaylist != playlist) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences settings = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name so getPlaylistMode can read it back with valueOf; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (title != null && title.length() > 0) {
            showToast(title);
        }
    }

    private void updateRepeatIcon(final RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * The service receives the mode directly, while the screen's playlist gets its own copy. The
     * choice is then stored under REPEAT_MODE in the same preferences file that getRepeatMode
     * reads.
     */
    private void setRepeatMode(final RepeatMode newMode, final String title) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(newMode);
        }
        updateRepeatIcon(newMode);
        SharedPreferences settings = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (title != null && title.length() > 0) {
            showToast(title);
        }
    }

    private void showToast(final String title) {
        if (title != null && title.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(title);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows only when playback is reported and the service is playing this
     * screen's playlist; otherwise the play button shows. The two buttons are always given
     * opposite visibility, and each is looked up once and cached.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Whether the cache service holds a downloaded copy of the given track.
     */
    boolean isCached(String uri) {
        // Needs the cache service bound and a non-empty URI; the answer comes from whether a file
        // exists at the path the service maps the URI to.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Precondition: the list adapter exists and track is an index it can resolve, since getItem is
     * called on it directly. The playlist's current index is set before the service is given the
     * playlist, so the play intent's TRACK_INDEX and the playlist agree.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(track);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(0);
            audioService.setAutoPlay(false);
            Intent aintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            aintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", track);
            startService(aintent);
            // Dropping the cached title view makes the next updateSeekBar call take the title from
            // the service, because it only sets the title when this field is null.
            trackTitleView = null;
            // Without a connection the play intent also binds the service; updateSeekBar then
            // waits for the connection instead of running against a null service.
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(aintent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reconciles a freshly loaded playlist p with what the service is already playing, so the
     * current track carries over into p. A service on an unrelated playlist keeps it, and p is not
     * handed over. When the service holds this screen's own playlist object, no index is carried,
     * but the playback state still is.
     */
    void applyPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist oldp = audioService.getPlaylist();
            if (oldp != null) {
                // The playlist state is checked whenever the service already holds a playlist, before
                // any index is carried over.
                Playlist.checkState();
                if (oldp != playlist) {
                    if (!oldp.matches(p)) {
                        return;
                    }
                    // The index comes from the old playlist when its current item is still the
                    // service's current item. Otherwise the service's item is searched in p, first
                    // as an item and then by URI. For example, old index 2 holding the playing
                    // item gives p index 2; if the service had moved on, p.indexOf of that item is
                    // used, and a result of -1 leaves p's index as it was.
                    int ix = -1;
                    boolean found = false;
                    int oldIx = oldp.getCurrentIndex();
                    if (oldIx != -1) {
                        AudioItem oldItem = oldp.getItem(oldIx);
                        AudioItem curr = audioService.getCurrentItem();
                        found = AudioItem.isSameItem(oldItem, curr);
                    }
                    if (!found) {
                        AudioItem curr = audioService.getCurrentItem();
                        if (curr != null) {
                            ix = p.indexOf(curr);
                            if (ix == -1) {
                                String uri = curr.getUri();
                                ix = p.indexOfUri(uri);
                            }
                        }
                    } else {
                        ix = oldIx;
                    }
                    if (p.isValidIndex(ix)) {
                        p.setCurrentIndex(ix);
                    }
                }
                // Copies the service's playback state into p so the rows show the right state
                // before p replaces the old playlist.
                p.setPlaybackState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(p);
            audioService.setPlayerType(0);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringerType) {
        String ringTypeName;
        switch(ringerType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringerType);
        }
        return ringTypeName;
    }

    void setCurrentTimeText(final String curTime) {
        if (timeCurrentView == null) {
            timeCurrentView  = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(curTime);
        }
    }

    /**
     * Also records the text in statusText, which the receivers compare with no_track and which the
     * saved state keeps.
     */
    final void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist shell with the stored modes and places it in the manager's static slot. It
     * then sends EXPAND with the four resource array ids, asking for the result to be saved
     * afterwards. The progress indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * clears it. When no playlist can be built, a toast is shown and the list is refreshed with
     * the current playlist.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41185_PlaylistManager.class);
        Playlist p = new PlaylistExpander(this).setPath(PLAYLIST_FILE)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();
        if (p != null) {
            Audio41185_PlaylistManager.setPlaylist(p);
            expandIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41185_track_files);
            expandIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41185_track_titles);
            expandIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41185_track_descriptions);
            expandIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41185_track_types);
            expandIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
            expandIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(expandIntent);
            showProgressIndicator();
        } else  {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListAdapter(getListView());
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF when nothing is stored. valueOf never returns null
     * and throws on a string that is not a constant name, so the playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the play order, defaulting to SEQUENTIAL.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder mode = null;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlayOrder();
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its top offset in pixels, or 0 when the list has no child
     * views, for refreshListAdapter to restore. While a playlist exists, its state name and
     * current index are stored as well.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = v == null ? 0 : v.getTop();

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
     * Uses Playlist.matches rather than identity, so a different object holding the same tracks
     * still counts as this playlist.
     */
    final boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = audioService != null && playlist != null &&
                (playlist.matches(audioService.getPlaylist()));
        return isThisPlaylist;
    }

    /**
     * Acts only once timeCurrentView has been looked up, for example by setCurrentTimeText; after
     * the ticker stops, the time view is made visible so the clock stays shown.
     */
    void stopTimeBlinking() {
        if (positionTicker != null && timeCurrentView != null) {
            positionTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    void startTimeBlinking() {
        if (positionTicker != null) {
            positionTicker.start();
        }
    }

    /**
     * The seek bar is looked up on demand because onStop drops the cached reference.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without
     * telephony. This decides whether the ringtone entry is offered and whether TYPE_RINGTONE is
     * accepted.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhone;
    }

    /**
     * Takes the share text from the first source that has one: the prepared service's now-playing
     * text (unless it is the no_track text) plus the URI for streams, then the playlist's current
     * item through buildNowPlayingText, then the action bar title. The text is wrapped in a plain
     * text ACTION_SEND intent.
     */
    private Intent buildShareIntent() {
        String nowPlayingText = "";
        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                nowPlayingText = getString(R.string.listening_to, trackTitle);
            }
            AudioItem curr = audioService.getCurrentItem();
            if (curr != null && curr.isStream()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText = nowPlayingText + " ";
                }
                nowPlayingText = nowPlayingText + curr.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem item = playlist.getCurrentItem();
            nowPlayingText = buildNowPlayingText(item);
        }
        if (nowPlayingText.length() == 0) {
            String title = ActionBarHelper.getTitle(this, contextItemOffset);
            nowPlayingText = getString(R.string.listening_to, title);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        return shareIntent;
    }

    /**
     * When the refresh item does not exist yet, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops it. The bar is enabled only
     * while the service plays this screen's playlist, with its maximum taken from the service's
     * duration. A position or duration of -1 is shown as 0:00.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            final boolean isThisPlaylist = isPlayingThisPlaylist();
            if (audioService != null && isThisPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String curTime = TimeFormatter.format(position);
                        setCurrentTimeText(curTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTime = TimeFormatter.format(duration);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The updater is posted only while playing, after 1000 ms, so a paused or
                    // stopped track leaves the bar still.
                    if (audioService.isPlaying()) {
                        int updateTime = 1000;
                        seekBar.postDelayed(positionUpdater, updateTime);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call, and it replaces the one attached
                // before.
                SeekBar.OnSeekBarChangeListener listener = new AudioSeekListener(this);
                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent starts, since only
     * the file name travels in the intent.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.action.SAVE", null, this, Audio41185_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        Audio41185_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Both modes are read from preferences rather than from the playlist, so the icons follow the
     * stored choice.
     */
    void updateModeIcons() {
        PlayOrder shuffleMode = getPlaylistMode();
        updateShuffleIcon(shuffleMode);

        RepeatMode repeatMode = getRepeatMode();
        updateRepeatIcon(repeatMode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before super runs, which may finish the activity.
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            // Play hands the screen's playlist to the service and starts at its current index, or
            // at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(0);
                    Intent aintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    aintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    aintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                    startService(aintent);
                    Analytics.trackEvent("Audio", "Play", "Audio41185");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent aintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(aintent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent aintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(aintent);
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist it moves to the previous track itself;
                // otherwise only the playlist's own cursor moves and the rows redraw, and nothing
                // is played.
                if (isPlayingThisPlaylist()) {
                    Intent aintent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(aintent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent aintent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(aintent);
                } else {
                    if (playlist != null) {
                        // Same split as prev: without the service playing this playlist, only the
                        // cursor advances, with a MANUAL reason.
                        playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                final PlayOrder currentMode = getPlaylistMode();
                // Any order other than SEQUENTIAL switches back to SEQUENTIAL.
                if (currentMode == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                final RepeatMode currentMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the list position (onCreateContextMenu adds entries with
     * info.position), and listOffset turns it into a playlist index. The group id picks the
     * action. Every group listed here marks the item handled even when its guard skips the work,
     * so only other groups reach super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        final int position = item.getItemId();

        if (position != -1) {
            final int track = position + listOffset;
            final int groupId = item.getGroupId();

            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareContextEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(track);
                            if (item1 != null) {
                                String nowPlayingText = buildNowPlayingText(item1);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getTitle(this, contextItemOffset));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            item1.getType().isLiveStream();
                            pendingTrackInfoItem = item1;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            // Only downloadable, non-live items are fetched. A bound cache service
                            // is called directly, otherwise a DOWNLOAD intent starts it. In the
                            // intent path this group sends AUTOPLAY true and group 12 sends false.
                            if (item1.isDownloadable() && !item1.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.getUri(), false, true);
                                } else {
                                    Intent dintent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", item1.getUri());
                                    dintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
                                    startService(dintent);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audio41185");
                            }
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.getUri(), false, false);
                                } else {
                                    Intent dintent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    dintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", item1.getUri());
                                    dintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
                                    startService(dintent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.getUri());
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    playTrack(track);
                    Analytics.trackEvent("Audio", "Play", "Audio41185");
                    handled = true;
                    break;
                case 15:
                    playTrack(track);
                    Analytics.trackEvent("Audio", "Play", "Audio41185");
                    handled = true;
                    break;
                case 16:
                {
                    // Pause applies only when the service plays this playlist and this row is its
                    // current track.
                    boolean isSameTrack = audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track));
                    if (isSameTrack) {
                        audioService.setPlayerType(0);
                        audioService.setAutoPlay(false);
                        Intent aintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(aintent);
                    }
                    handled = true;
                    break;
                }
                case 17:
                {
                    boolean isSameTrack = audioService != null && playlist != null &&
                            (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track));
                    if (isSameTrack) {
                        audioService.setPlayerType(0);
                        audioService.setAutoPlay(false);
                        Intent aintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(aintent);
                    }
                    handled = true;
                    break;
                }
                case 18:
                {
                    // Rewinding the current track seeks the service to 0 and clears the cache
                    // progress. Any other row only has its cache progress cleared, which needs the
                    // cache service. The rows redraw only when one of these took place.
                    if (audioService != null && playlist != null) {
                        boolean isSameTrack = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(track);
                        boolean done = false;
                        if (isSameTrack) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(track), 0);
                            }
                            done = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                            done = true;
                        }
                        if (done) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(track);
                        if (item1 != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.getUri());
                            } else {
                                Intent dintent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                dintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", item1.getUri());
                                startService(dintent);
                            }
                        }
                    }
                    handled = true;
                    break;

            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls stub is inflated in place; if inflation yields no view, the stub is hidden
        // instead.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View v = controls.inflate();
            if (v == null) {
                controls.setVisibility(View.GONE);
            } else {
                TextView musicTitle = (TextView) v.findViewById(R.id.track_title);
                if (musicTitle != null) {
                    int color;
                    // A colour string the parser rejects leaves the title in the layout's colour.
                    try {
                        color = ColorParser.parse("#bebebe");
                        musicTitle.setTextColor(color);
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        }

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

        // Keeps a value already present on this instance and otherwise fetches the theme index.
        if (contextItemOffset == -1) {
            contextItemOffset = ActionBarHelper.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean index = themeHelper.shouldUseHomeAsUp(this, "list");
            ActionBarHelper.setup(actionBar, false, index);
            ActionBarHelper.applyTheme(this, actionBar, contextItemOffset);
        }

        ListView listView = getListView();

        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio41185_background_image);
        }

        // Set when a track info fetch was pending, which forces the playlist load below to ignore
        // any cached copy.
        boolean needsPlaylistUpdate = false;

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needsPlaylistUpdate = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsResume = false;
        // While the manager is already loading or expanding, no new request is sent; the answer
        // arrives through the receiver registered in onStart. The expandable flag is recomputed
        // only on a fresh start, since a recreated instance restored it above.
        if (Audio41185_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41185_track_types, R.array.Audio41185_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio41185_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41185_track_types, R.array.Audio41185_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or open track info dialog forces a fresh load (max age 0); otherwise
                // anything up to one day old is accepted: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAge = trackInfoShowing || needsPlaylistUpdate ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // Without expansion the playlist is built in place from the four resource arrays
                // and shown at once, with no manager round trip.
                playlist = new PlaylistExpander(this).setPath(PLAYLIST_FILE)
                        .setResources(this, R.array.Audio41185_track_files, R.array.Audio41185_track_titles, R.array.Audio41185_track_descriptions, R.array.Audio41185_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                refreshListAdapter(listView);
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current rotation is recorded in displayRotation.
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Menu entries carry info.position without the offset; onContextItemSelected adds
        // listOffset again.
        int position = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // The header uses the track title, and the track info entry is offered only when the
            // item exists.
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with telephony.
            if (ringtoneEnabled) {
                if (isPhoneDevice()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case ABOUT_DIALOG:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new AudioOkListener(this))
                        .setOnCancelListener(new AudioDismissListener(this))
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                String title = getString(R.string.getting_track_info);
                pdialog.setMessage(title);
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new AudioCancelTaskListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share intent is built now, so it holds the text available when the menu is created.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                String historyFileName = "share_history.xml";
                shareProvider.setShareHistoryFileName(historyFileName);
                Intent shareIntent = buildShareIntent();
                shareProvider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        AudioService control = audioService;
        // Cancelling with interruption allowed stops a fetch that would otherwise report to a
        // destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The background drawables are released so the dropped view no longer holds its images.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final int track = position + listOffset;
        // Negative indexes are ignored, but the click still reaches super.
        if (track >= 0) {
            playTrack(track);
            Analytics.trackEvent("Audio", "Play", "Audio41185");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent aintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(aintent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so refreshListAdapter can restore it once the
                // expansion completes.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio41185");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share: {
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the item is still passed on to
            // ActionBarHelper and super.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act and count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService control = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Saving on every pause keeps the stored list position current for refreshListAdapter.
        saveListPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional field shows its heading, divider and text together, or hides all three
        // when the field is null or empty. The title alone falls back to the track_has_no_title
        // text.
        if (id == TRACK_INFO_DIALOG) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        String unknown = getString(R.string.track_has_no_title);
                        titleText.setText(unknown);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll task is queued on the scroll view instead of running
                            // inline, so it runs after the description text has been set.
                            final Runnable setPositionTask = new ScrollToPositionTask(this, scrollView);
                            scrollView.post(setPositionTask);
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Picks the fetch by item kind: live streams get a metadata fetch of their URI, assets
            // are opened from the APK, and other items are fetched by URI. Each task is stored in
            // trackInfoTask so onDestroy can cancel it.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    pendingTrackInfoItem = item;
                    Audio41185MetadataCallback callback = new Audio41185MetadataCallback(this, item);
                    TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                    trackInfoTask = task;
                    String uri = item.getUri();
                    task.execute(uri);
                } else {
                    pendingTrackInfoItem = item;
                    Audio41185TrackInfoCallback callback = new Audio41185TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String filename = item.getUri();
                            String trackFolder = (playlist != null) ? playlist.getFolder() : null;
                            String assetName;
                            // Asset names are resolved under the playlist folder when one is set,
                            // e.g. folder "Audio41185" and file "ch1.mp3" give
                            // "Audio41185/ch1.mp3".
                            if (trackFolder == null || "".equals(trackFolder)) {
                                assetName = filename;
                            } else {
                                assetName = trackFolder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            task.execute(fd);
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the pending state is cleared and
                            // the follow-up is posted to the handler instead of being run inside
                            // dialog preparation.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio41185TrackInfoTask(this, item));
                            }
                        }
                    } else {
                        ItemTrackInfoTask task = new ItemTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, an explanatory toast is posted and the event is logged.
                if (handler != null) {
                    handler.post(new Audio41185TrackInfoToast(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == ABOUT_DIALOG) {
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    /** Track info: the fetched item is no longer pending. */
    void resetTrackInfo() {
        pendingTrackInfoItem = null;
    }

    /** Track info: new fields are shown from the top of the dialog. */
    void populateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Track info: forgets the finished or cancelled fetch. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** Service binding: the value the connections hand to AudioService.setAutoPlay. */
    static boolean getSavedPlayOrder() {
        return firstLaunch;
    }

    /** Called where there is no seek bar to refresh; only reads the static state. */
    static boolean refreshPlaybackViews() {
        return firstLaunch;
    }

    /** Service binding: the service is paused, so the screen shows the paused look. */
    void handlePausedState() {
        updatePlayPauseButtons(false);
        startTimeBlinking();
    }

    /** Service binding: replays the one-shot sync that waited for the service. */
    void resumePlayback() {
        refreshListAdapter(getListView());
    }

    /** Service binding: restores the list position saved before the service was bound. */
    void restoreSavedPosition() {
        // Clears listState after use so onResume does not apply the same position again.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
    }

    /** Last step of every service binding: the indicators follow the modes, the rows the cache. */
    void finishServiceSetup() {
        updateModeIcons();
        syncCacheState();
    }

    /** The cache service went away: its state is dropped and the rows are redrawn. */
    void clearCacheReference() {
        audioCacheService = null;
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Once both services are bound, reconciles the cache entries with the playback state. */
    void syncCacheState() {
        // Cancels any running sync before starting a new one, so at most one task runs. The
        // adapter is given the cache service before the task executes.
        if (serviceConnected && cacheServiceConnected) {
            if (playlistLoadTask != null) {
                playlistLoadTask.cancel(true);
            }
            playlistLoadTask = new AudioCacheSyncTask();
            playlistLoadTask.host = this;
            if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(audioCacheService);
            playlistLoadTask.execute();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items that match the stored modes; a repeat mode outside the three
        // cases checks the off item.
        MenuItem groupItem = menu.findItem(R.id.shuffle_mode);
        if (groupItem != null) {
            SubMenu shuffleGroup = groupItem.getSubMenu();
            if (shuffleGroup != null) {
                PlayOrder shuffleOrder = getPlaylistMode();
                int id = shuffleOrder == PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleGroup.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        groupItem = menu.findItem(R.id.repeat_mode);
        if (groupItem != null) {
            SubMenu repeatGroup = groupItem.getSubMenu();
            if (repeatGroup != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatGroup.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed. A manager status of EXPANDED expands again,
        // SAVED loads with a one-day max age, and any other status changes nothing.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio41185_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept here and applied in onResume, after the list has its adapter again.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause clears the flag again.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here must match those read in onCreate and onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        // Save the current track info
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is written only while the dialog shows; otherwise the key is absent
        // and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), contextItemOffset);

        // Read on every start, so a preference changed elsewhere takes effect here.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceConnected && !serviceBindRequested) {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind twice.
            serviceBindRequested = true;
            Intent aintent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null, this, AudioService.class);
            aintent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
            bindService(aintent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered once per start; the null checks pair with onStop, which
        // unregisters them and sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio41185$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio41185$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41185.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio41185$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service is connected, in which case the seek bar is left disabled until
        // the connection updates it.
        updateSeekBar();

        Analytics.activityStart(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The playlist is saved on stop unless the manager is still saving or expanding it.
            if (!Audio41185_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }

        // Unbinding covers a bind that is still pending, and both flags are reset so the next
        // onStart binds again.
        if (serviceConnected || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (cacheServiceConnected || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart; the progress
        // indicator is hidden because the menu item may not survive.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();

        LifecycleTracker.onStop(this);

        Analytics.activityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService control = audioService;
    }
}
