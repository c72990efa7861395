/*
 * Runs the list screen for one fixed audio playlist, driving a bound playback service and a bound
 * cache service through intents and direct calls. onCreate either asks the playlist manager
 * service to load or expand the playlist, whose result returns as broadcasts, or builds it at once
 * from resource arrays. onStart binds both services and registers the receivers; onStop saves,
 * unbinds and unregisters. Repeat and order modes live in shared preferences and are copied onto
 * the playlist and the service. Scroll position and track-info dialog fields survive restarts
 * through preferences and the saved-state bundle.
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

/**
 * Many fields are package-visible because the broadcast receivers and service-connection helpers
 * read and write them directly on this instance.
 */
public class Audio41197 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Private and never reassigned in this class, so getCurrentIndex and refreshPlaybackState both
     * return true.
     */
    private static boolean enabled = true;
    
    /**
     * Shared by all instances; onCreate asks it whether the action bar should show home-as-up for
     * the "list" screen.
     */
    private static HomeUpChecker themeHelper = new HomeUpChecker();

    /**
     * -1 means not yet resolved. onCreate resolves it once through ActionBarHelper, and the
     * action-bar updates and the share fallback title use it afterwards.
     */
    int themeIndex = -1;
    
    /**
     * Null until onCreate builds it or the playlist manager delivers it. Handlers compare it to
     * the service's playlist with matches() to decide whether the current playback belongs to this
     * screen.
     */
    Playlist playlist;

    /**
     * Reread from PodcastPreferences on each onStart; the service calls and intents in this class
     * pass player type 0 rather than this value.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * The action-bar refresh item, captured in onCreateOptionsMenu; it stays null before the menu
     * exists or when refresh is unavailable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the menu exists, so onCreateOptionsMenu can show it
     * later; also carried across recreation in the bundle.
     */
    private boolean refreshInProgress;
    /**
     * Controls whether the refresh item stays in the menu; true whenever the playlist is
     * expandable.
     */
    private boolean refreshAvailable;
    /**
     * Expandable playlists go through the playlist manager and are saved in onStop and reloaded in
     * onRestart; others are built directly from resources.
     */
    private boolean playlistExpandable;
    
    /**
     * Mirror of the title text, written only through setTrackTitle. Receivers compare it to the
     * no_track string, and it is saved across recreation.
     */
    String statusText;
    /**
     * Cached lookup, nulled in playTrack and onStop. refreshSeekBar treats a null view as the cue
     * to pull the title from the service again.
     */
    private TextView trackTitleView;
    
    private boolean retainingConfig;
    /**
     * List scroll state from the saved bundle; onResume or restorePlaybackState applies it,
     * whichever runs first, and then clears it.
     */
    private Parcelable listState;
    /**
     * Added to each list position before it is used as a playlist index in the click and
     * context-menu handlers.
     */
    private int listOffset;
    
    private ImageView backgroundImage;
    
    /**
     * One Toast reused by showToast, so a new mode message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    
    /**
     * Each receiver is non-null only between onStart and onStop; the null checks stop onStart from
     * registering twice and onStop from unregistering twice.
     */
    private Audio41197$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio41197$AudioServiceReceiver audioServiceReceiver;
    private Audio41197$SetRingtoneReceiver setRingtoneReceiver;
    
    CacheStore pendingRingtoneTask;
    
    /**
     * Looked up lazily; updatePlayPauseButtons shows one of the two and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    // Track Info
    boolean showingTrackInfo;
    /**
     * Text shown in the track-info dialog. A null or empty field hides its heading, line and text
     * in onPrepareDialog; all of them are saved and restored with the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched: set from the context menu, saved in the bundle,
     * and cleared when the fetch ends or fails. A non-null value in a restored bundle makes
     * onCreate reload the playlist with no age allowance.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * The running details fetch; onPrepareDialog picks the task type from the item's kind, and
     * onDestroy cancels it.
     */
    TrackInfoTask loadTask;
    /**
     * The cache-state refresh task started by syncCacheState. A new one cancels the previous one,
     * so at most one runs, and onStop cancels it.
     */
    private CacheRefreshTask3 trackInfoTask;
    /**
     * Scroll offset of the track-info dialog; written in onSaveInstanceState while the dialog
     * shows and reset to 0 by access$4800.
     */
    int trackInfoScrollY;
    
    /**
     * Display rotation read at the end of onCreate; stays -1 if no display is returned.
     */
    private int rotation = -1;
    
    /**
     * Cached time labels. timeCurrentView is package-visible because the receivers check it before
     * stopping the blink ticker.
     */
    private TextView timeTotalView;
    TextView timeCurrentView;

    /**
     * Set and cleared through cacheConnection. While it is null, the download and delete actions
     * start the cache service with an intent instead of calling it.
     */
    AudioCacheService audioCacheService;
    /**
     * Set through playerConnection and nulled in onDestroy; most controls do nothing while it is
     * null.
     */
    AudioService audioService;
    /**
     * Cleared in onStop once the cache service is unbound.
     */
    boolean bound;
    /**
     * connected and binding are checked before each bind of the player service, so a bind is not
     * started twice; onStop unbinds when either is set and then clears both.
     */
    boolean connected = false;
    private boolean binding = false;
    /**
     * One-shot request consumed by refreshList; onCreate resets it to false.
     */
    boolean needsListRestore;
    
    /**
     * Looked up again by refreshSeekBar and nulled in onStop, so the receivers must check it for
     * null.
     */
    SeekBar seekBar;
    
    /**
     * Options for ringtone, notification and alarm sounds; while false, the context menu omits
     * them and the handlers ignore their groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    
    /**
     * shareEnabled governs the context-menu share item, and shareMenuEnabled governs the
     * action-bar share item.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    boolean handled = false;
    
    /**
     * Created with the activity, so it posts to the main thread; the error runnables in
     * onPrepareDialog go through it and run after the dialog callback returns.
     */
    private final Handler mainHandler = new Handler();
    
    /**
     * Shared-preferences file holding the repeat and order modes; scroll position goes to
     * getPreferences instead.
     */
    private final static String SAVED_STATE_PL = "com.dalvitix.dev21.urhoboaudiobible.AudioActivity";
    /**
     * Keys in the activity's own preferences: the first visible row and that row's top offset in
     * pixels.
     */
    private final static String SAVED_LIST_INDEX = "listIndex";
    private final static String SAVED_LIST_TOP = "listTop";
    /**
     * Bundle keys for the track-info dialog; SAV_INFO_GET holds the item parcel, and its presence
     * means a fetch was in flight.
     */
    private final static String SAV_INFO_GET = "GettingTrackInfo";
    private final static String SAV_INFO_SHOW = "ShowingTrackInfo";
    private final static String SAV_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String SAV_INFO_TITLE = "TrackInfoTitle";
    private final static String SAV_INFO_ALBUM = "TrackInfoAlbum";
    private final static String SAV_INFO_ARTIST = "TrackInfoArtist";
    private final static String SAV_INFO_YEAR = "TrackInfoYear";
    private final static String SAV_INFO_SHOUT = "TrackInfoShoutcast";
    private final static String SAV_INFO_DESC = "TrackInfoDescription";
    /**
     * Bundle keys for the pending spinner, refresh availability, expandability and the title text.
     */
    private final static String SAV_PROG = "StartProgressWhenActionReady";
    private final static String SAV_REFRESH = "NeedRefreshAction";
    private final static String SAV_EXPANDALE = "PlaylistIsExpandable";
    private final static String SAV_STATUS = "StatusText";
    private final static String SAVED_STATE_LIST = "listState";
    /**
     * Preference key for RepeatMode.name() in the SAVED_STATE_PL file, read back with valueOf.
     */
    private final static String SAVED_STATE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Holds PlayOrder.name(). It is read back with PlayOrder.valueOf, so renaming an enum
     * constant makes stored values unreadable.
     */
    private final static String SAVED_STATE_SHUFFLE_MODE = "PLAYLIST_MODE";
    
    /**
     * Ids for showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills it
     * every time it is shown.
     */
    private final static int DIALOG_ABOUT = 0;
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Layout of the whole screen and of each list row; the row layout is given to the adapter only
     * when it is created.
     */
    private final static int DEFAULT_LAYOUT = R.layout.audio_list;
    private final static int DEFAULT_LIST_ROW = R.layout.audio_list_row_audio41197;

    /**
     * Context-menu group ids. Each item's id is the list position, so onContextItemSelected
     * switches on the group and adds listOffset to the id.
     */
    private final static int GRP_RINGTONE = 1;
    private final static int GRP_NOTIFICATION = 2;
    private final static int GRP_ALARM = 3;
    private final static int GRP_SHARE = 4;
    private final static int GRP_TRACK_INFO = 6;
    
    private final static int GRP_DOWNLOAD = 11;
    private final static int GRP_DOWNLOAD_MANUAL = 12;
    private final static int GRP_REMOVE_FROM_QUEUE = 13;
    private final static int GRP_RESUME = 14;
    private final static int GRP_START = 15;
    private final static int GRP_PAUSE = 16;
    private final static int GRP_STOP = 17;
    private final static int GRP_RESET_POSITION = 18;
    private final static int GRP_DELETE = 19;

    /**
     * Parsed in onCreate and applied as the track title's text colour.
     */
    private final static String CONTROLS_BACKGROUND_COLOR = "#bebebe";
        
    /**
     * Bound in onStart, and in playTrack when the player is not connected; both are unbound in
     * onStop.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection7(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection8(this);
    
    /**
     * Hands a playlist to the service while keeping the service's place in it. If the service
     * holds a different object whose playlist does not match, nothing is handed over. If it
     * matches, its current index is copied; an index of -1, or one naming a different item from
     * the one playing, is first rebuilt by item and then by URI. Example: the service plays item X
     * at index 3 of its copy, so the new playlist's index becomes 3 and the service switches to it
     * with player type 0.
     */
    static void applyPlaylist(Audio41197 audio, Playlist playlist)
    {
        // Without a service or a playlist there is nothing to hand over.
        if (audio.audioService != null && playlist != null)
        {
            Playlist currentPlaylist = audio.audioService.getPlaylist();
            
            if (currentPlaylist != null)
            {
                Playlist.checkState();
                
                // When the service already holds the screen's playlist object, the index is
                // already shared and is not copied.
                if (currentPlaylist != audio.playlist)
                {
                    // A non-matching playlist on the service keeps playing; returning here also
                    // skips setPlaylist below.
                    if (!currentPlaylist.matches(playlist))
                    {
                        return;
                    }
                    
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing.
                    if (currentIndex == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(currentIndex), audio.audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audio.audioService.getCurrentItem();
                        currentIndex = -1;
                        if (currentTrack != null)
                        {
                            // Search by item first and by URI second; the index stays -1 when the
                            // track is absent or the service plays nothing.
                            currentIndex = playlist.indexOf(currentTrack);
                            
                            if (currentIndex == -1)
                                currentIndex = playlist.indexOfUri(currentTrack.getUri());
                                
                        }
                    }
    
                    // An invalid index leaves the new playlist's own current index unchanged.
                    if (playlist.isValidIndex(currentIndex))
                        playlist.setCurrentIndex(currentIndex);
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it is this same object.
                playlist.setPlaybackState(audio.audioService.getPlaybackState());
            }
            
            audio.audioService.setPlaylist(playlist);
            audio.audioService.setPlayerType(0);
        }
    }
    
    // True if the cache service has a downloaded file for the given track URI
    boolean isCached(String uri)
    {
        // A null or empty URI, or an unbound cache service, gives false before any file is
        // checked.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Builds the listening_to text for an item. A title is followed by the non-empty album, artist
     * and year in parentheses, joined by ", ", and a stream also adds its URI. Without a title,
     * the URI alone is used. Example: title "T", no album, artist "R", year "Y" gives "T (R, Y)".
     * A null item, or an item with no title and no URI, puts an empty name into the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingName = "";
        if (item != null)
        {
            nowPlayingName = item.getTitle();
            if (nowPlayingName != null && nowPlayingName.length() > 0)
            {
                String nowPlayingAlbum = item.getAlbum();
                String nowPlayingArtist = item.getArtist();
                String nowPlayingYear = item.getYear();
                
                boolean hasAlbum = (nowPlayingAlbum != null && nowPlayingAlbum.length() > 0);
                boolean hasArtist = (nowPlayingArtist != null && nowPlayingArtist.length() > 0);
                boolean hasYear = (nowPlayingYear != null && nowPlayingYear.length() > 0);
                
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingName += " (";
                    if (hasAlbum)
                    {
                        nowPlayingName += nowPlayingAlbum;
                        if (hasArtist)
                            nowPlayingName += ", " + nowPlayingArtist;
                        if (hasYear)
                            nowPlayingName += ", " + nowPlayingYear;
                    }
                    else if (hasArtist)
                    {
                        nowPlayingName += nowPlayingArtist;
                        if (hasYear)
                            nowPlayingName += ", " + nowPlayingYear;
                    }
                    else if (hasYear)
                        nowPlayingName += nowPlayingYear;
                    nowPlayingName += ")";
                }
                if (item.isStream())
                {
                    if (nowPlayingName.length() > 0)
                        nowPlayingName += " ";
                    nowPlayingName += item.getUri();
                }
            }
            else
            {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0)
                    nowPlayingName = item.getUri();
                else
                    nowPlayingName = "";
            }
        }
        return getString(R.string.listening_to, nowPlayingName);
    }
    
    /**
     * Checks the request and hands the track to SetRingtoneService; each rejection shows a long
     * toast instead. The checks run in order: external storage mounted, a playlist present, a
     * valid index, not a live stream, and, for ringtones only, a phone radio. The service receives
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.getType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent setService = new Intent(this, SetRingtoneService.class);
                        setService.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        setService.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        setService.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setService);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            // getRingtoneTypeName throws for other types, but the only callers pass the three
            // RingtoneManager constants.
            String warning = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON playlist, passing fileExpiration as the
     * maximum age in milliseconds. onCreate passes 0 when track info was shown or being fetched,
     * and one day otherwise. The result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long fileExpiration)
    {
        Intent playlistManager = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.action.LOAD", null, this, Audio41197_PlaylistManager.class);
        playlistManager.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41197_playlist.json");
        playlistManager.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", fileExpiration);
        startService(playlistManager);
    }
    
    /**
     * Binds the playlist to the list, then scrolls to the position saved by saveListPosition. The
     * first call creates the adapter and later calls swap the playlist into it; a null listView
     * does nothing.
     */
    void refreshList(ListView listView)
    {
        if (listView != null)
        {
            // The adapter is created only once; later calls just replace its playlist.
            if (getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist, DEFAULT_LIST_ROW));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            
            // Restore the saved list position
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null)
            {
                // Both default to 0, so without a saved position the first row sits at the top.
                int listIndex = state.getInt(SAVED_LIST_INDEX, 0);
                int listTop = state.getInt(SAVED_LIST_TOP, 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            // One-shot check. It starts track 0 when the service is stopped, or when it is paused
            // on a different playlist. Clearing the flag keeps later refreshes from restarting
            // playback.
            if (needsListRestore && playlist != null && audioService != null)
            {
                boolean serviceIsThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceIsThisPlaylist))
                    playTrack(0);
                needsListRestore = false;
            }
        }
    }
    
    /**
     * Any order other than SHUFFLE shows the off icon.
     */
    void updateShuffleIndicator(PlayOrder mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                    
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                    
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }
    
    /**
     * Sets the order on the screen's playlist and on the service's playlist, shuffling each once
     * when SHUFFLE is chosen. It then updates the icon, stores mode.name() and shows a non-empty
     * message. Menu choices pass null and change the mode silently, while the indicator tap passes
     * a message.
     */
    private void setPlaylistMode(PlayOrder mode, String message)
    {
        Playlist currentPlaylist = null;
        
        if (playlist != null)
        {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }
            
        if (audioService != null)
            currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            currentPlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE)
            {
                // Skipped when the service holds this very playlist object, which has already been
                // shuffled above. A second shuffle would change the order again.
                if (playlist == null || currentPlaylist != playlist)
                    currentPlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences playState = getSharedPreferences(SAVED_STATE_PL, MODE_PRIVATE);
        if (playState != null)
        {
            SharedPreferences.Editor editor = playState.edit();
            if (editor != null)
            {
                editor.putString(SAVED_STATE_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * Any mode outside the three constants shows the off icon.
     */
    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
        
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                    
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                    
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }
    
    /**
     * Sets the repeat mode on the service itself rather than on the service's playlist, and on the
     * screen's playlist. The icon, the preference and the optional toast follow as in
     * setPlaylistMode.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        
        updateRepeatIndicator(mode);

        SharedPreferences playState = getSharedPreferences(SAVED_STATE_PL, MODE_PRIVATE);
        if (playState != null)
        {
            SharedPreferences.Editor editor = playState.edit();
            if (editor != null)
            {
                editor.putString(SAVED_STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0)
            showToast(message);
    }
    
    /**
     * Null or empty messages show nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(Audio41197.this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Pause shows only when isPlaying is true and the service holds this playlist; otherwise play
     * shows. Example: another list is playing, so a true isPlaying still shows play here.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Makes trackIndex current, hands the playlist to the service and sends the play action with
     * that index. Without a bound service nothing is sent, though the current index has already
     * moved. If the player is not connected, the play intent also binds it; otherwise the seek bar
     * is refreshed at once.
     */
    void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        
        // Needs a list adapter to be set; the adapter item only serves as a null check before the
        // play request.
        AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(0);
            audioService.setAutoPlay(false);
            
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(play);
            
            // Clearing the cached view makes the next refreshSeekBar pull the new title from the
            // service.
            trackTitleView = null;
            
            if (!connected)
            {
                binding = true;
                // Setting binding first stops onStart from starting a second bind while this one
                // is pending.
                bindService(play, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshSeekBar();
        }
    }
    
    /**
     * The label is looked up once and cached; if the layout lacks it, the text is dropped.
     */
    private void setTotalTimeText(String time)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }
    
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
                
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
                
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    
    /**
     * Same lazy lookup as setTotalTimeText. The view it caches is also what the receivers check
     * before touching the blink ticker.
     */
    void setCurrentTimeText(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }
    
    /**
     * statusText changes even when the view cannot be found, so the saved title still follows
     * every call.
     */
    final void setTrackTitle(String title)
    {
        this.statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }
    
    /**
     * Builds a playlist with the path, modes and owner but no resource arrays, and stores it as
     * the manager's current playlist. It then asks the manager to fill it from the four arrays and
     * save it as JSON, and shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast. If the builder returns null, a toast appears and the list is redrawn with the
     * existing playlist.
     */
    final void expandPlaylist()
    {
        Intent playlistManager = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41197_PlaylistManager.class);
        
        Playlist expandThis = new PlaylistExpander(this)
            .setPath("Audio41197/playlist_351892_214224_41197")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (expandThis != null)
        {
            // Stored before startService, so the playlist is in place by the time the EXPAND
            // request is handled.
            Audio41197_PlaylistManager.setCurrentPlaylist(expandThis);
            playlistManager.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41197_track_files);
            playlistManager.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41197_track_titles);
            playlistManager.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41197_track_descriptions);
            playlistManager.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41197_track_types);
            playlistManager.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41197_playlist.json");
            playlistManager.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            
            startService(playlistManager);
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    /**
     * Preferences win: when the preferences file is available, the stored name is returned, or OFF
     * if none is stored, and valueOf throws on an unknown name. The playlist and then the service
     * are consulted only if no mode is obtained from preferences.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences state = getSharedPreferences(SAVED_STATE_PL, MODE_PRIVATE);
        if (state != null)
            mode = RepeatMode.valueOf(state.getString(SAVED_STATE_REPEAT_MODE, RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.getRepeatMode();
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }
    
    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default order.
     */
    final PlayOrder getPlaylistMode()
    {
        PlayOrder mode = null;
        SharedPreferences state = getSharedPreferences(SAVED_STATE_PL, MODE_PRIVATE);
        if (state != null)
            mode = PlayOrder.valueOf(state.getString(SAVED_STATE_SHUFFLE_MODE, PlayOrder.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.getPlayOrder();
            else if (audioService != null)
                mode = audioService.getPlayOrder();
            else
                mode = PlayOrder.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Records the first visible row and its pixel offset so refreshList can restore the exact
     * scroll, plus the playlist's playback state and current index. Example: row 5 scrolled 12
     * pixels up stores 5 and -12.
     */
    private void saveListPosition()
    {
        int listIndex = getListView().getFirstVisiblePosition();
        View topList = getListView().getChildAt(0);
        // An empty list has no child view, so an offset of 0 is stored.
        int listTop = (topList == null) ? 0 : topList.getTop();
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null)
        {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null)
            {
                editor.putInt(SAVED_LIST_INDEX, listIndex);
                editor.putInt(SAVED_LIST_TOP, listTop);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }
    
    /**
     * True only when both exist and the screen's playlist matches the service's playlist, which
     * may itself be null.
     */
    final boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }
    
    /**
     * A missing TelephonyManager counts as telephony, so only a device reporting PHONE_TYPE_NONE
     * is refused ringtones.
     */
    @SuppressWarnings("deprecation")
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Picks the share text in order. It first uses the prepared service's now-playing text,
     * ignoring the no_track placeholder, plus a stream's URI. Next it uses the playlist's current
     * item through buildNowPlayingText, and last listening_to with the screen title. The result is
     * a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent()
    {
        String nowPlayingName = "";
        
        if (audioService != null && audioService.isPrepared())
        {
            String playerTrackTitle = audioService.getNowPlayingText();
            if (playerTrackTitle != null && playerTrackTitle.length() > 0
                        && !playerTrackTitle.equals(getString(R.string.no_track)))
            {
                nowPlayingName = getString(R.string.listening_to, playerTrackTitle);
            }
            
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
                if (currentItem.isStream())
                {
                    if (nowPlayingName.length() > 0)
                        nowPlayingName += " ";
                    nowPlayingName += currentItem.getUri();
                }
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            nowPlayingName = buildNowPlayingText(playlist.getCurrentItem());
        }
        
        if (nowPlayingName.length() == 0)
            nowPlayingName = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingName);
        return shareIntent;
    }
    
    /**
     * With the menu present, the spinner replaces the refresh item at once; otherwise
     * refreshInProgress makes onCreateOptionsMenu show it later.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }
    
    /**
     * Clears the pending flag too, so a spinner requested before the menu existed is also
     * cancelled.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        
        refreshInProgress = false;
    }
    
    /**
     * Finds the seek bar again and syncs it with the service: max, position and both time labels
     * when prepared, and seekUpdater posted once after a second while playing. A position or
     * duration of -1 shows 0:00. The bar is disabled while the service has no matching playlist.
     */
    final void refreshSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                
                // A fresh listener is attached on every refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener2(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }
    
    /**
     * Publishes the screen's playlist as the manager's current one and asks the manager to write
     * the JSON file; PLAYLIST_SAVED changes nothing on screen.
     */
    final void savePlaylist()
    {
        Intent playlistManager = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.action.SAVE", null, this, Audio41197_PlaylistManager.class);
        playlistManager.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41197_playlist.json");
        Audio41197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManager);
    }
    
    /**
     * Shared with the receivers, which start it on pause and stop it on other states when the time
     * view exists.
     */
    ProgressHelper seekHelper = new ProgressHelper(new BlinkTask(this));
    
    /**
     * Posted by refreshSeekBar one second after a refresh while the service is playing.
     */
    Runnable seekUpdater = new ProgressTicker(this);
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {  
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * LifecycleTracker hears of the back press before the superclass handles it.
     */
    @Override
    public void onBackPressed()
    {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }
    
    /**
     * Routes the control buttons. Play, pause and stop need a bound service. Previous and next go
     * to the service only when it holds this playlist; otherwise they move the screen's own index
     * and redraw the rows. Shuffle toggles between the two orders, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist over first, so the service plays these tracks even
                    // if it held another list.
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(0);

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The playlist's current index is sent as it is, or 0 without a playlist.
                    playIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    
                    Analytics.trackEvent("Audio", "Play", "Audio41197");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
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
     * The item id is the list position set in onCreateContextMenu, and adding listOffset turns it
     * into a playlist index. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1)
        {
            handled = true;
            
            index += listOffset;
            int groupId = item.getGroupId();
            switch (groupId)
            {
                case GRP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = (playlist != null) ? playlist.getItem(index) : null;
                        if (selectedItem != null)
                        {
                            selectedItem.getType().isLiveStream();
                            trackInfoItem = selectedItem;
                            // Only records the item; onPrepareDialog for DIALOG_GETTING_TRACK_INFO
                            // starts the fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                    
                case GRP_RINGTONE:
                    if (ringtoneEnabled)
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case GRP_NOTIFICATION:
                    if (notificationEnabled)
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case GRP_ALARM:
                    if (alarmEnabled)
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                    
                case GRP_SHARE:
                    if (shareEnabled)
                    {
                        String nowPlayingName = "";
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                nowPlayingName = buildNowPlayingText(selectedItem);
                                if (nowPlayingName.length() == 0)
                                    nowPlayingName = getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeIndex));
                                
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingName);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                    
                case GRP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getType().isLiveStream())
                        {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent starts the service with the URI. The last argument is true
                            // here and false for a manual download, the same values the intent
                            // fallback puts in AUTOPLAY.
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.getUri(), false, true);
                            else
                            {
                                Intent cacheService = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", selectedItem.getUri());
                                cacheService.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
                                
                                startService(cacheService);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio41197");
                        }
                    }
                    break;
                    
                case GRP_DOWNLOAD_MANUAL:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getType().isLiveStream())
                        {
                            if (audioCacheService != null)
                                audioCacheService.download(selectedItem.getUri(), false, false);
                            else
                            {
                                Intent cacheService = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", selectedItem.getUri());
                                cacheService.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
                                
                                startService(cacheService);
                            }
                        }
                    }
                    break;
                    
                case GRP_REMOVE_FROM_QUEUE:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                            audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                    break;
                    
                case GRP_RESUME:
                    // Resume and start both play the chosen track from the list.
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio41197");
                    break;
                    
                case GRP_START:
                    playTrack(index);
                    Analytics.trackEvent("Audio", "Play", "Audio41197");
                    break;
                    
                case GRP_PAUSE:
                    // Pause and stop act only when the service holds this playlist and the track
                    // is playable. Player type 0 is set first.
                    if (audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                    {
                        audioService.setPlayerType(0);
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                    
                case GRP_STOP:
                    if (audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                    {
                        audioService.setPlayerType(0);
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                    
                case GRP_RESET_POSITION:
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;
                        // For this playlist's current track, the service also seeks to 0 before
                        // the stored progress is cleared. For other tracks only the cache
                        // service's stored progress is reset. With no cache service and another
                        // track, nothing changes and the rows are not redrawn.
                        if ((playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))
                        {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            refresh = true;
                            
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        if (refresh)
                        {
                            BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
                            if (listAdapter != null)
                                listAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    
                case GRP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(selectedItem.getUri());
                            else
                            {
                                Intent cacheService = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheService.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", selectedItem.getUri());
    
                                startService(cacheService);
                            }
                        }
                    }
                    break;
                    
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }
    
    /**
     * Builds the screen: it inflates the controls, wires the buttons, themes the action bar,
     * restores dialog and refresh state, and then gets the playlist. If the manager is idle and
     * the playlist is expandable, the playlist is loaded and arrives by broadcast. If it is not
     * expandable, it is built at once from resource arrays. If the manager is busy, the screen
     * waits for its broadcast and shows the spinner during an expansion.
     */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(DEFAULT_LAYOUT);
        
        ViewStub mediaControls = (ViewStub)findViewById(R.id.music_controls);
        if (mediaControls != null)
        {
            mediaControls.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            mediaControls.setInflatedId(View.NO_ID);
            View controls = mediaControls.inflate();
            if (controls == null)
                mediaControls.setVisibility(View.GONE);
            else
            {
                TextView statusTextView = (TextView)controls.findViewById(R.id.track_title);
                if (statusTextView != null)
                {
                    // A colour string that fails to parse leaves the default text colour.
                    try
                    {
                        statusTextView.setTextColor(ColorParser.parse(CONTROLS_BACKGROUND_COLOR));
                    }
                    catch (IllegalArgumentException iae)
                    {
                    }
                }
            }
        }
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null)
            view.setOnClickListener(this);
        
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null)
            view.setOnClickListener(this);
        
        Analytics.init(this);

        if (themeIndex == -1)
            themeIndex = ActionBarHelper.getThemeIndex(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            ActionBarHelper.setup(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeIndex);
        }
        
        ListView listView = getListView();
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio41197_background_image);
        
        boolean shouldRefresh = false;
        if (icicle != null)
        {
            showingTrackInfo = icicle.getBoolean(SAV_INFO_SHOW);
            trackInfoItem = (AudioItem)icicle.getParcelable(SAV_INFO_GET);
            // A saved item means a fetch was cut off; it makes the load below ignore the saved
            // file's age.
            shouldRefresh = (trackInfoItem != null);
            trackInfoTitle = icicle.getString(SAV_INFO_TITLE);
            trackInfoAlbum = icicle.getString(SAV_INFO_ALBUM);
            trackInfoArtist = icicle.getString(SAV_INFO_ARTIST);
            trackInfoYear = icicle.getString(SAV_INFO_YEAR);
            trackInfoShoutcast = icicle.getString(SAV_INFO_SHOUT);
            trackInfoDescription = icicle.getString(SAV_INFO_DESC);
            trackInfoScrollY = icicle.getInt(SAV_INFO_SCROLLY, 0);
            
            statusText = icicle.getString(SAV_STATUS);
            if (statusText != null)
                setTrackTitle(statusText);
            
            refreshInProgress = icicle.getBoolean(SAV_PROG);
            refreshAvailable = icicle.getBoolean(SAV_REFRESH);
            playlistExpandable = icicle.getBoolean(SAV_EXPANDALE);
        }
        
        needsListRestore = false;
        if (!Audio41197_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Recomputed from the resources whenever the manager is idle, overriding the restored
            // flag.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41197_track_types, R.array.Audio41197_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                // Maximum age 0 when track info was shown or being fetched, otherwise one day.
                loadPlaylist(showingTrackInfo || shouldRefresh ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                playlist = new PlaylistExpander(this)
                    .setPath("Audio41197/playlist_351892_214224_41197")
                    .setResources(this,
                        R.array.Audio41197_track_files,
                        R.array.Audio41197_track_titles,
                        R.array.Audio41197_track_descriptions,
                        R.array.Audio41197_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                refreshList(listView);
            }
        }
        else
        {
            // With a restored bundle the saved flags are kept; a fresh start computes them.
            if (icicle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41197_track_types, R.array.Audio41197_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Audio41197_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }
    
    /**
     * Adds items only for valid playlist indexes, and the track-info item only when that index
     * holds an item. Each item id is the raw list position, and onContextItemSelected adds
     * listOffset again. The ringtone option also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.getTitle());
                menu.add(GRP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            if (ringtoneEnabled && hasTelephony())
                menu.add(GRP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(GRP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(GRP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GRP_SHARE, info.position, 0, R.string.audio_context_menu_share);
        }
    }
    
    /**
     * Creates each dialog once; content that changes per showing is filled in onPrepareDialog. The
     * cancel and button listeners are helper classes that hold this screen.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskOnCancelListener(this));
                dialog = progressDialog;
                break;
                
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's fields
                // and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new PlaybackFlagClickListener(this))
                            .setOnCancelListener(new PlaybackFlagCancelListener(this))
                            .create();
                break;
                
            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
    
    /**
     * Removes the share and refresh items when they are disabled. refreshMenuItem is captured
     * here, and a spinner requested earlier through refreshInProgress is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                // The share text is built once per menu creation, so it describes the track
                // playing at that moment.
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(createShareIntent());
            }
        }
        else
            menu.removeItem(R.id.share);
        
        ActionBarHelper.addMenuItems(inflater, menu);
        
        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Cancels the details fetch, drops the service and item references, and clears the background
     * image's drawables.
     */
    @Override
    protected void onDestroy()
    {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        
        AudioService service = audioService;
        
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    /**
     * Plays the tapped row; an index that is negative after adding listOffset is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        int index = position + listOffset;
        if (index >= 0)
        {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio41197");
        }
        super.onListItemClick(listView, view, position, id);
    }
    
    /**
     * Handles stop, refresh, share, order and repeat items; anything left unhandled goes to
     * ActionBarHelper and then to the superclass. Order choices leave handled false, so they also
     * pass on to those fallbacks. Repeat choices need a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
                
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio41197");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
                
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
                
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        
        if (!handled && ActionBarHelper.handleMenuItem(this, item))
            handled = true;
    
        if (!handled && super.onOptionsItemSelected(item))
            handled = true;

        return handled;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        LifecycleTracker.onPause(this);
        super.onPause();
        
        saveListPosition();
        
        retainingConfig = false;
    }
    
    /**
     * Fills dialogs each time they are shown. In track info, each empty field hides its heading,
     * line and text, and a missing title shows track_has_no_title. For the progress dialog it
     * starts the fetch that suits the item: a stream task for live streams, a file-descriptor task
     * for assets, or a URI task otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                        textView.setText(getString(R.string.track_has_no_title));
                    else
                        textView.setText(trackInfoTitle);
                }
    
                View view = null;
                TextView text = null;
                
                view = trackInfoView.findViewById(R.id.artist_heading);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.artist_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                    
                view = trackInfoView.findViewById(R.id.album_heading);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.album_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.album_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                    
                view = trackInfoView.findViewById(R.id.year_heading);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.year_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.year_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    view = trackInfoView.findViewById(R.id.description_line);
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    view = trackInfoView.findViewById(R.id.description_line);
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted to the scroll view's queue, so it runs after the view has
                            // been laid out with the new text.
                            scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            if (trackInfoItem != null)
            {
                if (trackInfoItem.getType().isLiveStream())
                {
                    String location = trackInfoItem.getUri();
                    TrackInfoStatsCallback contents = new TrackInfoStatsCallback(this, trackInfoItem);
                    loadTask = new TrackInfoFetchTask(contents);
                    ((TrackInfoFetchTask)loadTask).execute(new String[] { location });
                }
                else
                {
                    TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, trackInfoItem);
                    
                    if (trackInfoItem.isAsset())
                    {
                        loadTask = new AssetInfoTask(listener);
        
                        try
                        {
                            String location = trackInfoItem.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // Assets inside a playlist folder are opened as folder/uri; example:
                            // folder "f" and URI "a.mp3" open "f/a.mp3".
                            if (folder != null && !"".equals(folder))
                                location = folder + "/" + location;
                            
                            ((AssetInfoTask)loadTask).execute(new AssetFileDescriptor[] { getAssets().openFd(location) });
                        }
                        catch (IOException ioe)
                        {
                            // On failure the task and item are cleared and the error runnable is
                            // posted rather than run, so onPrepareDialog finishes first.
                            AudioItem failedItem = trackInfoItem;
                            ioe.printStackTrace();
                            loadTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new TrackInfoErrorRunnable4(this, failedItem));
                        }
                    }
                    else
                    {
                        loadTask = new ItemTrackInfoTask(listener);
                        ((ItemTrackInfoTask)loadTask).execute(new String[] { trackInfoItem.getUri() });
                    }
                }
            }
            else
            {
                // Without an item there is nothing to fetch; the error is posted and logged.
                if (mainHandler != null)
                    mainHandler.post(new UnableToGetTrackInfoRunnable(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
        else if (id == DIALOG_ABOUT)
        {
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    /** Track info: forgets the finished or cancelled fetch. */
    static void access$4400(Audio41197 audio) {
        audio.loadTask = null;
    }

    /** Track info: new fields are shown from the top of the dialog. */
    static void access$4800(Audio41197 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** Track info: the fetched item is no longer pending. */
    static void access$5100(Audio41197 audio) {
        audio.trackInfoItem = null;
    }

    /** The screen's flag handed to the service on bind. */
    static boolean getCurrentIndex()
    {
        return enabled;
    }

    /**
     * Returns the same flag as getCurrentIndex.
     */
    static boolean refreshPlaybackState()
    {
        return enabled;
    }

    /** Bound while the service is paused: the paused look. */
    void handlePaused()
    {
        updatePlayPauseButtons(false);
        if (seekHelper != null)
            seekHelper.start();
    }

    /** Replays the list binding deferred until the service was bound. */
    void restoreListPosition()
    {
        refreshList(getListView());
    }

    /**
     * Applies the list scroll state once; clearing it keeps onResume from applying it again.
     */
    void restorePlaybackState()
    {
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
    }

    /** Last step of every bind: the controls and the rows' cache state. */
    void onConnectionReady()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
        updatePlayPauseButtons(audioService != null && audioService.isPlaying());
        syncCacheState();
    }

    /** Once both services are bound, brings each row's cache state up to date. */
    void syncCacheState()
    {
        if (audioService != null && audioCacheService != null)
        {
            // The previous refresh is cancelled before a new one starts.
            if (trackInfoTask != null)
                trackInfoTask.cancel(true);
            trackInfoTask = new CacheRefreshTask3();
            trackInfoTask.audio = this;
            // The adapter receives the cache service before the task runs.
            if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(audioCacheService);
            trackInfoTask.execute();
        }
    }

    /**
     * Drops the cache service and redraws the rows; isCached returns false until the service is
     * bound again.
     */
    void onCacheDisconnected()
    {
        audioCacheService = null;
        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }
    
    /**
     * Checks the submenu entries for the order and repeat mode read from preferences; an unknown
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem whichMode = menu.findItem(R.id.shuffle_mode);
        if (whichMode != null)
        {
            SubMenu subMenu = whichMode.getSubMenu();
            if (subMenu != null)
            {
                whichMode = subMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (whichMode != null)
                    whichMode.setChecked(true);
            }
        }
        
        whichMode = menu.findItem(R.id.repeat_mode);
        if (whichMode != null)
        {
            SubMenu subMenu = whichMode.getSubMenu();
            if (subMenu != null)
            {
                int repeatMenuId = R.id.repeat_mode_off;
                RepeatMode repeat = getRepeatMode();
                switch (repeat)
                {
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                        
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                        
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }
                
                whichMode = subMenu.findItem(repeatMenuId);
                if (whichMode != null)
                    whichMode.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * For an expandable playlist, asks the manager for its last status. EXPANDED runs the
     * expansion again, SAVED reloads the file with a one-day maximum age, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable)
        {
            LifecycleTracker.onRestart();
            
            PlaylistStatus status = Audio41197_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }
    
    /**
     * Keeps the list state for onResume, which runs after this method.
     */
    @Override
    protected void onRestoreInstanceState(Bundle icicle)
    {
        super.onRestoreInstanceState(icicle);
        listState = icicle.getParcelable(SAVED_STATE_LIST);
    }
    
    /**
     * Reapplies list scroll state from the bundle or from onSaveInstanceState, then clears it so
     * it is applied once.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        
        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        LifecycleTracker.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * Writes what onCreate reads back. The dialog's scroll offset is saved only while the dialog
     * shows; otherwise none is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle)
    {
        super.onSaveInstanceState(icicle);

        // Also kept in listState, so onResume reapplies it if the screen returns without being
        // recreated.
        listState = getListView().onSaveInstanceState();
        icicle.putParcelable(SAVED_STATE_LIST, listState);
        
        if (trackInfoItem != null)
            icicle.putParcelable(SAV_INFO_GET, trackInfoItem);
        icicle.putBoolean(SAV_INFO_SHOW, showingTrackInfo);
        
        if (showingTrackInfo)
        {
            View scrollView = (trackInfoView != null) ? trackInfoView.findViewById(R.id.scrollview) : null;
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                icicle.putInt(SAV_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        
        icicle.putString(SAV_INFO_TITLE, trackInfoTitle);
        icicle.putString(SAV_INFO_ALBUM, trackInfoAlbum);
        icicle.putString(SAV_INFO_ARTIST, trackInfoArtist);
        icicle.putString(SAV_INFO_YEAR, trackInfoYear);
        icicle.putString(SAV_INFO_SHOUT, trackInfoShoutcast);
        icicle.putString(SAV_INFO_DESC, trackInfoDescription);
        
        icicle.putBoolean(SAV_PROG, refreshInProgress);
        icicle.putBoolean(SAV_REFRESH, refreshAvailable);
        icicle.putBoolean(SAV_EXPANDALE, playlistExpandable);
        icicle.putString(SAV_STATUS, statusText);
        
    }
    
    /**
     * Binds the player service unless it is connected or a bind is already pending, binds the
     * cache service, registers each receiver once, and refreshes the seek bar. The service
     * connections report back through playerConnection and cacheConnection.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), themeIndex);
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!connected && !binding)
        {
            binding = true;
            Intent bindIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag, and onStop unbinds it every
        // time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio41197$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio41197$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }
        
        
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio41197$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }
        
        // Before the player connects, audioService may still be null, and the bar is then
        // disabled.
        refreshSeekBar();
        
        Analytics.activityStart(this, "Audio");
    }
    
    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
     * cache refresh, unbinds both services, unregisters the receivers, and forgets cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Audio41197_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        // Unbinds when connected or still binding. The connected and binding flags are cleared together.
        if (connected || binding)
        {
            unbindService(playerConnection);
            connected = false;
            binding = false;
        }
        unbindService(cacheConnection);
        bound = false;

        if (audioServiceReceiver != null)
        {
           unregisterReceiver(audioServiceReceiver);
           audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        
        seekBar = null;

        // Clears the spinner and its pending flag, so it does not come back when the menu is
        // rebuilt after a restart.
        hideRefreshProgress();
        
        LifecycleTracker.onStop(this);
        
        Analytics.activityStop(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
        AudioService service = audioService;
    }
}
