/*
 * Shows one album's tracks in a list and drives their playback through a bound AudioService, with
 * downloads and saved progress kept by a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks Audio41193_PlaylistManager to load or expand it,
 * and the results return as broadcasts to the playlist-manager receiver. onStart binds both
 * services and registers three receivers; onStop saves, unbinds and unregisters them. Shuffle and
 * repeat modes live in SharedPreferences and are pushed into both the local playlist and the
 * service's copy. Playback commands reach the service as intents, mostly gated by
 * isPlayingPlaylist.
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

public class Audio41193 extends SherlockListActivity implements
        View.OnClickListener {

    /**
     * Dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog; the
     * context menu's track-info entry opens DIALOG_GETTING_TRACK_INFO, whose preparation starts
     * the fetch.
     */
    static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids: onContextItemSelected switches on the group, while each item's id
     * carries the list row's adapter position.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_PLAYBACK = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Shared by every instance; onCreate uses it to decide whether the action bar's home icon acts
     * as up.
     */
    private static HomeUpChecker themeHelper = new HomeUpChecker();

    private static final String ANALYTICS_SCREEN_NAME   = "Audio41193";

    /**
     * Name under which the playlist manager is asked to load and save this screen's playlist.
     */
    private static final String SAVE_FILENAME           = ANALYTICS_SCREEN_NAME + "_playlist.json";

    /**
     * Path handed to PlaylistExpander.setPath whenever the playlist is built.
     */
    private static final String ALBUM_PATH_AND_NAME     = "Audio41193/playlist_351892_214224_41193";

    /**
     * SharedPreferences file for the shuffle and repeat modes, which are stored as enum name()
     * strings and read back with valueOf.
     */
    private static final String PREFS_NAME =
            "com.dalvitix.dev21.urhoboaudiobible.AudioActivity";
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed when loading a saved playlist
     * unless onCreate lowers it to 0.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * -1 means the theme is not yet resolved; onCreate then asks ActionBarHelper for the theme
     * index once.
     */
    int themeId = -1;

    /**
     * Inflated in onCreateDialog for the track-info dialog, then read again in onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Whether the track-info dialog is up; it is saved to the bundle and, on recreation, makes
     * onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; it is set before the progress dialog is shown,
     * onPrepareDialog starts the fetch from it, and it is saved across recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Fetched details shown in the track-info dialog; all six strings survive recreation through
     * the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description; it is saved while the dialog is up and set back
     * to 0 by populateTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * The running fetch, cancelled in onDestroy and forgotten through endTrackInfoTask.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared with the no-track
     * string by the receivers.
     */
    String statusText;

    /**
     * Static flag returned by refreshSeekState; it starts true.
     */
    private static boolean enabled = true;

    /**
     * Set true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfiguration;

    /**
     * The screen's playlist; null until built or loaded, and replaced by the playlist-manager
     * receiver when a load or expansion finishes.
     */
    Playlist playlist;
    android.os.AsyncTask<?,?,?> playlistRefresher;

    /**
     * A single Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Null while unbound; the code here checks it, or calls isPlayingPlaylist, which does, before
     * using it.
     */
    AudioService audioService;

    /**
     * onStart binds only when neither flag is set and onStop unbinds when either is, so a bind
     * still under way is also released; playTrack also binds when serviceBound is false.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Bound in every onStart and unbound in every onStop, where cacheServiceBound is cleared too.
     */
    AudioCacheService audioCacheService;
    boolean cacheServiceBound;

    /**
     * True when the playlist comes from the playlist manager; then onStop saves it and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * All three start false, and each flag gates both adding its context-menu entry and acting on
     * it.
     */
    private boolean ringtoneEnabled             = false;
    private boolean notificationSoundEnabled    = false;
    private boolean alarmSoundEnabled           = false;

    /**
     * shareEnabled gates the share context entry; shareMenuVisible decides whether
     * onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    boolean userSeeking = false;

    /**
     * ListView state saved in onSaveInstanceState and restored in onRestoreInstanceState, then
     * applied once in onResume and cleared.
     */
    private Parcelable listState;

    /**
     * Cleared in onCreate; while set, the next updateList with a bound service may start track 0,
     * and then clears it.
     */
    boolean startPlaybackPending;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, which happens only when
     * needRefreshAction is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made while refreshMenuItem was still null; onCreateOptionsMenu applies it
     * later, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Views looked up lazily on first use; onStop and playTrack null some of them, so the next use
     * finds them again.
     */
    private TextView trackTitleView;
    TextView currentTimeView;
    private TextView totalTimeView;
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity on the main thread, so runnables posted from the track-info error
     * paths run there.
     */
    private final Handler handler = new Handler();

    /**
     * Added to list positions to turn them into playlist indices in the list-click and
     * context-menu handlers.
     */
    private int listOffset;

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * The first connection is for AudioService and the second for AudioCacheService; both hold
     * this activity.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection41193(this);
    private ServiceConnection audioServiceConnection2 = new AudioCacheServiceConnection(this);

    /**
     * Started while playback is paused and stopped in the other states, by the receivers and by
     * refreshPausedState.
     */
    ProgressHelper progressHelper = new ProgressHelper(new PositionListener(this));

    // Updates the progress indicator as a song plays.
    Runnable progressUpdater = new ProgressUpdater41193(this);

    /**
     * Created and registered in onStart when null, then unregistered and nulled in onStop.
     */
    private Audio41193$AudioServiceReceiver audioServiceReceiver;
    private Audio41193$SetRingtoneReceiver ringtoneReceiver;
    private Audio41193$PlaylistManagerReceiver playlistManagerReceiver;

    private ImageView backgroundImage;

    /**
     * At most one cache-state update task; syncCacheStates cancels the previous one before
     * starting another, and onStop cancels it.
     */
    private PlaybackCacheUpdateTask playlistTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Call through to our base class
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The tracker is told before the superclass handles the key, which may finish the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the click listeners, sets up the action bar and restores saved
     * fields from the bundle. It then gets a playlist, either built synchronously from resources
     * or requested from the playlist manager, whose result arrives later as a broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // setInflatedId(NO_ID) keeps the id that the controls layout gives its root, so lookups by
        // that id keep working.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate();
            // If nothing was inflated, the stub is hidden and the title-colour step is skipped.
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitleTextView = (TextView)view.findViewById(R.id.track_title);
                if (trackTitleTextView != null) {
                    try {
                        // A parse failure keeps the text colour the layout gave.
                        int textColor = ColorParser.parse("#bebebe");
                        trackTitleTextView.setTextColor(textColor);
                    } catch (IllegalArgumentException iae) {
                        // Swallow exception and simply keep the current text color
                    }
                }
            }
        }

        // Each control may be absent from the layout, so listeners are attached only to controls
        // that were found.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleIndicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicatorBox != null) {
            shuffleIndicatorBox.setOnClickListener(this);
        }

        View repeatIndicatorBox = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicatorBox != null) {
            repeatIndicatorBox.setOnClickListener(this);
        }

        Analytics.init((Context) this);

        // The theme is resolved only once per instance.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeIndex((Context) this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // themeHelper decides, for the "list" screen, whether home acts as up.
            ActionBarHelper.setup(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Registering the list is what lets onCreateContextMenu cast menuInfo to
        // AdapterContextMenuInfo.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio41193_background_image);
        }

        // Becomes true when the track-info dialog was up or a fetch was pending, which later
        // lowers the load's max age to 0.
        boolean getTrackInfoOnResume = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            getTrackInfoOnResume = (trackInfoItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            // The saved title is shown straight away, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores a spinner request made before the refresh item existed.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        startPlaybackPending = false;

        // When the manager is idle, the playlist is either loaded from its saved copy or built
        // here from the resource arrays; when the manager is busy, the running job's broadcast
        // supplies the playlist.
        if (!Audio41193_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41193_track_types,
                    R.array.Audio41193_track_files);
            if (playlistExpandable) {
                // An expandable playlist needs the refresh action; the load's result arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                needRefreshAction = true;

                long maxAgeMillisecs = ONE_DAY_MILLISECS;
                // With track info pending, the load asks for a zero max age instead of one day.
                if (showingTrackInfo || getTrackInfoOnResume) {
                    maxAgeMillisecs = 0;
                }
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Built synchronously with the stored shuffle and repeat modes and this class's
                // name as owner, so the list can be filled at once.
                playlist =
                        new PlaylistExpander(this).setPath(ALBUM_PATH_AND_NAME).setResources(
                        this, R.array.Audio41193_track_files,
                        R.array.Audio41193_track_titles,
                        R.array.Audio41193_track_descriptions,
                        R.array.Audio41193_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(
                                this.getShuffleMode())
                        .setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();

                updateList(listView);
            }
        }
        else {
            // Only a fresh launch recomputes expandability; a recreated screen keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41193_track_types,
                        R.array.Audio41193_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner now, or once the refresh item exists.
            if (Audio41193_PlaylistManager.isExpanding(this)) {
                showProgress();
            }
        }

        // Use the volume controls to control music playback.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);

        // The rotation is only recorded in displayRotation.
        Display display =
                ((WindowManager)this.
                        getSystemService(Context.WINDOW_SERVICE)).
                        getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dispatches on the clicked control's id; controls that need the service do nothing while it
     * is unbound.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service gets this playlist and player type 0 first, then the play intent
                // carrying the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(0);

                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                intent.
                        putExtra(
                                "com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE",
                        0);

                startService(intent);

                // A play is recorded only when the service was there to receive it.
                Analytics.trackEvent("Audio",
                        "Play", ANALYTICS_SCREEN_NAME);
            }
        }

        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev) {
            // When the service holds this playlist, the step goes to the service. Otherwise only
            // the local current index moves and the rows are redrawn; with no playlist, a toast
            // explains.
            if (isPlayingPlaylist()) {
                // audioService is non-null here because isPlayingPlaylist requires it.
                Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                BaseAdapter audioAdapter =
                        (BaseAdapter) getListAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {

                // MANUAL marks this as a user's step for advance.
                playlist.advance(AdvanceReason.MANUAL);
                BaseAdapter audioAdapter =
                        (BaseAdapter) getListAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle_box) {
            // Any order other than SEQUENTIAL turns shuffle off.
            if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                setShuffleMode(PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat_box) {
            // Each tap moves OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new mode.
            RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Always call through to base implementation of a View method.
        super.onCreateContextMenu(menu, v, menuInfo);

        // The ListView is the only View registered for context menu
        // display, so cast menuInfo to AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo adapterMenuInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Example: with listOffset 0, the row at adapter position 4 maps to playlist index 4; an
        // index the playlist rejects leaves the menu empty.
        int index = adapterMenuInfo.position + listOffset;

        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audio = playlist.getItem(index);
        if (audio != null) {
            menu.setHeaderTitle(audio.getTitle());
            // Items keep the adapter position, not the index, as their id, because
            // onContextItemSelected adds listOffset again.
            menu.add(CONTEXT_MENU_GROUP_TRACK_INFO,
                    adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // The ringtone entry appears only on devices with phone hardware, as hasTelephony
            // reports.
            if (hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE,
                        adapterMenuInfo.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND,
                    adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND,
                    adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(CONTEXT_MENU_GROUP_SHARE,
                    adapterMenuInfo.position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        // The id holds the adapter position set in onCreateContextMenu; -1 goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int index = position + listOffset;

            int group = item.getGroupId();
            switch (group) {
                case CONTEXT_MENU_GROUP_PLAY_NOW:
                    playTrack(index);
                    Analytics
                            .trackEvent("Audio", "Play",
                                    ANALYTICS_SCREEN_NAME);
                    break;

                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(index);
                    Analytics
                            .trackEvent("Audio", "Play",
                                    ANALYTICS_SCREEN_NAME);
                    break;

                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; otherwise nothing happens.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.
                                    matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        // Auto-play is switched off before the command is sent.
                        audioService.setPlayerType(0);
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getPauseAction(),
                                        null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP_PLAYBACK:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.
                                    matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.setPlayerType(0);
                        audioService.setAutoPlay(false);

                        Intent intent =
                                new Intent(audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass());
                        startService(intent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_RESET:
                    // Reset rewinds. For the service's current track, the service seeks to 0 and
                    // the cached progress is cleared. Any other track only has its cached progress
                    // cleared, which needs the cache service. Rows are redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean listChanged;
                        if (playlist.
                                matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(index), 0);
                            }
                            listChanged = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(index), 0);
                            listChanged = true;
                        }
                        else {
                            listChanged = false;
                        }

                        if (listChanged) {
                            BaseAdapter audioAdapter =
                                    (BaseAdapter) getListAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        // Builds a plain-text share from the row's track, falling back to the app
                        // title when the text comes out empty.
                        if (playlist != null) {
                            AudioItem audio = playlist.getItem(index);
                            if (audio != null) {
                                String text = getNowPlayingText(audio);
                                if (text.length() == 0) {
                                    text =
                                            getString(R.string.listening_to,
                                                    ActionBarHelper.getTitle(this,
                                                            themeId));
                                }

                                intent =
                                        new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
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

                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.getType().isLiveStream();

                            // Stored before showDialog because onPrepareDialog for
                            // DIALOG_GETTING_TRACK_INFO reads trackInfoItem to choose and start
                            // the fetch.
                            trackInfoItem = item2;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        // Only downloadable, non-live items qualify. A bound cache service is
                        // called directly; otherwise an intent starts the service with the URI and
                        // AUTOPLAY true, matching the true last argument of the direct call.
                        if (audio != null && audio.isDownloadable() &&
                                !audio.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
                                        audio.getUri());
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            Analytics
                                    .trackEvent("Audio", "Play",
                                            ANALYTICS_SCREEN_NAME);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null && audio.isDownloadable() &&
                                !audio.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.getUri(), false, false);
                                // The direct call ends the case here, skipping the intent fallback
                                // below.
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
                                    audio.getUri());
                            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.getUri());
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if (audio != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audio.getUri());
                                // The direct call ends the case here, skipping the intent fallback
                                // below.
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
                                    audio.getUri());
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result instead of marking the item
                    // handled.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds the "listening to" text for the given track.
     */
    private String getNowPlayingText(AudioItem audio) {
        // Worked examples: title "T" with artist "A" and year "Y" gives "T (A, Y)", and title "T"
        // with only album "B" gives "T (B)"; a stream appends a space and its URI. Without a title
        // the URI alone is used, or "" when it is empty too. The result is always wrapped in the
        // listening_to string.
        String trackTitle = "";

        if (audio != null) {
            trackTitle = audio.getTitle();
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = audio.getArtist();
                String album = audio.getAlbum();
                String year = audio.getYear();

                boolean hasArtist =
                        (artist != null && artist.length() > 0);
                boolean hasAlbum =
                        (album != null && album.length() > 0);
                boolean hasYear =
                        (year != null && year.length() > 0);

                // Artist, album and year keep that order, joined by ", ", and the brackets appear
                // only when at least one of them exists.
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += album;

                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (audio.isStream()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audio.getUri();
                }
            }
            else {
                String uri = audio.getUri();
                if (uri != null && uri.length() > 0) {
                    trackTitle = audio.getUri();
                }
                else {
                    trackTitle = "";
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid item, not a live
        // stream, and phone hardware for ringtones. Each failure shows a toast and stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audio = null;
        if (playlist.isValidIndex(index)) {
            audio = playlist.getItem(index);
        }

        if (audio == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (audio.getType().isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs phone hardware; notification and alarm sounds pass on any
        // device.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the type go to SetRingtoneService, whose outcome
        // returns as the RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.
                putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", audio);
        intent.
                putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER",
                        playlist.getFolder());
        intent.
                putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
        startService(intent);
    }

    /**
     * Asks the playlist manager for the copy saved under SAVE_FILENAME no older than the given
     * age; the answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
                new Intent(
                        "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.action.LOAD",
                        null, this, Audio41193_PlaylistManager.class);
        intent.
                putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
                        SAVE_FILENAME);
        intent.
                putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
        startService(intent);
    }

    void updateList(ListView listView) {
        // With no list view nothing happens, not even the pending playback.
        if (listView == null) {
            return;
        }

        // The first call creates the adapter over the current playlist; later calls swap the
        // playlist into the existing adapter.
        if (getListAdapter() == null) {
            setListAdapter(new PlaylistAdapter(this, playlist,
                    R.layout.audio_list_row_audio41193));
        }
        else {
            PlaylistAdapter playlistAdapter =
                    (PlaylistAdapter)getListAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore the saved scroll position of the list.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Reads what saveListState wrote into this activity's own preferences, separate from
            // the PREFS_NAME file; with nothing saved, the list starts at row 0 with top 0.
            int index = preferences.getInt("listIndex",0);
            int top = preferences.getInt("listTop",0);
            getListView().setSelectionFromTop(index, top);
        }

        // A pending start plays track 0 only when the service is stopped, or paused on another
        // playlist; either way the request is then cleared.
        if (startPlaybackPending && playlist != null && audioService != null) {
            boolean playingPlaylist =
                    playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                playTrack(0);
            }
            startPlaybackPending = false;
        }
    }

    void updateShuffleIndicator(PlayOrder shuffleMode) {
        // Any order other than SHUFFLE shows the off icon.
        ImageView shuffleIndicator =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.
                            setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_indicator_shuffle_off));
                    break;

                case SHUFFLE:
                    shuffleIndicator.
                            setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_indicator_shuffle_on));
                    break;

                default:
                    shuffleIndicator.
                            setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void setShuffleMode(PlayOrder shuffleMode,
                                String toastIfNotEmpty) {
        // The local playlist gets the order first and is reshuffled when shuffle is turned on.
        if (playlist != null) {
            playlist.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's copy, when there is one, gets the same order.
        Playlist s = null;
        if (audioService != null) {
            s = audioService.getPlaylist();
        }

        if (s != null) {
            s.setPlayOrder(shuffleMode);
            if (shuffleMode == PlayOrder.SHUFFLE) {
                // The service copy is reshuffled only when it is not the local playlist object
                // (already shuffled above), or when there is no local playlist.
                if (playlist == null || s != playlist) {
                    s.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The preference is what getShuffleMode reads, so it decides the mode on the next launch
        // and on every load or expansion.
        SharedPreferences sharedPrefs =
                getSharedPreferences(
                        PREFS_NAME,
                        MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor =
                    sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF_NAME,
                        shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after it already
                // sees the new value.
                editor.commit();
            }
        }

        // Menu-driven changes pass null and get no toast; the indicator taps pass a message.
        if (toastIfNotEmpty != null &&
                toastIfNotEmpty.length() > 0) {
            showToast(toastIfNotEmpty);
        }
    }

    void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.
                                            ic_indicator_repeat_off));
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.
                                            ic_indicator_repeat_one));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.
                                            ic_indicator_repeat_all));
                    break;

                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.
                                            ic_indicator_repeat_off));
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastIfNotEmpty) {
        // Repeat is set on the service itself and on the local playlist, without touching the
        // service's playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs =
                getSharedPreferences(
                        PREFS_NAME,
                        MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor =
                    sharedPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_NAME,
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastIfNotEmpty != null &&
                toastIfNotEmpty.length() > 0) {
            showToast(toastIfNotEmpty);
        }
    }

    private void showToast(String message) {
        if (message != null &&
                message.length() > 0) {
            // One Toast is reused, so quick successive taps replace its text instead of queuing
            // new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean playing) {
        // Example: playing=true while the service holds another playlist still shows play, since
        // switchButtons is false.
        boolean switchButtons = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (switchButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (switchButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    boolean playingFromMyAlbumCache(String uri) {
        // True only when the cache service is bound, the URI is non-empty and the cache's file for
        // that URI exists on disk.
        return audioCacheService != null &&
                uri != null &&
                uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists();
    }

    void playTrack(int index) {
        // The playlist's current index moves first, then the item at that index is read from the
        // adapter; nothing is started while the service is unbound or the item is null.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audio = (AudioItem)getListAdapter().getItem(index);
        if (audio != null && audioService != null) {
            // The service gets this playlist, player type 0 and auto-play off before the play
            // intent carrying TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(0);
            audioService.setAutoPlay(false);

            Intent intent =
                    new Intent(audioService.getPlayAction(),null, this,
                            audioService.getClass());

            intent.
                    putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing trackTitleView makes updateSeekBar fetch the title from the service again,
            // since it does so only when the view is null.
            trackTitleView = null;

            // An unbound service is bound here with the play intent, and serviceBinding is set so
            // onStart does not bind a second time; a bound service just gets the seek bar
            // refreshed.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                // Update controls
                updateSeekBar();
            }
        }
    }

    /**
     * Hands the given playlist to the AudioService, keeping the track the
     * service is currently on selected when the service holds an equal
     * playlist.
     */
    void onPlaylistServiceStarted(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylistCopy = audioService.getPlaylist();
            if (servicePlaylistCopy != null) {
                Playlist.checkState();

                // When the service already holds this screen's own object, index correction is
                // skipped and only the playback state is copied.
                if (servicePlaylistCopy != playlist) {
                    // A service copy that does not match the new playlist makes the method return
                    // early, leaving the service's playlist untouched.
                    if (!servicePlaylistCopy.matches(newPlaylist)) {
                        return;
                    }

                    int foundIndex = servicePlaylistCopy.getCurrentIndex();
                    // Example: the service copy says index 3, but the service's current item sits
                    // at index 5 of the new playlist. The lookup by item, or by URI if that fails,
                    // yields 5, which is applied when valid.
                    if (foundIndex == -1 ||
                            !AudioItem.isSameItem(
                                    servicePlaylistCopy.getItem(foundIndex),
                                    audioService.getCurrentItem())) {
                        // The track index in the service Playlist copy is wrong.
                        AudioItem currentServiceTrack = audioService.getCurrentItem();
                        if (currentServiceTrack != null) {
                            foundIndex = newPlaylist.indexOf(currentServiceTrack);
                            if (foundIndex == -1) {
                                foundIndex = newPlaylist.indexOfUri(currentServiceTrack.getUri());
                            }
                        }
                        else {
                            foundIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(foundIndex)) {
                        newPlaylist.setCurrentIndex(foundIndex);
                    }
                }

                // The new playlist takes the service's playback state, so its rows reflect the
                // service's playback.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }

            // Also reached when the service had no playlist, in which case the new one is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(0);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Any type other than the three RingtoneManager types throws IllegalArgumentException; the
        // context-menu handler passes only these three.
        String ringtoneTypeName = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName =
                        getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return ringtoneTypeName;
    }

    void setCurrentTime(String currentTime) {
        // Looked up on first use and kept; if the view is missing, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    final void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the bundle and the receivers'
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    final void expandPlaylist() {
        // Builds a playlist from the path, stored modes and owner, and places it in the manager's
        // static slot. It then starts EXPAND with the four resource arrays and saving requested.
        // The result returns as PLAYLIST_EXPANDED, and the receiver reads the same slot back.
        Intent intent =
                new Intent(
                        "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio41193_PlaylistManager.class);
        Playlist newPlaylist =
                new PlaylistExpander(this).setPath(ALBUM_PATH_AND_NAME)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();
        if (newPlaylist != null) {
            Audio41193_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio41193_track_files);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio41193_track_titles);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio41193_track_descriptions);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio41193_track_types);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
                    SAVE_FILENAME);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            // The spinner shows now, or once the refresh item exists.
            showProgress();
        }
        else {
            // If no playlist could be built, the list is redrawn with the current one and a toast
            // explains.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    final RepeatMode getRepeatMode() {
        // The stored name wins, with OFF when nothing is stored. Enum.valueOf never returns null
        // and throws for an unknown name, so the fallbacks below run only when
        // getSharedPreferences returns null.
        RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            repeatMode = RepeatMode.valueOf(
                    sharedPrefs.getString(REPEAT_MODE_PREF_NAME, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    final PlayOrder getShuffleMode() {
        // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
        PlayOrder shuffleMode = null;
        SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            shuffleMode = PlayOrder.valueOf(
                    sharedPrefs.getString(PLAYLIST_MODE_PREF_NAME, PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            }
            else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void saveListState() {
        // Example: if row 12 is the first visible row with its top 30 px above the list, this
        // saves listIndex 12 and listTop -30, which updateList restores through
        // setSelectionFromTop(12, -30).
        int index = getListView().getFirstVisiblePosition();
        View firstChild = getListView().getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // Playback state and current index are stored only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingPlaylist() {
        // True only when the service is present and holds a playlist matching this screen's.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device counts as a phone; PHONE_TYPE_NONE means no phone
        // hardware.
        boolean phone = true;

        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            phone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return phone;
    }

    private Intent buildShareIntent() {
        // Prefers the service's now-playing text when a track is prepared, skipping the no-track
        // text, and appends a stream's URI. Otherwise it describes the playlist's current item. An
        // empty result falls back to "listening to" plus the app title.
        String nowPlaying = "";

        if (audioService != null && audioService.isPrepared()) {
            String trackTitle = audioService.getNowPlayingText();

            if (trackTitle != null &&
                    trackTitle.length() > 0 &&
                    !trackTitle.equals(getString(R.string.no_track))) {
                nowPlaying =
                        getString(R.string.listening_to, trackTitle);
            }

            AudioItem audio = audioService.getCurrentItem();
            if (audio != null && audio.isStream()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += audio.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            nowPlaying = getNowPlayingText(audioItem);
        }

        if (nowPlaying.length() == 0) {
            nowPlaying =
                    getString(R.string.listening_to,
                            ActionBarHelper
                                    .getTitle(this, themeId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        return sendIntent;
    }

    private void showProgress() {
        // Without the menu item the request is only remembered; onCreateOptionsMenu calls
        // showProgress again when the item appears.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else {
            // Show the progress once the refresh action exists.
            refreshInProgress = true;
        }
    }

    final void hideProgress() {
        // The flag is cleared even without a menu item, so a remembered spinner request is
        // dropped.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    final void updateSeekBar() {
        // seekBar is looked up afresh on every call, since onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled and nothing else changes.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the bar and label show 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater is posted one second later, and only while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new change listener is attached on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    final void savePlaylist() {
        // The playlist goes into the manager's static slot before the SAVE intent is sent; the
        // result returns as PLAYLIST_SAVED.
        Intent intent =
                new Intent(
                        "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.action.SAVE",
                        null, this, Audio41193_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
                SAVE_FILENAME);
        Audio41193_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll from.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogClickListener(this))
                        .setOnCancelListener(new DialogCancelListener2(this))
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate spinner; onPrepareDialog starts the fetch each time the dialog
                // is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new TaskCancelListener(this));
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

        // The share intent is built once, here, from the track playing when the menu is created.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider =
                        (ShareActionProvider) shareItem.getActionProvider();
                actionProvider.setShareHistoryFileName("share_history.xml");
                actionProvider.setShareIntent(buildShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);

        // The refresh item stays only for expandable playlists, and a remembered spinner request
        // is applied as soon as the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        // cancel(true) may interrupt the fetch, and AsyncTask then skips onPostExecute for it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            // The background drawables are detached and the view reference dropped when the screen
            // is destroyed.
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = listOffset + position;
        // Negative indices are ignored, but the superclass still sees the click.
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", ANALYTICS_SCREEN_NAME);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll first lets the list return to the same row once the expanded
                // playlist arrives.
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", ANALYTICS_SCREEN_NAME);
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // The shuffle items report unhandled, so ActionBarHelper and the superclass also
                // get them.
                setShuffleMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                handled = false;
                // Repeat items count as handled only when there is a playlist.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // A handled item stops here; others go to ActionBarHelper, then to the superclass.
        return handled || ActionBarHelper.handleMenuItem(this, item) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The scroll position is saved on every pause, for updateList to restore.
        saveListState();
        retainingConfiguration = false;
    }

    /**
     * Shows a heading, divider line and text of the track info dialog
     * when the value is not empty, hides them otherwise.
     */
    private void showTrackInfoRow(int headingId, int lineId, int textId,
                                  String value) {
        // Called only from onPrepareDialog, after trackInfoView is known to be non-null.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on each show: the track-info dialog is filled from the fetched fields, the progress
        // dialog starts a new fetch, and the about dialog refreshes its analytics notice.
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only when showingTrackInfo is set; an empty title shows the
            // no-title string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                showTrackInfoRow(R.id.artist_heading, R.id.artist_line,
                        R.id.artist_text, trackInfoArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line,
                        R.id.album_text, trackInfoAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line,
                        R.id.year_text, trackInfoYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line,
                        R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                // Follows the same show-or-hide rule as showTrackInfoRow, and also restores the
                // saved scroll position.
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the view is laid out, when scroll
                            // offsets take effect.
                            scrollView.post(new ScrollToPositionTask2(this, scrollView));
                        }
                    }
                }
                else {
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
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem audio = trackInfoItem;
            if (audio != null) {
                // Live streams are queried by URI, assets through a file descriptor, and other
                // items by URI; each task reports to a callback holding this screen and the item.
                if (audio.getType().isLiveStream()) {
                    trackInfoItem = audio;
                    StreamInfoCallback41193 callback = new StreamInfoCallback41193(this, audio);
                    TrackInfoFetchTask streamInfoTask = new TrackInfoFetchTask(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audio.getUri()});
                }
                else {
                    trackInfoItem = audio;
                    AudioTrackInfoListener callback = new AudioTrackInfoListener(this, audio);
                    if (audio.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audio.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // Example: folder "audio" and URI "t1.mp3" give "audio/t1.mp3"; a null
                            // or empty folder leaves the URI alone.
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{
                                    getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the task and item and posts an
                            // error for the main thread to show.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask2(this, audio));
                            }
                        }
                    }
                    else {
                        ItemTrackInfoTask uriTask = new ItemTrackInfoTask(callback);
                        trackInfoTask = uriTask;
                        uriTask.execute(new String[]{audio.getUri()});
                    }
                }
            }
            else {
                // Without an item nothing is fetched; a toast is posted and the error is logged.
                if (handler != null) {
                    handler.post(new UnableToGetTrackInfoToast(this));
                }
                Analytics.logEvent("Audio", "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
        else if (id == DIALOG_ABOUT) {
            // The about dialog's analytics notice is refreshed each time the dialog is shown.
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    /** Track info: forgets the finished or cancelled fetch. */
    static void endTrackInfoTask(Audio41193 audio) {
        audio.trackInfoTask = null;
    }

    /** Track info: new fields are shown from the top of the dialog. */
    static void populateTrackInfo(Audio41193 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** Track info: the fetched item is no longer pending. */
    static void clearTrackInfoFields(Audio41193 audio) {
        audio.trackInfoItem = null;
    }

    /**
     * Returns the static enabled flag, which starts true.
     */
    static boolean refreshSeekState() {
        return enabled;
    }

    /** The screen never asks the service to start a track on its own (playTrack passes false too). */
    static boolean getListPosition() {
        return false;
    }

    /** The service was found paused on binding: the paused look. */
    static void refreshPausedState(Audio41193 audio) {
        audio.updatePlayPauseButtons(false);
        if (audio.progressHelper != null) {
            audio.progressHelper.start();
        }
    }

    /** Replays the pending start deferred until the service was bound. */
    static void restorePlaylistSync(Audio41193 audio) {
        audio.updateList(audio.getListView());
    }

    /** Redraws the rows after the deferred start. */
    static void restorePlaylistView(Audio41193 audio) {
        BaseAdapter audioAdapter = (BaseAdapter) audio.getListAdapter();
        if (audioAdapter != null) {
            audioAdapter.notifyDataSetChanged();
        }
    }

    /** Last step of every binding: the mode indicators, and the rows' cache states. */
    static void finishServiceBinding(Audio41193 audio) {
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
        audio.syncCacheStates();
    }

    /** Brings the rows' cache states in line with playback, once both services are bound. */
    void syncCacheStates() {
        // Does work only once both services are bound, which is why finishServiceBinding and the
        // state receiver both call it.
        if (serviceBound && cacheServiceBound) {
            if (playlistTask != null) {
                // The previous task is cancelled so that only the newest update runs.
                playlistTask.cancel(true);
            }
            playlistTask = new PlaybackCacheUpdateTask();
            playlistTask.audio = this;
            // The adapter receives the cache service before the task starts.
            if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(audioCacheService);
            playlistTask.execute();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the radio items are checked to match the stored shuffle and
        // repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == PlayOrder.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists from the manager are refreshed: EXPANDED status expands again, SAVED
        // reloads with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio41193_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume applies it to the list.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and cleared, so later resumes keep the current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set when the framework retains state across a configuration change; onPause sets it back
        // to false.
        retainingConfiguration = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is written under "listState" for onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll is read live only while the dialog is up; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Stored under "StartProgressWhenActionReady" and read back into refreshInProgress in
        // onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeId);
        // Read from PodcastPreferences and kept in playerType; the intents in this class still
        // send player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), audioServiceConnection2,
                Context.BIND_AUTO_CREATE);

        // AudioService is bound with the START action and player type 0 only when no binding
        // exists or is under way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.dalvitix.dev21.urhoboaudiobible.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null; onStop unregisters and nulls
        // them, so every start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio41193$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio41193$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41193.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio41193$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the bar from the service as it stands; the bar stays disabled unless the
        // service holds this playlist.
        updateSeekBar();
        Analytics.activityStart(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio41193_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // Unbinds even a bind still under way, then clears both flags so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(audioServiceConnection2);
        cacheServiceBound = false;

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

        // The cached views are dropped so the receivers and updateSeekBar look them up again after
        // a restart.
        trackTitleView = null;
        seekBar = null;
        // Any remembered spinner request is dropped on stop.
        hideProgress();

        LifecycleTracker.onStop(this);
        Analytics.activityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
