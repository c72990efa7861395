/*
 * A list screen for one fixed audio playlist that binds to the audio playback service and the
 * audio cache service, shows the tracks, and drives playback through play, pause, stop, previous
 * and next controls plus per-track context actions for ringtones, sharing, downloads and track
 * info. The playlist is built straight from resource arrays or, when it is expandable, requested
 * from the playlist manager service, whose results arrive through PlaylistManagerReceiver, while
 * AudioServiceReceiver keeps the controls in step with playback. onStart binds both services and
 * registers the three receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * broadcast-driven updates happen only between the two. Shuffle and repeat choices live in shared
 * preferences and are copied onto both the screen's playlist and the service's. Track info
 * fetches, the list's scroll position and the refresh spinner survive recreation through the saved
 * instance state.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio41195 extends SherlockListActivity implements View.OnClickListener {
    /**
     * -1 marks the theme index as not yet read; onCreate asks ActionBarHelper for it only in that
     * case, and the value then picks the action bar theme and the app title used as fallback share
     * text.
     */
    int themeIndex = -1;
    /**
     * Starts as true and is shared by every instance; refreshUi and getSelectedIndex both just
     * return its current value.
     */
    private static boolean sDefaultFlag = true;
    /**
     * Consulted once in onCreate, under the key "list", to decide whether the action bar's home
     * button is set up as an up button.
     */
    private static HomeUpChecker helper = new HomeUpChecker();

    /**
     * Content view of the track info dialog, built in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, and both skip that work while it is null.
     */
    private View trackInfoView;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so a quick series of shuffle or repeat
     * taps updates the text of one toast instead of queueing one toast per tap.
     */
    private Toast toast = null;

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, and an unknown
     * id goes to the superclass.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Service handles stay null while unbound, so each use checks for null first; onDestroy clears
     * audioService and clearCacheBinding clears audioCacheService.
     */
    AudioService audioService;
    /**
     * At most one cache sync task is kept: syncCacheState cancels the old one before starting a
     * new one, and onStop cancels and drops it.
     */
    CacheSyncTaskCopy loaderTask;
    AudioCacheService audioCacheService;
    android.os.AsyncTask<?,?,?> playlistRequest;

    /**
     * Guards against binding twice: onStart binds only when neither serviceBound nor
     * serviceBinding is set, playTrack binds when serviceBound is false, and onStop unbinds when
     * either is set and then clears both.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set while the cache service is bound; onStop unbinds only when it is true, and
     * syncCacheState needs it together with serviceBound.
     */
    boolean cacheBound;

    private Audio41195$AudioServiceReceiver audioServiceReceiver;
    private Audio41195$SetRingtoneReceiver setRingtoneReceiver;
    private Audio41195$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Context menu switches: onCreateContextMenu adds, and onContextItemSelected acts on, the
     * ringtone, notification and alarm entries only when the matching flag is true, so with these
     * values only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the action bar share item with its
     * ShareActionProvider or removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The screen's current playlist, null until built in onCreate or delivered by the playlist
     * manager receiver, which replaces it on each load or expansion; most methods check it for
     * null before use.
     */
    Playlist playlist;
    /**
     * Scroll state of the list taken from the saved bundle; onResume or applyPendingScroll applies
     * it once and sets it back to null so it is not applied again.
     */
    private Parcelable listState;

    /**
     * Used as the label of every Play and Refresh analytics event sent from this screen.
     */
    private final static String PODCAST_DIRECTORY_NAME = "Audio41195";

    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;
    /**
     * Package-visible so AudioServiceReceiver can move the seek bar and time text directly; onStop
     * sets seekBar to null and updateSeekBar looks it up again.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Last text passed to setTrackTitle; it is saved with the instance state, shown again in
     * onCreate, and compared with the no-track string by the receivers before they blank the
     * title.
     */
    String statusText;
    private TextView totalTimeView;

    /**
     * Created with the activity on the main thread, so runnables posted from onPrepareDialog run
     * on that thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Posted on the seek bar one second after updateSeekBar finds the service playing.
     */
    Runnable progressRunnable = new ProgressUpdater4(this);
    /**
     * Drives the blinking current time while paused: startTimeBlink starts it, and stopTimeBlink
     * stops it and makes the time text visible again.
     */
    ProgressHelper progressTimer = new ProgressHelper(new BlinkRunnable4(this));

    /**
     * When true, the next refreshListView that finds the service bound may start track 0 and then
     * clears it; onCreate resets it to false.
     */
    boolean pendingSelectionSync;

    /**
     * needRefreshAction decides whether the options menu keeps its refresh item;
     * playlistExpandable says the playlist comes from expandable resources and governs loading in
     * onCreate, reloading in onRestart and saving in onStop. Both go into the saved state, so a
     * recreation during a running expansion keeps them.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    private ServiceConnection audioServiceConnection = new AudioServiceConnection6(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection7(this);

    /**
     * Refresh item of the options menu, null before the menu exists or when the item was removed;
     * the refresh spinner is shown as its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Track info dialog state: showingTrackInfo and the six strings feed onPrepareDialog and
     * survive recreation through the saved bundle, trackInfoScrollY restores the dialog's scroll,
     * gettingTrackInfo is the item whose info is being fetched and trackInfoTask is the running
     * fetch.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu shows the spinner once it finds the item, and the flag is saved with the
     * instance state.
     */
    private boolean progressPending;
    boolean stateFlag = false;

    // Added to list positions to get the playlist index
    private int mOffset;
    /**
     * Display rotation read at the end of onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;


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
     * Routes the control bar's clicks by view id; a null view or an id not listed here is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    play();
                    break;
                case R.id.pause:
                    pause();
                    break;
                case R.id.stop:
                    stop();
                    break;
                case R.id.prev:
                    prev();
                    break;
                case R.id.next:
                    next();
                    break;
                // Toggles between the two orders: SEQUENTIAL becomes SHUFFLE and any other order
                // becomes SEQUENTIAL, each with a toast naming the new state.
                case R.id.indicator_shuffle_box: {
                        PlayOrder playlistMode = getPlaylistMode();
                        if (playlistMode == PlayOrder.SEQUENTIAL) {
                            setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        }
                        else {
                            setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    break;
                case R.id.indicator_repeat_box: {
                        // Cycles the repeat mode on each tap, OFF to ONE_TRACK to ALL_TRACKS and
                        // back to OFF; for example two taps starting from OFF end on ALL_TRACKS.
                        RepeatMode repeatMode = getRepeatMode();
                        switch (repeatMode) {
                            case OFF: {
                                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            }
                            case ONE_TRACK: {
                                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            }
                            case ALL_TRACKS: {
                                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The menu item id carries the list row position, set in onCreateContextMenu, and adding
     * mOffset turns it into a playlist index, while the group id picks the action. Every listed
     * group returns true even when its guards skip the work, an unknown group goes to the
     * superclass, and an id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result;
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            index += mOffset;
            switch (item.getGroupId()) {
                case 1:
                    // setAsRingtone is reached only while the entry's flag is on; with the flag
                    // off the selection is consumed with no effect.
                    if (ringtoneEnabled) setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    if (notificationEnabled) setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    if (alarmEnabled) setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 4:
                    // Builds a plain-text share intent from the item's description, falling back
                    // to the "listening to" text with the app title; a missing item or playlist
                    // shows an error toast and nothing is started.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                String trackDesc = describeItem(ai);
                                if (trackDesc.length() == 0) {
                                    String appTitle = ActionBarHelper.getTitle(this, themeIndex);
                                    trackDesc = getString(R.string.listening_to, appTitle);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            ai.getType().isLiveStream();
                            // Only remembers the item and shows the progress dialog; the fetch
                            // itself starts in onPrepareDialog for DIALOG_GETTING_TRACK_INFO,
                            // which reads gettingTrackInfo.
                            gettingTrackInfo = ai;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Live streams and items that are not downloadable are skipped. With the cache
                // service bound the download is requested directly; otherwise a DOWNLOAD intent
                // carries the URI and an autoplay flag of true to the cache service. Unlike the
                // download-only case, this one logs a Play event.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isDownloadable()) {
                            if (!ai.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.getUri(), false, true);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", ai.getUri());
                                    downloadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                String podcastName = PODCAST_DIRECTORY_NAME;
                                Analytics.trackEvent("Audio", "Play", podcastName);
                            }
                        }
                    }
                    break;
                // Same checks and routes as the download-and-play case, with autoplay false and no
                // analytics event.
                case 12: // Download without playing
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null && ai.isDownloadable()) {
                            if (!ai.getType().isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(ai.getUri(), false, false);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", ai.getUri());
                                    downloadIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Needs the bound cache service; while it is unbound the selection does nothing.
                case 13: // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem ai = playlist.getItem(index);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.getUri());
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both start the selected track and log a Play event.
                case 14:
                    playTrack(index);
                    String podcastName = PODCAST_DIRECTORY_NAME;
                    Analytics.trackEvent("Audio", "Play", podcastName);
                    break;
                case 15:
                    playTrack(index);
                    String podcastName1 = PODCAST_DIRECTORY_NAME;
                    Analytics.trackEvent("Audio", "Play", podcastName1);
                    break;
                // Group 16 pauses and group 17 stops, but only when the screen's playlist matches
                // the service's and the chosen row is the playlist's current track; any other row
                // leaves playback alone.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needToRestart = playlist.matches(audioService.getPlaylist());
                            needToRestart = needToRestart && playlist.isCurrentIndex(index);
                            if (needToRestart) {
                                audioService.setPlayerType(0);
                                audioService.setAutoPlay(false);
                                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needToRestart = playlist.matches(audioService.getPlaylist());
                            needToRestart = needToRestart && playlist.isCurrentIndex(index);
                            if (needToRestart) {
                                audioService.setPlayerType(0);
                                audioService.setAutoPlay(false);
                                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(playIntent);
                            }
                        }
                    }
                    break;
                // Rewinds a track's progress: for the current track of the playing playlist the
                // service seeks to 0 and the cached progress is cleared, and for any other row
                // only the cached progress is cleared, which needs the cache service. The rows are
                // redrawn only if one of these ran, and nothing happens without a bound audio
                // service.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needToRestart = playlist.matches(audioService.getPlaylist());
                            needToRestart = needToRestart && playlist.isCurrentIndex(index);
                            if (needToRestart) {
                                audioService.setPlayerType(0);
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                handled = true;
                            }
                            else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                handled = true;
                            }
                            if (handled) {
                                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Removes the item from the cache through the bound service, or through a DELETE
                // intent to the cache service while unbound.
                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(index);
                        if (ai != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(ai.getUri());
                            }
                            else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", ai.getUri());
                                startService(cacheIntent);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        boolean showingInfo = false;

        // The controls layout is inflated into its stub; passing -1 as the inflated id lets the
        // inflated root keep the id from its own layout instead of taking the stub's.
        ViewStub inflaterStub = (ViewStub)findViewById(R.id.music_controls);
        if (inflaterStub != null) {
            inflaterStub.setLayoutResource(R.layout.music_controls);
            inflaterStub.setInflatedId(-1);
            View controlsView = inflaterStub.inflate();

            if (controlsView == null) {
                inflaterStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitleView = (TextView)controlsView.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        // A color string the parser rejects leaves the title with the layout's own
                        // color.
                        int color = ColorParser.parse("#bebebe");
                        trackTitleView.setTextColor(color);
                    }
                    catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        // Buttons are looked up lazily; updatePlayPauseButtons repeats the same lookup, so either
        // may run first.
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

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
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
            ActionBarHelper.setup(actionBar, false, helper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }

        ListView listView = getListView();
        // Long-pressing a row then goes through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio41195_background_image);
        }

        pendingSelectionSync = false;

        // A saved gettingTrackInfo means a track info fetch was running, which also lowers the
        // playlist file's allowed age below; the saved status text is shown again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the playlist manager is idle, an expandable playlist is requested from the saved
        // file, with the refresh action on, and arrives later through PlaylistManagerReceiver;
        // otherwise the playlist is built here from the resource arrays and shown at once.
        if (!Audio41195_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41195_track_types, R.array.Audio41195_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // With the track info dialog showing or a fetch pending, a maximum age of 0 is
                // passed instead of one day.
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            }
            else {
                playlist = new PlaylistExpander(this).setPath("Audio41195/playlist_351892_214224_41195")
                        .setResources(this, R.array.Audio41195_track_files, R.array.Audio41195_track_titles, R.array.Audio41195_track_descriptions, R.array.Audio41195_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(this.getClass().getName())
                        .build();
                refreshListView(listView);
            }
        }
        else {
            // The manager is busy loading or expanding: a fresh start derives the flags from the
            // resources, while a recreation keeps the values restored from the bundle. A running
            // expansion shows the spinner, which waits in progressPending until the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41195_track_types, R.array.Audio41195_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio41195_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The list position is stored as each entry's item id, and onContextItemSelected adds
        // mOffset again. A null playlist or invalid index yields a menu with no entries of its
        // own; a null item keeps the other entries but uses the generic header and drops track
        // info.
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int position = contextMenuInfo.position;
        position += mOffset;

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    menu.add(6, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also requires telephony, matching the check setAsRingtone
                // makes before setting a ringtone.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are created once per id and then reused, so work needed on every showing
        // is done in onPrepareDialog instead.
        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickListener2(this))
                        .setOnCancelListener(new DialogCancelListener3(this))
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new TaskCancelListener2(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                // The share intent is built when the menu is created, so it describes the track
                // that is current at that moment.
                Intent playbackIntent = buildShareIntent();

                shareProvider.setShareIntent(playbackIntent);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(menuInflater, menu);

        // The refresh item is kept only when needRefreshAction is set; if an expansion asked for
        // the spinner before the menu existed, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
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

        AudioService service = audioService;

        // Cancels a running track info fetch with interruption and forgets the pending item; the
        // background image's drawables are detached so the view no longer holds them.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // Row position plus mOffset gives the track index; for example row 4 with an offset of 0
        // plays track 4, and a negative result starts nothing.
        int trackIndex = position + mOffset;
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            String podcastName = PODCAST_DIRECTORY_NAME;
            Analytics.trackEvent("Audio", "Play", podcastName);
        }
        super.onListItemClick(listView, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.stop:
                stop();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so the list rebuilt after the expansion
                // returns to the same row through refreshListView.
                saveListPosition();
                expandPlaylist();
                String podcastName2 = PODCAST_DIRECTORY_NAME;
                Analytics.trackEvent("Audio", "Refresh", podcastName2);
                Analytics.logEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.share:
                Intent shareIntent = buildShareIntent();
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise they
                // pass on to ActionBarHelper and the superclass.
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
                boolean gotToCurrentTrack = false;
                if (playlist != null) {
                    AudioService s = audioService;
                }

                if (!gotToCurrentTrack) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                result = true;
                break;
        }

        // Anything not handled above goes to ActionBarHelper and then to the superclass.
        if (!result) {
            result = ActionBarHelper.handleMenuItem(this, item);
            if (!result) {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();

        // Stores the list position and playback state in this activity's preferences before the
        // screen may be left.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each of the five optional fields is shown as heading, divider line and text when
            // non-empty, or all three are hidden; an empty title is replaced by the no-title
            // string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTextView.setText(trackInfoTitle);
                    }
                    else {
                        trackTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than run here, so the scroll is applied after this
                            // preparation returns and the new description text is in place.
                            scrollView.post(new ScrollRunnable3(this, scrollView));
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch that suits the item: live streams through TrackInfoFetchTask,
            // packaged assets through AssetInfoTask on an asset file descriptor, and other items
            // through ItemTrackInfoTask; each is stored in trackInfoTask.
            AudioItem ai = gettingTrackInfo;
            if (ai != null) {
                if (ai.getType().isLiveStream()) {
                    gettingTrackInfo = ai;
                    TrackInfoCallback4 callback = new TrackInfoCallback4(this, ai);
                    TrackInfoFetchTask task = new TrackInfoFetchTask(callback);
                    trackInfoTask = task;
                    task.execute(ai.getUri());
                }
                else {
                    gettingTrackInfo = ai;
                    MetadataCallback2 callback = new MetadataCallback2(this, ai);
                    if (ai.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = ai.getUri();

                            if (playlist == null) {
                                throw new IOException("Playlist not loaded");
                            }
                            // Asset paths are relative to the playlist folder; for example folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3", while a null or empty
                            // folder leaves the URI as it is.
                            String playlistDirectory = playlist.getFolder();
                            if (playlistDirectory != null && !"".equals(playlistDirectory)) {
                                fileName = playlistDirectory + "/" + fileName;
                            }

                            assetTask.execute(getAssets().openFd(fileName));
                        }
                        catch (IOException e) {
                            // Also reached when no playlist is loaded. The task and pending item
                            // are cleared, and the error runnable goes through the handler so it
                            // runs after this callback returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable3(this, ai));
                            }
                        }
                    }
                    else {
                        ItemTrackInfoTask itemTask = new ItemTrackInfoTask(callback);
                        trackInfoTask = itemTask;
                        itemTask.execute(ai.getUri());
                    }
                }
            }
            else {
                // With no item recorded, a toast runnable is posted and the failure is logged.
                if (handler != null) {
                    handler.post(new TrackInfoToastRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == DIALOG_ABOUT) {
            // Lets AboutDialogs refresh the analytics notice each time the about dialog is shown.
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    /** Track info: forgets the finished or cancelled fetch. */
    void hideTrackInfoProgress() {
        trackInfoTask = null;
    }

    /** Track info: new fields are shown from the top of the dialog. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Track info: the fetched item is no longer pending. */
    void resetTrackInfoState() {
        gettingTrackInfo = null;
    }

    /** The screen's static flag, read after each seek-bar refresh; it changes nothing. */
    static boolean refreshUi() {
        return sDefaultFlag;
    }

    /** The screen's static flag, handed to AudioService.setAutoPlay when this screen binds. */
    static boolean getSelectedIndex() {
        return sDefaultFlag;
    }

    /** Bound while the service is paused: the paused look, as the receiver's Paused branch shows it. */
    void syncPausedState() {
        updatePlayPauseButtons(false);
        startTimeBlink();
    }

    /** Replays a selection made before binding: the list's one-shot sync. */
    void applyPendingSelection() {
        // Also restores the list position saved in preferences and may start track 0 while
        // pendingSelectionSync is set.
        refreshListView(getListView());
    }

    /** Then restores the list position saved with the instance state. */
    void applyPendingScroll() {
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
    }

    /** Last step of every bind: the mode indicators, then the rows' cache state. */
    void finishServiceSetup() {
        updateModeIcons();
        syncCacheState();
    }

    /** The cache service is gone: forget it and redraw the rows without cache state. */
    void clearCacheBinding() {
        audioCacheService = null;
        BaseAdapter adapter = (BaseAdapter)getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Once both services are bound, reconciles the rows' cache state with the playback state. */
    void syncCacheState() {
        if (serviceBound && cacheBound) {
            // The previous sync is cancelled so at most one runs at a time, and the adapter is
            // given the current cache service before the new task starts.
            if (loaderTask != null) {
                loaderTask.cancel(true);
            }
            loaderTask = new CacheSyncTaskCopy();
            loaderTask.owner = this;
            // The cast holds because refreshListView installs only a PlaylistAdapter.
            if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(audioCacheService);
            loaderTask.execute();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entries for the stored shuffle and repeat modes; a repeat mode outside
        // the three known ones ticks the off entry.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem shuffleModeMenuItemSelection;

                PlayOrder playlistMode = getPlaylistMode();

                if (playlistMode == PlayOrder.SEQUENTIAL) {
                    shuffleModeMenuItemSelection = shuffleModeSubMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    shuffleModeMenuItemSelection = shuffleModeSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeMenuItemSelection != null) {
                    shuffleModeMenuItemSelection.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                MenuItem repeatModeMenuItemSelection;

                int repeatModeMenuItemId;

                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                repeatModeMenuItemSelection = repeatModeSubMenu.findItem(repeatModeMenuItemId);
                if (repeatModeMenuItemSelection != null) {
                    repeatModeMenuItemSelection.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only for an expandable playlist: if the manager reports EXPANDED the expansion runs
        // again, if it reports SAVED the file is reloaded with a one-day maximum age, and any
        // other status changes nothing.
        if (playlistExpandable) {
            LifecycleTracker.onRestart();

            PlaylistStatus status = Audio41195_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);

        // Held until onResume, which applies it to the list.
        listState = inState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once, then cleared so later resumes keep the user's own scroll position.
        if (listState != null) {
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set while state is being retained across a configuration change; onPause resets it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here match those read back in onCreate, except "listState", which
        // onRestoreInstanceState reads. The dialog's scroll offset is taken from the live view
        // only while the track info dialog is showing; otherwise no offset is stored and onCreate
        // reads 0.
        super.onSaveInstanceState(outState);

        ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActionBarHelper.updateActionBar(actionBar, themeIndex);

        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds both services only when the audio service is neither bound nor binding; the start
        // intent asks for player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears them, so a start after a stop registers them afresh.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio41195$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio41195$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter2);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio41195$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter3);
            }
        }

        // Brings the seek bar and buttons in line with playback when the service is already bound;
        // otherwise it only disables the seek bar.
        updateSeekBar();

        Analytics.activityStart(this, "Audio");
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio41195_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (loaderTask != null) {
            loaderTask.cancel(true);
            loaderTask = null;
        }

        // Unbinding also covers a bind still in progress.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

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

        // Cleared so the next use looks the views up again; updateSeekBar then re-reads the title
        // from the service because trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears progressPending.
        hideRefreshProgress();

        LifecycleTracker.onStop(this);

        Analytics.activityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    void refreshListView(ListView listView) {
        if (listView != null) {
            // The first call installs a PlaylistAdapter with this screen's row layout; later calls
            // only hand the adapter the current playlist.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio41195));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the position saved by saveListPosition, or row 0 at offset 0 when none was
            // saved.
            SharedPreferences state = getPreferences(0);
            if (state != null) {
                int listIndex = state.getInt("listIndex", 0);
                int listTop = state.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // A pending sync is used once the service is bound: track 0 starts when the service is
            // stopped, or paused on a different playlist, while a service playing another playlist
            // is left alone. The flag is cleared only when the service is bound, so otherwise it
            // waits for a later call.
            if (pendingSelectionSync && playlist != null) {
                AudioService s = audioService;
                if (s != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    boolean playlistChanged = !samePlaylist && audioService.isPaused();
                    if (audioService.isStopped() || playlistChanged) {
                        playTrack(0);
                    }
                    pendingSelectionSync = false;
                }
            }
        }
    }

    private void updateShuffleIcon(PlayOrder playlistMode) {
        ImageView indicatorShuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            // Any order other than the two listed shows the shuffle-off icon.
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicatorShuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicatorShuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicatorShuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    private void setPlaylistMode(PlayOrder playlistMode, String s) {
        Playlist audioServicePlaylist = null;

        // Applies the order to the screen's playlist and the service's, shuffling each distinct
        // playlist once; when both are the same object it is shuffled only once. For example
        // SHUFFLE with the service holding a different playlist object shuffles both.
        if (playlist != null) {
            playlist.setPlayOrder(playlistMode);
            if (playlistMode == PlayOrder.SHUFFLE) playlist.shuffle();
        }

        if (audioService != null) audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlayOrder(playlistMode);
            if (playlistMode == PlayOrder.SHUFFLE && (playlist == null || audioServicePlaylist != playlist)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playlistMode);

        // Stored under PLAYLIST_MODE, which getPlaylistMode reads first; commit writes before
        // returning.
        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefEditor.commit();
            }
        }

        if (s != null && s.length() > 0) showToast(s);
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView indicatorRepeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicatorRepeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicatorRepeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicatorRepeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String s) {
        // Sets the mode on the service and the screen's playlist, updates the icon and stores it
        // under REPEAT_MODE, which getRepeatMode reads first; a non-empty message is shown as a
        // toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    private void showToast(String s) {
        // Null or empty text shows nothing.
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing this screen's playlist; for example isPlaying
        // true while the service plays another playlist still shows play.
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int trackIndex) {
        // Moves the playlist's current index and, if the adapter has an item there and the service
        // is bound, hands the playlist to the service and starts playback with TRACK_INDEX.
        // Expects the list adapter to be installed, as the item is read from it.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        AudioItem ai = (AudioItem)getListAdapter().getItem(trackIndex);
        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(0);
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so the title view is found again on next use, and updateSeekBar then
                // refreshes the title from the service.
                trackTitleView = null;

                // Binds again with the play intent when serviceBound is false; otherwise the seek
                // bar is resynced right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }


    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private String ringtoneTypeName(int type) {
        String s;

        // Maps the three RingtoneManager types to their display names for messages; any other type
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return s;
    }

    void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    final void setTrackTitle(String trackTitle) {
        // Stored for the saved state and for the receivers' no-track comparisons, then shown if
        // the title view can be found.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private boolean retainingConfig;

    final void expandPlaylist() {
        // Publishes a bare playlist with the path, modes and owner as the manager's current
        // playlist, then sends EXPAND with the resource ids of files, titles, descriptions and
        // types, the file name and a request to save afterwards; the spinner stays until the
        // receiver hides it. If the builder yields null, a toast is shown and the list is redrawn
        // with the existing playlist.
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41195_PlaylistManager.class);
        Playlist p = new PlaylistExpander(this).setPath("Audio41195/playlist_351892_214224_41195")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(this.getClass().getName())
                .build();
        if (p != null) {
            Audio41195_PlaylistManager.setCurrentPlaylist(p);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41195_track_files);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41195_track_titles);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41195_track_descriptions);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41195_track_types);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41195_playlist.json");
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshListView(getListView());
        }
    }

    private void loadPlaylistFile(long maxAge) {
        // Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
        // receiver handles the outcome, installing it on PLAYLIST_LOADED and starting an expansion
        // on PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.action.LOAD", null, this, Audio41195_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41195_playlist.json");
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        // The stored REPEAT_MODE wins, defaulting to OFF when nothing is stored; valueOf throws
        // IllegalArgumentException for a stored name that is not a RepeatMode. The playlist, the
        // service and OFF are consulted only if no preferences object is returned.
        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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

    final PlayOrder getPlaylistMode() {
        PlayOrder playlistMode = null;

        // Same order as getRepeatMode, with PLAYLIST_MODE and a SEQUENTIAL default.
        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            playlistMode = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlayOrder();
            }
            else if (audioService != null) {
                playlistMode = audioService.getPlayOrder();
            }
            else {
                playlistMode = PlayOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }


    private void saveListPosition() {
        // Records the first visible row and its pixel offset, read back by refreshListView; for
        // example row 12 scrolled 30 pixels out of view stores listIndex 12 and listTop -30. With
        // a playlist, its playback state name and current index are stored too.
        int listIndex = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        int listTop = (itemView == null ? 0 : itemView.getTop());

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor state = preferences.edit();
            if (state != null) {
                state.putInt("listIndex", listIndex);
                state.putInt("listTop", listTop);

                if (playlist != null) {
                    state.putString("playerState", playlist.getPlaybackState().name());

                    int currentIndex = playlist.getCurrentIndex();
                    state.putInt("currentTrack", currentIndex);
                }

                state.commit();
            }
        }
    }

    final void savePlaylistFile() {
        // The playlist travels through the manager's static current playlist, set before the SAVE
        // intent is started.
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41195.PlaylistManager.action.SAVE", null, this, Audio41195_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41195_playlist.json");
        Audio41195_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void play() {
        // Hands the screen's playlist to the service and plays from its current index, or index 0
        // without a playlist; does nothing while unbound.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(0);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int currentTrackIndex = 0;
            if (playlist != null) {
                currentTrackIndex = playlist.getCurrentIndex();
            }
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", currentTrackIndex);

            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
            startService(intent);

            String podcastName = PODCAST_DIRECTORY_NAME;
            Analytics.trackEvent("Audio", "Play", podcastName);
        }
    }

    private void stop() {
        // Stop and pause reach the bound service as intents; audioService is needed only to read
        // the action name and the service class.
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    private void pause() {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    private void prev() {
        // When the service plays this playlist it is told to go back; otherwise only the
        // playlist's cursor moves and the rows are redrawn, with nothing played.
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null) {
            playlist.previous();
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void next() {
        // Same choice as prev, with MANUAL as the reason for advancing the local playlist.
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        }
        else if (playlist != null) {
            playlist.advance(AdvanceReason.MANUAL);
            BaseAdapter adapter = (BaseAdapter) getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    final boolean isPlayingThisPlaylist() {
        // True only with a bound service and a playlist that matches the service's playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // Telephony is assumed when no TelephonyManager is returned; otherwise a phone type of
        // NONE means none.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // Checks in order: external storage mounted, playlist present, valid index and item, not a
        // live stream, and telephony for the ringtone type. Passing all, it sends the item, the
        // playlist folder and the type to SetRingtoneService; each failure shows its own toast.
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                AudioItem ai = null;
                if (playlist.isValidIndex(itemIndex)) {
                    ai = playlist.getItem(itemIndex);
                }

                if (ai != null) {
                    boolean remote = ai.getType().isLiveStream();
                    if (remote) {
                        String typeString = ringtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean hasTelephony = hasTelephony();

                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", ai);
                            String audioFolder = playlist.getFolder();
                            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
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
            String typeString = ringtoneTypeName(ringtoneType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private Intent buildShareIntent() {
        Intent intent = null;
        String trackDesc = "";

        // Prefers the service's now-playing text when the service is prepared, skipping the
        // no-track string and appending the URI of a stream item; otherwise describes the
        // playlist's current item. If the text is still empty, the "listening to" text with the
        // app title is used.
        if (audioService != null && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                trackDesc = getString(R.string.listening_to, trackName);
            }

            AudioItem ai = audioService.getCurrentItem();

            if (ai != null) {
                if (ai.isStream()) {
                    if (trackDesc.length() > 0) {
                        trackDesc += " ";
                    }
                    trackDesc += ai.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem ai = playlist.getCurrentItem();
            trackDesc = describeItem(ai);
        }

        if (trackDesc.length() == 0) {
            trackDesc = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackDesc);

        return intent;
    }

    private String describeItem(AudioItem item) {
        String s = "";

        // Falls back to the URI when the title is empty; otherwise adds whichever of album, artist
        // and year exist in brackets and, for a stream, the URI. For example title "Psalm 1",
        // album "Book", no artist and year "2010" give "Psalm 1 (Book, 2010)", which is then
        // wrapped in the listening_to string.
        if (item != null) {
            s = item.getTitle();
            if (s == null || s.length() == 0) {
                String itemFileName = item.getUri();
                if (itemFileName != null && itemFileName.length() > 0) {
                    s = item.getUri();
                }
                else {
                    s = "";
                }
            }
            else {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    s += " (";

                    if (haveAlbum) {
                        s += album;
                        if (haveArtist) {
                            s += ", " + artist;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        s += artist;
                        if (haveYear) {
                            s += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        s += year;
                    }

                    s += ")";
                }

                if (item.isStream()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    private void showRefreshProgress() {
        // With no menu item yet, the request is kept in progressPending for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even when no item exists, which drops a deferred spinner request.
        progressPending = false;
    }

    final void updateSeekBar() {
        // The seek bar is looked up again on every call. It is enabled only while the service
        // plays this playlist; for a prepared track its maximum is the duration and its progress
        // the position, and a position or duration of -1 shows 0:00.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // Only when the title view was dropped, as after playTrack or onStop, is the
                    // title refreshed from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String currentTimeString = TimeFormatter.format(seekPosition);
                        setCurrentTimeText(currentTimeString);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTimeString = TimeFormatter.format(duration);
                        setTotalTimeText(totalTimeString);
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // While playing, progressRunnable runs again after one second.
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new change listener is attached on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener4(this));

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Hands the new playlist to the service, keeping the position of the track it is on
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Extra work only when the service holds a different playlist object from the
                // screen's. A service playlist that does not match the new one is kept, and the
                // method returns without handing anything over.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused only if it still points at the item
                    // the service is playing; otherwise the new playlist is searched for that
                    // item, then for its URI. For example a service on index 3 whose item sits at
                    // 5 in the new list makes 5 the new current index; -1 or an invalid index
                    // leaves it unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null) {
                            index = newPlaylist.indexOf(audioServiceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioServiceItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            // Also reached when the service has no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(0);
        }
    }

    boolean isCached(String path) {
        // True only with the cache service bound, a non-empty path and an existing file at the
        // cache path the service reports.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    void stopTimeBlink() {
        // Does nothing until the time view has been found; otherwise stops the blink and makes the
        // time text visible.
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void resetSeekBar() {
        // Puts the seek bar at 0 and the time text at 0:00, looking the seek bar up first if
        // needed.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    void startTimeBlink() {
        if (progressTimer != null) {
            progressTimer.start();
        }
    }

    void updateModeIcons() {
        // Redraws both indicators from the stored modes.
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }
}
