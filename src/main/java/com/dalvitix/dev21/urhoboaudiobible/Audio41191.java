/*
 * Drives the list screen of one audio playlist. It shows the tracks, sends play, pause, stop, next
 * and previous requests to a bound AudioService as intents, and mirrors the service's state in a
 * seek bar, time labels, a title line and shuffle and repeat indicators. The playlist is either
 * built directly from resource arrays or, when expandable, loaded, expanded and saved as JSON by
 * the Audio41191_PlaylistManager service. Those results come back as broadcasts to
 * PlaylistManagerReceiver, which installs the new list and hands it to the player. onStart binds
 * the player and cache services and registers three receivers, and onStop reverses this, so the
 * bindings and receivers exist only between the two. Shuffle and repeat choices live in shared
 * preferences, while scroll position, track-info contents and refresh flags survive recreation
 * through preferences and the instance-state bundle.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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

public class Audio41191 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Class-wide flag, set true here and not reassigned in this class; it is read only through
     * access$3900.
     */
    private static boolean defaultEnabled = true;

    /**
     * Bound cache service, or null. access$7400 clears it when the cache service goes away, and
     * every use here either checks it for null or falls back to starting AudioCacheService with an
     * intent.
     */
    AudioCacheService audioCacheService;
    /**
     * Player service reference; most uses test it for null first, and onDestroy nulls it.
     */
    AudioService audioService;
    /**
     * The playlist this screen shows. PlaylistManagerReceiver replaces it whole when a load or
     * expansion finishes, and it is compared with the service's own list through matches() to
     * decide whether current playback belongs to this screen.
     */
    Playlist playlist;

    TextView timeCurrentView;
    SeekBar seekBar;
    /**
     * Contents of the track-info dialog (id 2), saved to and restored from the instance-state
     * bundle so the dialog can be refilled after recreation.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Last text passed to setTrackTitle. It is kept so it can be saved, re-applied in onCreate,
     * and compared with the no_track string by the service receiver.
     */
    String statusText;
    /**
     * Restored from the bundle. While true, onPrepareDialog(2) fills the fields and
     * onSaveInstanceState records the description's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Running track-info fetch. onDestroy cancels it and access$4400 forgets it when it ends.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog(3) knows
     * what to fetch, and it is saved as a Parcelable so a fetch in progress can be restarted after
     * recreation.
     */
    AudioItem pendingInfoItem;
    private View trackInfoView;

    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImageView;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Static, so one instance is shared by every Audio41191 in the process; onCreate asks it
     * whether home should act as up.
     */
    private static HomeUpChecker tracker = new HomeUpChecker();
    /**
     * -1 means the theme index is not resolved yet; onCreate looks it up once.
     */
    int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * True when the resource arrays describe a playlist that must be expanded. Such a list is then
     * loaded, refreshed and saved through the playlist manager instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    boolean serviceBound = false;
    /**
     * Set as soon as a player binding is requested, before the connection reports back. This stops
     * onStart from binding twice and tells onStop to unbind even while serviceBound is still
     * false.
     */
    private boolean bindRequested = false;

    /**
     * Feature switches for the context menu and share action. With these values only row sharing
     * and the share action are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * List view state taken from the bundle in onRestoreInstanceState and applied once in
     * onResume.
     */
    private Parcelable listState;
    boolean loadingStarted = false;
    /**
     * Together with serviceBound, gates syncCacheStates; onStop clears it.
     */
    boolean playlistLoaded;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Added to list positions to turn them into playlist indexes, in row clicks and both
     * context-menu handlers.
     */
    private int listOffset;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it only for expandable
     * playlists or restores it from the bundle.
     */
    private boolean refreshEnabled;
    boolean needsScrollRestore;
    /**
     * Set when a refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * replays it, and the bundle carries it across recreation.
     */
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;

    /**
     * At most one cache sync task is kept: syncCacheStates cancels the previous one and onStop
     * cancels the last.
     */
    private CacheSyncTask41191 backgroundTask;

    android.os.AsyncTask<?,?,?> pendingLoadTask;
    /**
     * Scroll offset of the track-info description. It is written to the bundle while that dialog
     * shows and reset to 0 by access$4800.
     */
    int scrollY;

    /**
     * Main-thread handler used to post the error runnables of the track-info fetch.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Both connections hold this activity; onStart binds with them and onStop unbinds with them.
     */
    private ServiceConnection playerConnection = new AltPlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new AltCacheServiceConnection(this);

    /**
     * Blinks the elapsed-time label. It is started in the Paused state and stopped in the others.
     */
    ProgressHelper progressTicker = new ProgressHelper(new BlinkRunnable41191(this));

    /**
     * Posted one second ahead by updateSeekBar while the service is playing.
     */
    Runnable seekProgressRunnable = new SeekProgressUpdater(this);

    /**
     * Builds the status or share line for one track. With a title, any non-empty artist, album and
     * year follow in brackets in that order, and a stream then gets a space and its URI. For
     * example, title "Genesis 1", artist "Reader", album "Book One" and an empty year give
     * "Genesis 1 (Reader, Book One)". The result is always wrapped in the listening_to format, so
     * a null track yields that format around an empty string.
     */
    private String getNowPlayingText(AudioItem track) {
        String currentTrack = "";
        boolean hasCaption = false;
        boolean hasSong = false;
        if (track != null) {
            currentTrack = track.getTitle();
            // No title: fall back to the URI, or to an empty string when there is none. This
            // branch skips the brackets and the stream suffix.
            if (currentTrack == null || currentTrack.length() <= 0) {
                currentTrack = track.getUri();
                if (currentTrack != null && currentTrack.length() > 0) {
                    currentTrack = track.getUri();
                } else {
                    currentTrack = "";
                }
            } else {
                String caption = track.getArtist();
                String songTitle = track.getAlbum();
                String songDescription = track.getYear();
                if (caption != null && caption.length() > 0) {
                    hasCaption = true;
                }
                if (songTitle != null && songTitle.length() > 0) {
                    hasSong = true;
                }
                boolean hasDesc = false;
                if (songDescription != null && songDescription.length() > 0) {
                    hasDesc = true;
                }
                // Brackets appear only when at least one detail is present. Each later detail gets
                // a ", " prefix only when something already precedes it inside the brackets.
                if (hasCaption || hasSong || hasDesc) {
                    currentTrack = currentTrack + " (";
                    if (hasCaption) {
                        currentTrack = currentTrack + caption;
                        if (hasSong) {
                            currentTrack = currentTrack + ", " + songTitle;
                        }
                        if (hasDesc) {
                            currentTrack = currentTrack + ", " + songDescription;
                        }
                    } else if (hasSong) {
                        currentTrack = currentTrack + songTitle;
                        if (hasDesc) {
                            currentTrack = currentTrack + ", " + songDescription;
                        }
                    } else if (hasDesc) {
                        currentTrack = currentTrack + songDescription;
                    }
                    currentTrack = currentTrack + ")";
                }
                // Streams also show their URI, separated by a space when text comes before it.
                if (track.isStream()) {
                    if (currentTrack.length() > 0) {
                        currentTrack = currentTrack + " ";
                    }

                    currentTrack = currentTrack + track.getUri();
                }
            }
        }
        return this.getString(R.string.listening_to, currentTrack);
    }

    /**
     * Asks SetRingtoneService to use a playlist item as ringtone (type 1), notification sound (2)
     * or alarm sound (4), and shows a specific toast for each failure instead. The work is only
     * started, not awaited: results arrive as broadcasts to the receiver registered in onStart.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        // External storage must be mounted. The toast names the sound type, so getRingtoneTypeName
        // must accept the type passed in.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                // An out-of-range index leaves track null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemIndex)) {
                    track = playlist.getItem(itemIndex);
                }
                if (track != null) {
                    if (track.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (this.isNotInCall() || ringtoneType != 1) {
                        // The item, the playlist folder and the type travel as extras; the service
                        // runs independently of this screen.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. The outcome comes back as
     * PLAYLIST_LOADED, which installs it, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     * The max age passes through unchanged: a day (86,400,000 ms) from onCreate and onRestart, or
     * 0 from onCreate while track info is being restored.
     */
    private void loadPlaylist(long optionalMaxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.action.LOAD", null, this, Audio41191_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41191_playlist.json");
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", optionalMaxAgeMillis);
        startService(intent);
    }

    /**
     * Attaches the playlist to the list, restores the saved scroll position and, when flagged, may
     * start playback.
     */
    private void updateListAdapter(ListView list) {
        if (list != null) {
            // The first call creates the adapter; later calls only swap the playlist into the
            // existing one.
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio41191));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Reads back what saveListPosition stored: the first visible row and its top offset in
            // pixels. For example, listIndex 12 with listTop -30 places row 12 with 30 px hidden
            // above the top. The defaults of 0 show the list from its start.
            SharedPreferences settings = this.getPreferences(0);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Runs at most once per setting of the flag, because the flag is cleared whether or
            // not playback starts.
            if (this.needsScrollRestore && playlist != null && this.audioService != null) {
                boolean samePlaylist = playlist.matches(this.audioService.getPlaylist());
                // Java precedence reads this as isStopped() || (isPaused() && !samePlaylist). So a
                // stopped service always auto-starts track 0, while a paused one does so only when
                // it holds a different playlist.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.needsScrollRestore = false;
            }
        }
    }

    /**
     * Only SHUFFLE shows the on icon; SEQUENTIAL and any other order show the off icon. A missing
     * indicator view is ignored.
     */
    private void updateShuffleIndicator(PlayOrder mode) {
        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Applies a play order to this screen's playlist and to the service's. It then updates the
     * icon, stores the choice under PLAYLIST_MODE where getShuffleMode reads it, and shows the
     * optional message.
     */
    private void setShuffleMode(PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(mode);
            // Turning shuffle on also reorders the list immediately.
            if (mode == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                // When the service holds this very object, it was already shuffled above, so it is
                // not shuffled a second time. A separate object, even a matching one, is shuffled
                // on its own.
                boolean reshuffle = true;
                if (playlist != null && svcPlaylist == playlist) {
                    reshuffle = false;
                }

                if (reshuffle) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences ui = this.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", 0);
        if (ui != null) {
            SharedPreferences.Editor editor = ui.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() updates the stored values before returning, so a following
                // getShuffleMode already sees the new order.
                editor.commit();
            }
        }

        // Menu callers pass null and get no toast; only taps on the indicator boxes pass a
        // message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Maps each repeat mode to its icon; any other mode falls back to the off icon.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * The service gets the mode directly, then this screen's playlist; both are updated even when
     * the service uses the same list. The choice is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);
        SharedPreferences ui = this.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", 0);
        if (ui != null) {
            SharedPreferences.Editor editor = ui.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Reuses one Toast, created lazily with empty text, so a new message replaces the one on
     * screen instead of queuing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause is shown only while the service is playing this screen's playlist; in every other case
     * play is shown, so exactly one of the two is visible. Both views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingPlaylistItem = isPlaying && this.isPlayingPlaylistItem();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylistItem) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylistItem) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A URI counts as cached when the cache service is bound and a file exists at the path the
     * service maps the URI to. A null or empty URI, or an unbound cache, gives false.
     */
    private boolean isCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts the service on one list position. The service receives this playlist and player type
     * 0 with auto-play off, then a play intent carrying the index. It is bound if no binding is in
     * place; otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int position) {
        if ((playlist != null)) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter, so the adapter must already be set. Nothing is
        // sent when that position has no item.
        AudioItem item = (AudioItem) this.getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(0);
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", position);
                this.startService(intent);
                // Dropping the cached title view makes the next updateSeekBar set the title from
                // the service's now-playing text.
                this.trackTitleView = null;
                if (!serviceBound) {
                    // Flagged before binding so onStart and onStop see a binding in progress.
                    bindRequested = true;
                    this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateSeekBar();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no bound service or no playlist passed in, nothing is handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The identity test is against this.playlist, while matches is checked against the
                // argument. Callers pass audio.playlist, so both refer to the same list. If the
                // service holds an unrelated playlist, the method returns here without handing the
                // new one over.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is used only if its item is the one actually
                    // playing. Otherwise the playing item is searched in the new list, first as
                    // the same object and then by URI. For example, if the service index is 3 but
                    // the playing item sits at 5 in the loaded list, 5 is selected. If neither
                    // search finds it, or nothing is playing, the index stays -1 and the new
                    // list's selection is left as is.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loadedPlaylist.indexOf(current);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // Copied so the new list reports the same playback state as the service.
                loadedPlaylist.setPlaybackState(audioService.getPlaybackState());
            }

            // This is also reached when the service had no playlist at all, in which case the
            // loaded one is installed directly.
            audioService.setPlaylist(loadedPlaylist);
            audioService.setPlayerType(0);
        }
    }

    /**
     * Caches the total-time label on first use; a missing view is skipped.
     */
    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Turns a sound type into its display name for toasts. Only 1, 2 and 4 are accepted; any other
     * value throws IllegalArgumentException, so callers must pass one of the three types
     * setAsRingtone uses.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 4:
                typeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Uses the same lazy lookup as setTotalTimeText. Unlike the title and seek bar, onStop does
     * not clear this cached view.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Stores the text in statusText before showing it, so the last title survives recreation and
     * can be compared with no_track by the service receiver. playTrack and onStop clear the cached
     * view to force a fresh lookup.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save the
     * result. A starting playlist with the stored play order and repeat mode is built first and
     * placed in the manager's static current-playlist slot, because the intent carries only
     * resource ids and the file name. The refresh spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio41191_PlaylistManager.class);
        Playlist playlist = (new PlaylistExpander(this)).setPath("Audio41191/playlist_351892_214224_41191").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        if (playlist != null) {
            Audio41191_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41191_track_files);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41191_track_titles);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41191_track_descriptions);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41191_track_types);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41191_playlist.json");
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            this.showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.updateListAdapter(this.getListView());
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when none was saved. RepeatMode.valueOf
     * throws on an unknown stored name rather than returning null, so the fallbacks below apply
     * only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode ret = null;
        SharedPreferences ui = this.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", 0);
        if (ui != null) {
            ret = RepeatMode.valueOf(ui.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (ret == null) {
            if (playlist != null) {
                ret = playlist.getRepeatMode();
            } else if (audioService != null) {
                ret = audioService.getRepeatMode();
            } else {
                ret = RepeatMode.OFF;
            }
        }

        return ret;
    }

    /**
     * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder ret = null;
        SharedPreferences ui = this.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", 0);
        if (ui != null) {
            ret = PlayOrder.valueOf(ui.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }

        if (ret == null) {
            if (playlist != null) {
                ret = playlist.getPlayOrder();
            } else if (audioService != null) {
                ret = audioService.getPlayOrder();
            } else {
                ret = PlayOrder.SEQUENTIAL;
            }
        }

        return ret;
    }

    /**
     * Stores the first visible row index and the pixel offset of its top for updateListAdapter,
     * plus the playlist's playback state name and current index. It runs on every onPause and
     * before a refresh, so the list reopens where it was.
     */
    private void saveListPosition() {
        int listIndex = this.getListView().getFirstVisiblePosition();
        View firstChild = this.getListView().getChildAt(0);
        int listTop = 0;
        // An empty list has no child, so the offset stays 0.
        if (firstChild != null) {
            listTop = firstChild.getTop();
        }

        SharedPreferences settings = this.getPreferences(0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compared with matches() rather than identity, so a separately loaded copy of the same
     * playlist still counts as this screen's.
     */
    final boolean isPlayingPlaylistItem() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Stops the blink and makes the label visible again. Nothing happens until the label view has
     * been looked up.
     */
    private void stopProgressBlink() {
        if (progressTicker != null && timeCurrentView != null) {
            progressTicker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when no TelephonyManager is available or it reports a phone type other than 0.
     * setAsRingtone and the context menu use it to allow the ringtone option.
     */
    private boolean isNotInCall() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Chooses the text to share, in this order. If the service has a prepared track, its
     * now-playing text is used (unless it is the no_track text), with a stream's URI appended.
     * Otherwise the playlist's current item is described by getNowPlayingText. If still empty, the
     * listening_to text is built around the screen title.
     */
    private Intent createShareIntent() {
        String listening = "";
        if (audioService != null && audioService.isPrepared()) {
            String name = audioService.getNowPlayingText();
            if (name != null && name.length() > 0 && !name.equals(this.getString(R.string.no_track))) {
                listening = this.getString(R.string.listening_to, name);
            }

            AudioItem streamInfo = audioService.getCurrentItem();
            if (streamInfo != null && streamInfo.isStream()) {
                if (listening.length() > 0) {
                    listening = listening + " ";
                }

                listening = listening + streamInfo.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listening = this.getNowPlayingText(playlist.getCurrentItem());
        }

        if (listening.length() == 0) {
            listening = this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", listening);
        return intent;
    }

    /**
     * If the menu is not built yet, the request is only remembered. onCreateOptionsMenu calls back
     * here once the refresh item exists, and that call clears the flag.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.refreshInProgress = false;
        } else {
            this.refreshInProgress = true;
        }
    }

    /**
     * Puts the bar back at the start and the elapsed time at 0:00 when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Removes the spinner and drops any pending request, so a later menu build does not show it
     * again.
     */
    final void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.refreshInProgress = false;
    }

    /**
     * Re-syncs the seek bar with the service. The bar is looked up on every call because onStop
     * clears the field. It is enabled only while the service plays this screen's playlist. For a
     * prepared track, the duration becomes the maximum and the position the progress, both shown
     * as time text, with 0:00 for a reported -1.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && this.isPlayingPlaylistItem()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is filled only when the cached view was dropped, as playTrack
                    // does.
                    if (trackTitleView == null) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }

                    totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        this.setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        this.setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // While playing, the update runnable is scheduled a second later to keep
                        // the bar moving.
                        seekBar.postDelayed(seekProgressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener41191(this));
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current playlist to the JSON file through the manager. The playlist goes through
     * the static slot before the intent is sent, because the intent names only the file.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.action.SAVE", null, this, Audio41191_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41191_playlist.json");
        Audio41191_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    private void startProgressBlink() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Redraws both indicators from the stored preferences, not from the playlist.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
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
     * Dispatches the control buttons and indicator boxes. Play hands this playlist to the service
     * and starts the playlist's current index, or 0 without a playlist; pause and stop only send
     * their actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(0);
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio41191");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, the service moves to the other track
                // itself. Otherwise only the local selection moves and the rows redraw, without
                // starting playback.
                if (this.isPlayingPlaylistItem()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylistItem()) {
                    this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any order other than SEQUENTIAL counts as on, so a tap then turns shuffle off.
                if (this.getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    this.setShuffleMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Handles context-menu picks. The item id carries the list position set in
     * onCreateContextMenu, and listOffset is added back to get the playlist index; the group id
     * selects the action. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean ret = true;
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            itemIndex += listOffset;
            AudioItem track;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 map to sound types 1, 2 and 4, each only when its switch is
                    // on.
                    if (ringtoneEnabled) {
                        this.setAsRingtone(itemIndex, 1);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        this.setAsRingtone(itemIndex, 2);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        this.setAsRingtone(itemIndex, 4);
                    }
                    break;
                case 4:
                    // Shares the chosen row's description rather than what is playing, using the
                    // title fallback if the text comes back empty.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemIndex);
                            if (shareItem != null) {
                                String listening = this.getNowPlayingText(shareItem);
                                if (listening.length() == 0) {
                                    listening = this.getString(R.string.listening_to, ActionBarHelper.getTitle(this, themeId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", listening);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                // Marks the item and opens the progress dialog; onPrepareDialog(3) then starts the
                // fetch.
                case 6:
                    if (playlist != null) {
                        track = playlist.getItem(itemIndex);
                        if (track != null) {
                            track.getType().isLiveStream();
                            this.pendingInfoItem = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a downloadable item that is not a live stream and plays it. This goes
                // directly through the bound cache service, or by starting AudioCacheService with
                // FROM_URI and AUTOPLAY true when it is not bound.
                case 11:
                    if (playlist != null) {
                        track = playlist.getItem(itemIndex);
                        if (track != null && track.isDownloadable() && !track.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUri(), false, true);
                            } else {
                                intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            Analytics.trackEvent("Audio", "Play", "Audio41191");
                        }
                    }
                    break;
                // Same as group 11, but the item is not played once downloaded.
                case 12:
                    if (playlist != null) {
                        track = playlist.getItem(itemIndex);
                        if (track != null && track.isDownloadable() && !track.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.getUri(), false, false);
                            } else {
                                intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", track.getUri());
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the pick does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        track = playlist.getItem(itemIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                    this.playTrack(itemIndex);
                    Analytics.trackEvent("Audio", "Play", "Audio41191");
                    break;
                case 15:
                    this.playTrack(itemIndex);
                    Analytics.trackEvent("Audio", "Play", "Audio41191");
                    break;
                // Pause here, and stop in group 17, act only when the row is the current track of
                // the playlist the service is playing. Auto-play is switched off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(itemIndex);
                        if (isCurrentTrack) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(itemIndex);
                        if (isCurrentTrack) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    break;
                // Restarts the row's progress. For the current track, the service is also sought
                // back to 0. For other rows only the cached progress is reset, which needs the
                // cache service. Rows redraw only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean clearedSomething = false;
                        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = samePlaylist && playlist.isCurrentIndex(itemIndex);
                        if (isCurrentTrack) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }

                            clearedSomething = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            clearedSomething = true;
                        }

                        if (clearedSomething) {
                            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Removes the cached file, either through the bound service or with a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        track = playlist.getItem(itemIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(track.getUri());
                            } else {
                                intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", track.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    ret = super.onContextItemSelected(item);
            }
        } else {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    /**
     * Sets up views and listeners and restores track-info and refresh state from the bundle. It
     * then obtains a playlist: directly from resources when it is not expandable, or through the
     * playlist manager when it is, unless the manager is already loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        // The controls come from a stub. Because NO_ID is set, the inflated view keeps its own id,
        // and the buttons below are found by their layout ids.
        ViewStub simpleStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (simpleStub != null) {
            simpleStub.setLayoutResource(R.layout.music_controls);
            simpleStub.setInflatedId(View.NO_ID);
            View layoutView = simpleStub.inflate();
            if (layoutView == null) {
                simpleStub.setVisibility(View.GONE);
            } else {
                TextView title = (TextView) layoutView.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        title.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                        // keep the layout's text color
                    }
                }
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        View view = this.findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = this.findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        Analytics.init(this);
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeIndex(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(actionBar, false, tracker.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView list = this.getListView();
        this.registerForContextMenu(list);
        this.backgroundImageView = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImageView != null) {
            ImageLoader.load(this.backgroundImageView, this.getResources(), R.drawable.audio41191_background_image);
        }

        boolean trackInfoActive;
        // A pending fetch or an open dialog both count as track info being active, which changes
        // the load age below.
        if (savedInstanceState != null) {
            // Keys match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoActive = pendingInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            // The three refresh flags come back too, so a spinner requested before recreation
            // reappears once the menu exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        this.needsScrollRestore = false;
        if (!Audio41191_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41191_track_types, R.array.Audio41191_track_files);
            if (playlistExpandable) {
                this.refreshEnabled = true;
                // Normally a day, 24 x 60 x 60 x 1000 = 86,400,000 ms; 0 while track info is being
                // restored.
                long maxAge = (!showingTrackInfo && !trackInfoActive) ? 24L * 60L * 60L * 1000L : 0L;
                this.loadPlaylist(maxAge);
            } else {
                // Not expandable: the playlist is built in place from the four resource arrays
                // with the stored modes and shown at once.
                playlist = (new PlaylistExpander(this)).setPath("Audio41191/playlist_351892_214224_41191").setResources(this, R.array.Audio41191_track_files, R.array.Audio41191_track_titles, R.array.Audio41191_track_descriptions, R.array.Audio41191_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.updateListAdapter(list);
            }
        } else {
            // The manager is already loading, so no new request is sent and the result arrives
            // through the receiver registered in onStart. A fresh activity re-derives the flags,
            // while a recreated one keeps those from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio41191_track_types, R.array.Audio41191_track_files);
                refreshEnabled = playlistExpandable;
            }

            // An expansion already underway still needs its spinner shown.
            if (Audio41191_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Offers per-row actions for a valid playlist index. Item ids carry the adapter position
     * without listOffset, which onContextItemSelected adds back. Track info is offered only when
     * the row has an item, and the ringtone entry also needs isNotInCall.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && this.isNotInCall()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds dialogs by id: 0 the about dialog, 2 the track-info view, 3 an indeterminate progress
     * dialog. Managed dialogs are created once and refilled in onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;
        switch (id) {
            case 0:
                ret = AboutDialogs.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                ret = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(17039370, new OkClickListener(this)).setOnCancelListener(new CancelClickListener(this)).create();
                break;
            case 3:
                ProgressDialog d = new ProgressDialog(this);
                ret = d;
                d.setMessage(this.getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new ProgressCancelListener(this));
                break;
            default:
                ret = super.onCreateDialog(id);
        }

        return ret;
    }

    /**
     * Builds the options menu. The share provider gets an intent built now, so it reflects the
     * state at menu creation. The refresh item is kept only when refreshEnabled, and a spinner
     * requested earlier is shown once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider sp = (ShareActionProvider) shareItem.getActionProvider();
                sp.setShareHistoryFileName("share_history.xml");
                Intent intent = this.createShareIntent();
                sp.setShareIntent(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.addMenuItems(inflater, menu);
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                this.showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track-info fetch and drops the references to the service and to the
     * background image and its drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        AudioService svc = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
        if (backgroundImageView != null) {
            backgroundImageView.setImageDrawable(null);
            backgroundImageView.setBackgroundDrawable(null);
            backgroundImageView = null;
        }
    }

    /**
     * Tapping a row plays it; a negative playlist position is skipped.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int trackPosition = position + listOffset;
        if (trackPosition >= 0) {
            this.playTrack(trackPosition);
            Analytics.trackEvent("Audio", "Play", "Audio41191");
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Menu actions set ret when handled; anything else falls through to ActionBarHelper and then
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                ret = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list reopens at the same
                // row.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio41191");
                Analytics.logEvent("Audio", "Refresh", null);
                ret = true;
                break;
            case R.id.share:
                this.startActivity(this.createShareIntent());
                ret = true;
                break;
            // Shuffle picks change the mode without a toast but leave ret false, so
            // ActionBarHelper and the superclass also see them.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            // Repeat picks count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:

                if (playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.goto_current_track:

                if (playlist != null) {
                    AudioService svc = audioService;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
        }

        return ret || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        this.saveListPosition();
        retainingInstance = false;
    }

    /**
     * Called each time a managed dialog is shown. For id 2 it fills the track-info fields, for 3
     * it starts the fetch for pendingInfoItem, and for 0 it refreshes the about dialog's notice.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled until info has arrived and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textPart = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textPart != null) {
                    // An empty title shows track_has_no_title. The four optional fields below
                    // instead hide their heading, divider and text together when empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textPart.setText(trackInfoTitle);
                    } else {
                        textPart.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textPart = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textPart != null) {
                        textPart.setText(trackInfoArtist);
                        textPart.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textPart != null) {
                        textPart.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textPart = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textPart != null) {
                        textPart.setText(trackInfoAlbum);
                        textPart.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textPart != null) {
                        textPart.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textPart = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textPart != null) {
                        textPart.setText(trackInfoYear);
                        textPart.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textPart != null) {
                        textPart.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textPart = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textPart != null) {
                        textPart.setText(trackInfoShoutcast);
                        textPart.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textPart != null) {
                        textPart.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textPart = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textPart != null) {
                        textPart.setText(trackInfoDescription);
                        textPart.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog's layout pass,
                        // when the description has its height.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollRunnable41191(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textPart != null) {
                        textPart.setVisibility(View.GONE);
                    }
                }

            }
        } else {
            if (id == 3) {
                if (pendingInfoItem != null) {
                    AudioItem item = pendingInfoItem;

                    // The fetch task depends on the item: live streams, packaged assets and other
                    // URIs each have their own task. Each task reports to a callback holding this
                    // activity and the item.
                    if (item.getType().isLiveStream()) {
                        pendingInfoItem = item;
                        AltTrackInfoCallback callback = new AltTrackInfoCallback(this, item);
                        trackInfoTask = new TrackInfoFetchTask(callback);
                        trackInfoTask.execute(new String[]{item.getUri()});
                    } else {
                        pendingInfoItem = item;

                        TrackInfoCallback41191 callback = new TrackInfoCallback41191(this, item);
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);

                            try {
                                String fileName = item.getUri();
                                // Assets inside a playlist folder are opened as folder/uri; for
                                // example, folder music and uri track1.mp3 open music/track1.mp3.
                                String filePath = (playlist != null) ? playlist.getFolder() : null;
                                if (filePath != null && !"".equals(filePath)) {
                                    fileName = filePath + "/" + fileName;
                                }

                                ((AssetInfoTask) trackInfoTask).execute(new AssetFileDescriptor[]{this.getAssets().openFd(fileName)});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // the error is reported through a posted runnable.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ErrorPostRunnable(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new ItemTrackInfoTask(callback);
                            trackInfoTask.execute(new String[]{item.getUri()});
                        }
                    }
                } else {
                    // With no item to fetch, the problem is reported through the handler and
                    // logged.
                    if (handler != null) {
                        handler.post(new NullItemRunnable(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            } else {
                if (id == 0) {
                    AboutDialogs.refreshAnalyticsNotice(dialog);
                }
            }
        }

    }

    /** Track info: forgets the finished or cancelled fetch. */
    static void access$4400(Audio41191 audio) {
        audio.trackInfoTask = null;
    }

    /** Track info: new fields are shown from the top of the dialog. */
    static void access$4800(Audio41191 audio) {
        audio.scrollY = 0;
    }

    /** Track info: the fetched item is no longer pending. */
    static void access$5100(Audio41191 audio) {
        audio.pendingInfoItem = null;
    }

    /** The progress and seek helpers set the elapsed-time label through this. */
    static void access$5600(Audio41191 audio, String time) {
        audio.setCurrentTimeText(time);
    }

    /** The cache sync task asks whether the file for a key is present in the cache. */
    static boolean access$3300(Audio41191 audio, String key) {
        return audio.isCached(key);
    }

    /**
     * Returns defaultEnabled, which is true and not reassigned in this class.
     */
    static boolean access$3900() {
        return defaultEnabled;
    }

    /** The screen never asks the service to start a track on its own (playTrack passes false too). */
    static boolean access$4600() {
        return false;
    }

    /** The service was found paused on binding: the paused look. */
    static void access$6400(Audio41191 audio) {
        audio.updatePlayPauseButtons(false);
        audio.startProgressBlink();
    }

    /** Replays the one-shot list sync deferred until the service was bound. */
    static void access$7200(Audio41191 audio) {
        audio.updateListAdapter(audio.getListView());
    }

    /** Redraws the rows after the deferred sync. */
    static void access$7300(Audio41191 audio) {
        BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Last step of every binding: the mode indicators, and the rows' cache states. */
    static void access$6700(Audio41191 audio) {
        audio.updateModeIndicators();
        audio.syncCacheStates();
    }

    /** The cache service went away: its states are no longer shown. */
    static void access$7400(Audio41191 audio) {
        audio.audioCacheService = null;
        access$7300(audio);
    }

    /** Brings the rows' cache states in line with playback, once both services are bound. */
    private void syncCacheStates() {
        if (serviceBound && playlistLoaded) {
            // Any earlier run is cancelled so only the newest task updates the rows.
            if (backgroundTask != null) {
                backgroundTask.cancel(true);
            }
            backgroundTask = new CacheSyncTask41191();
            backgroundTask.audio = this;
            // The adapter receives the cache service before the task starts.
            if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(audioCacheService);
            backgroundTask.execute();
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                PlayOrder mode = this.getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (mode != PlayOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                com.actionbarsherlock.view.MenuItem modeItem = modeMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }

                com.actionbarsherlock.view.MenuItem modeItem = modeMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning from a stop with an expandable playlist: an EXPANDED status triggers another
     * expansion, and a SAVED one a reload with a one-day (86,400,000 ms) max age. Other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio41191_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long conserveBandwidthMillis = 24L * 60L * 60L * 1000L;
                this.loadPlaylist(conserveBandwidthMillis);
            }
        }

    }

    /**
     * Only the list state is taken here; the rest of the bundle was already read in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * The saved list state is applied once the activity resumes and then dropped, so later resumes
     * keep the user's own scroll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            this.getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The description scroll offset is recorded only
     * while the track-info dialog shows and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the cache service on every start, and the player only when no binding is in place or
     * pending. It then registers the three receivers and syncs the seek bar; onStop reverses the
     * bindings and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(this.getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getPlayerType(this);
        this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and player type 0.
            Intent nextIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null, this, AudioService.class);
            nextIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
            this.bindService(nextIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // nulls the field, so the next start registers it again.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar in line at once; without a service it stays disabled.
        this.updateSeekBar();
        Analytics.activityStart(this, "Audio");
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels cache syncing,
     * unbinds both services and unregisters the receivers. The cached title and seek bar views are
     * dropped so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio41191_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbinds even if the connection never reported, because the bind request itself must be
        // undone.
        if (serviceBound || bindRequested) {
            this.unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // The cache binding is made on every onStart, so it is undone unconditionally.
        this.unbindService(cacheConnection);
        // Cache-state syncing now waits for the next load.
        playlistLoaded = false;

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        this.hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.activityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svc = audioService;
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Audio41191 audio;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache service broadcasts need no handling on this screen.
        }
    }

    /**
     * Mirrors the player service's broadcasts in the controls, but only while the service plays
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        final Audio41191 audio;

        public AudioServiceReceiver(Audio41191 audio) {
            this.audio = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (audio.isPlayingPlaylistItem()) {
                if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                    String stringState = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
                    intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or names no PlaybackState.
                    PlaybackState state = PlaybackState.valueOf(stringState);
                    switch (state) {
                        case Stopped: {
                            audio.resetSeekBar();
                            audio.updatePlayPauseButtons(false);
                            audio.stopProgressBlink();
                            // Stopping blanks the title unless it already shows the no_track text.
                            if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
                                audio.setTrackTitle("");
                            }
                        }
                            break;
                        case Playing: {
                            audio.updateSeekBar();
                            audio.updatePlayPauseButtons(true);
                            audio.stopProgressBlink();
                        }
                            break;
                        // Paused keeps the play button visible and starts the blinking time label.
                        case Paused: {
                            audio.updatePlayPauseButtons(false);
                            audio.startProgressBlink();
                        }
                            break;
                        // Preparing already shows pause and resets the bar and the time to the
                        // start.
                        case Preparing: {
                            if (audio.audioService != null) {
                                audio.setTrackTitle(audio.audioService.getNowPlayingText());
                            }
                            audio.updatePlayPauseButtons(true);
                            audio.stopProgressBlink();
                            if (audio.seekBar != null) {
                                audio.seekBar.setProgress(0);
                            }
                            audio.setCurrentTimeText("0:00");
                            break;
                        }
                    }

                    // Every state change redraws the rows and resyncs the cache states.
                    BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    audio.syncCacheStates();
                } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                    if (audio.seekBar != null) {
                        int position = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                        audio.seekBar.setProgress(position);
                        audio.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty one is blanked when the service
                    // has stopped, matching the Stopped handling above, unless the title currently
                    // shows no_track.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audio.audioService != null) {
                            PlaybackState state = audio.audioService.getPlaybackState();
                            if (state == PlaybackState.Stopped && audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    } else {
                        nowPlayingText = audio.getString(R.string.no_track);
                    }

                    audio.setTrackTitle(nowPlayingText);
                } else if (!"com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action) && "com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        audio.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Installs playlists produced by the playlist manager and keeps the service and controls in
     * line with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        final Audio41191 audio;

        public PlaylistManagerReceiver(Audio41191 audio) {
            this.audio = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            String action = intent.getAction();
            if ("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as following this
                // screen when it has no playlist or one matching the current list.
                boolean isCurrentPlaylist = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().matches(audio.playlist));
                // The stored modes take precedence over those in the loaded file.
                RepeatMode repeatMode = audio.getRepeatMode();
                PlayOrder shuffleMode = audio.getShuffleMode();
                Playlist playlist = Audio41191_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    audio.playlist = playlist;
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlayOrder(shuffleMode);
                    audio.syncServicePlaylist(audio.playlist);

                    audio.updateListAdapter(audio.getListView());
                    audio.updateModeIndicators();
                    // The loaded playlist is written back at once.
                    audio.savePlaylist();
                    if (isCurrentPlaylist) {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.setPlayerType(0);
                    }

                    audio.updateSeekBar();
                    // A paused service restarts the blinking time label.
                    if (audio.audioService != null && audio.isPlayingPlaylistItem() && audio.audioService.getPlaybackState() == PlaybackState.Paused) {
                        audio.startProgressBlink();
                    }
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is built by expansion instead.
                audio.expandPlaylist();
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bind = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().matches(audio.playlist));
                RepeatMode repeatMode = audio.getRepeatMode();
                PlayOrder shuffleMode = audio.getShuffleMode();
                Playlist playlist = Audio41191_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    audio.playlist = playlist;
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlayOrder(shuffleMode);
                    audio.syncServicePlaylist(audio.playlist);

                    audio.updateListAdapter(audio.getListView());
                    audio.updateModeIndicators();
                    if (bind) {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.setPlayerType(0);
                    }
                }

                // The spinner stops even when no playlist came back.
                audio.hideRefreshProgress();
            } else if (!"com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dalvitix.dev21.urhoboaudiobible.Audio41191.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            audio.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio41191 audio;

        public SetRingtoneReceiver(Audio41191 audio) {
            this.audio = audio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
