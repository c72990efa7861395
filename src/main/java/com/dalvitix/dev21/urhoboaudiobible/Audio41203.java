/*
 * Drives one audio playlist screen: a list of tracks, play, pause, previous and next controls, a
 * seek bar with elapsed and total time, shuffle and repeat indicators, and context menus for
 * ringtones, sharing, downloads and track info. onStart binds the audio and cache services and
 * registers three broadcast receivers, and onStop releases them all, so the fields holding
 * services and views are dependable only in between. The playlist is either built directly from
 * resource arrays or, when expandable, requested from a playlist manager service whose broadcasts
 * PlaylistManagerReceiver applies. Shuffle and repeat choices live in shared preferences and are
 * reapplied whenever a playlist is installed.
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

public class Audio41203 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Shared by every instance; onCreate asks it whether the action bar's home button navigates
     * up.
     */
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();

    private CacheRefreshTask203 loadTask;

    /**
     * -1 until onCreate stores the default display's rotation constant.
     */
    private int rotation = -1;

    // set while the instance is being retained across a configuration change
    private boolean retainingInstance = false;

    /**
     * List scroll state: taken in onSaveInstanceState, read back in onRestoreInstanceState, then
     * applied to the list and cleared in onResume.
     */
    private Parcelable listState;

    /**
     * Refresh action item, present only when needRefreshAction held at menu creation;
     * showRefreshProgress puts a spinner in it, and while it is null the request waits in
     * startProgressWhenReady for onCreateOptionsMenu to replay it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and carried
     * across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; together with a pending trackInfoItem it makes
     * onCreate load the playlist with a maximum age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    int theme = -1;
    /**
     * Overwritten in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Added to a list row position to get a playlist index in onListItemClick, onCreateContextMenu
     * and onContextItemSelected; with offset 0, row 3 is track 3.
     */
    private int listOffset;

    /**
     * The screen's playlist, null until built in onCreate or installed by PlaylistManagerReceiver;
     * matches against the service's playlist decides whether playback belongs to this screen.
     */
    Playlist playlist;

    /**
     * onStart binds the audio service only when both flags are false, playTrack binds when
     * serviceBound is false, and onStop unbinds and clears both when either is set.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context menu entries, checked both when the menu is built and when an entry is
     * chosen; as initialised, only sharing is on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Whether the resource arrays describe a playlist that the manager service must expand; it
     * decides between loading and building in onCreate and enables saving in onStop and reloading
     * in onRestart.
     */
    private boolean playlistExpandable;

    boolean playlistLoaded = false;
    /**
     * One-shot request read and cleared by updateListAdapter; onCreate starts it at false.
     */
    boolean needsPlaylistSync;
    android.os.AsyncTask<?,?,?> playlistTask;

    /**
     * Posts the track info error and toast runnables from onPrepareDialog.
     */
    private final Handler handler = new Handler();

    // listen for changes in the audio service
    private Audio41203$AudioServiceReceiver audioServiceReceiver;

    private Audio41203$SetRingtoneReceiver ringtoneReceiver;

    private Audio41203$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; the receivers compare
     * it with the no_track string, and it is saved across recreation.
     */
    String statusText;

    // progress bar that represents the current playback position
    SeekBar seekBar;

    // background image
    private ImageView backgroundImage;

    /**
     * onPlaybackServiceBound syncs the rows only while this is set; onStop clears it.
     */
    boolean bindRequested;

    // connection to audio service
    private ServiceConnection playerConnection = new PlaybackServiceConnection203(this);
    /**
     * Null until the audio service connection supplies it, and cleared again in onDestroy.
     */
    AudioService audioService;

    // connection to cache service
    private ServiceConnection cacheConnection = new CacheServiceConnection203(this);
    /**
     * When null, downloads and deletions are sent to AudioCacheService as intents instead of
     * direct calls, and isCached reports false.
     */
    AudioCacheService audioCacheService;

    /**
     * Track info fields shown by onPrepareDialog for dialog 2, where a null or empty value hides
     * that row; all are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the context menu before dialog 3 and saved so a
     * recreated screen knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * Running fetch, cancelled in onDestroy and cleared through resetTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reset to 0 by
     * updateTrackInfoFields.
     */
    int trackInfoScrollY;

    private static boolean enabled = true;

    TextView timeCurrentView;

    private TextView timeTotalView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    // blinks the elapsed time while playback is paused
    ProgressHelper progressHelper = new ProgressHelper(new BlinkRunnable203(this));
    /**
     * Posted on the seek bar 1000 ms ahead by updateSeekBar while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdater203(this);

    /**
     * Builds the listening_to text for one item. A titled item gets its non-empty artist, album
     * and year in brackets, comma-separated; a stream also gets a space and its URI. For example
     * title T, artist A, no album and year Y give T (A, Y). An untitled item falls back to its URI
     * alone, and a null item to an empty string, which is still wrapped by listening_to.
     */
    private String describeItem(AudioItem item) {
        String description;
        if (item != null) {
            description = item.getTitle();
            if (description != null && description.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isStream()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    description = item.getUri();
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for the ringtone type a cellular phone; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and its result
     * broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        // ringtoneTypeName throws for anything other than alarm, notification or
                        // ringtone, so type must be one of those three even on the error paths.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        setRingtone.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, with a maximum age in milliseconds;
     * onCreate passes 86400000 (24 hours) or 0, and onRestart passes 86400000. The filename is the
     * same one expandPlaylist and savePlaylist use, so all three work on one file.
     */
    private void loadPlaylist(long age) {
        Intent loadPlaylist = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.action.LOAD", null, this, Audio41203_PlaylistManager.class);
        loadPlaylist.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41203_playlist.json");
        loadPlaylist.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadPlaylist);
    }

    /**
     * Installs the playlist in the list: the first call creates the PlaylistAdapter, later calls
     * swap the playlist into it. It then restores the scroll position savePosition stored in the
     * activity's preferences, row 0 at offset 0 when none was saved. A null listView does nothing.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio41203));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int pos = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(pos, top);
            }
            // Runs once per request. If the service is stopped, or is paused on a playlist that is
            // not ours, playback restarts at row 0 of our list.
            if (needsPlaylistSync && playlist != null && audioService != null) {
                boolean serviceExpanded = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceExpanded)) {
                    playTrack(0);
                }
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Any order other than SHUFFLE shows the off icon; nothing happens when the indicator is not
     * in the layout.
     */
    void updateShuffleIndicator(PlayOrder order) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies a play order to the screen's playlist and to the service's, shuffling on SHUFFLE,
     * then updates the indicator, stores the order's name under PLAYLIST_MODE for getPlaylistMode,
     * and shows the message unless it is null or empty.
     */
    private void setPlaylistMode(PlayOrder order, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                boolean shouldShuffle;
                if (playlist != null) {
                    // Our playlist has already been shuffled above, so the service's playlist is
                    // only shuffled when it is not our playlist object.
                    shouldShuffle = audioServicePlaylist != playlist;
                } else {
                    shouldShuffle = true;
                }
                if (shouldShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);

        // persist the chosen mode
        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unknown modes fall back to the repeat-off icon; a missing indicator is skipped.
     */
    void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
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
     * Unlike setPlaylistMode, the mode is given to the service itself rather than to the service's
     * playlist, then to the screen's playlist; it is stored under REPEAT_MODE, which getRepeatMode
     * reads back.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);

        // persist the chosen mode
        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One Toast is created on first use and reused, so each call changes its text and shows it
     * again; null or empty messages show nothing.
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
     * When both buttons exist, exactly one is visible: pause when the caller reports playing and
     * the service is on this screen's playlist, play otherwise. Buttons are looked up lazily
     * because the controls come from an inflated stub.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlaybackActive()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // true when the item behind this URI has already been downloaded to the cache
    boolean isCached(String uri) {
        // True only when the cache service is bound and the file it maps this URI to exists; a
        // null or empty URI is never cached.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Starts the given playlist index: marks it current, hands the playlist to the service with
     * autoplay off, and sends the service's play action with TRACK_INDEX. The adapter must already
     * be installed, since the item is looked up through it; a null item or missing service stops
     * after moving the current index. When not bound yet, the same intent is used to bind;
     * otherwise the seek bar is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioItem item = (AudioItem) getListAdapter().getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(0);
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // hands a newly loaded playlist to the audio service, carrying over its current track and state
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, the new one is handed over as is.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The service holds some other object, which is only replaced if it matches the
                // new playlist. Its current index is kept if it still points at the service's
                // current item; otherwise that item is searched in the new playlist, first as an
                // object, then by URI, so an item at index 2 of the new list gives 2.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1, from no current item or no match, leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist carries over the service's playback state, also when the
                // service was holding the screen's own playlist.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(0);
        }
    }

    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives for
     * onSaveInstanceState and the receivers' comparisons; the view is looked up again after
     * playTrack or onStop cleared it.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a rebuild of the playlist by the manager service. A playlist built with the shared
     * path, the stored modes and this class as owner, but no resources, becomes the manager's
     * current playlist, and the EXPAND intent names the arrays for files, titles, descriptions and
     * track types, the JSON filename and save-after-expanding. The refresh spinner runs until
     * PlaylistManagerReceiver gets EXPANDED or ERROR_EXPANDING. If no playlist can be built, a
     * toast shows and the list is refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        Intent expand = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41203_PlaylistManager.class);
        Playlist expandingPlaylist = new PlaylistExpander(this)
                .setPath("Audio41203/playlist_351892_214224_41203")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        if (expandingPlaylist != null) {
            Audio41203_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
            expand.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41203_track_files);
            expand.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41203_track_titles);
            expand.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41203_track_descriptions);
            expand.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41203_track_types);
            expand.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41203_playlist.json");
            expand.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expand);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF when nothing is stored. Enum.valueOf never
     * returns null, so the playlist, service and OFF fallbacks are reached only when
     * getSharedPreferences returns null; a stored name matching no constant throws.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (preferences != null) repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    final PlayOrder getPlaylistMode() {
        PlayOrder playOrder = null;
        SharedPreferences preferences = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", MODE_PRIVATE);
        if (preferences != null) playOrder = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Records the first visible row and its top edge in the activity's preferences for
     * updateListAdapter to restore; a list with row 12 scrolled 30 px past the top stores
     * listIndex 12 and listTop -30. With a playlist, its playback state name and current index are
     * stored too.
     */
    private void savePosition() {
        int pos = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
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
     * The test for whether the service's playback belongs to this screen: both exist and the
     * screen's playlist matches the service's. The receivers, the seek bar, the play/pause buttons
     * and prev/next all depend on it.
     */
    final boolean isPlaybackActive() {
        return (audioService != null && playlist != null) &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A device whose telephony manager reports PHONE_TYPE_NONE has no cellular phone; if the
     * manager is unavailable the device is assumed to have one.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasCellular;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasCellular = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasCellular = true;
        }
        return hasCellular;
    }

    /**
     * Builds a plain-text ACTION_SEND intent. With a prepared service the text is listening_to
     * with the now-playing text, unless that is empty or the no_track placeholder, plus a stream's
     * URI; otherwise the playlist's current item goes through describeItem. If the text is still
     * empty, listening_to is filled with the action bar title.
     */
    private Intent createShareIntent() {
        String title = "";
        if (audioService != null && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                title = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isStream()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            title = describeItem(playlist.getCurrentItem());
        }
        String message;
        if (title.length() == 0) {
            message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, theme));
        } else {
            message = title;
        }
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, message);
        return share;
    }

    /**
     * Puts the indeterminate spinner in the refresh item, or, before the menu exists, sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a pending request, so a spinner asked for before the menu existed is not shown
     * later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar and time labels in line with the service. The bar is looked up on each
     * call, since onStop clears it. While the service plays this screen's playlist the bar is
     * enabled and, once prepared, its max is the duration and its progress the position, with -1
     * shown as 0:00; the one-second updater is scheduled only while playing. Otherwise the bar is
     * disabled.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refilled from the service only when the view reference was
                    // cleared or never looked up.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener203(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager takes the playlist from its static current slot, so that slot is set before the
     * SAVE intent is started.
     */
    final void savePlaylist() {
        Intent save = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.action.SAVE", null, this, Audio41203_PlaylistManager.class);
        save.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41203_playlist.json");
        Audio41203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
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
     * Handles the control bar. Play hands the playlist to the service and plays its current index,
     * 0 without a playlist; pause and stop go straight to the service and need it bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(0);
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    play.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", trackIndex);
                    play.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                    startService(play);
                    Analytics.trackEvent("Audio", "Play", "Audio41203");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only while it is playing this playlist;
                // otherwise they only move the screen's own current index and redraw the rows,
                // starting nothing.
                if (isPlaybackActive()) {
                    Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored order, not on
                // the playlist's.
                PlayOrder order = getPlaylistMode();
                if (order == PlayOrder.SEQUENTIAL) {
                    setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the list row, as added by onCreateContextMenu, and listOffset turns it
     * into a playlist index; the group id picks the action. An id of -1 or an unknown group goes
     * to the superclass, and each known group returns true.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int id, position;
        boolean handled = false;
        id = item.getItemId();
        if (id != -1) {
            position = id + listOffset;
            switch (item.getGroupId()) {
                case 1: // set as ringtone
                    if (ringtoneMenuEnabled) setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // set as notification sound
                    if (notificationMenuEnabled)
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // set as alarm sound
                    if (alarmMenuEnabled) setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                // Sends describeItem's text for this row as plain text; a missing playlist or item
                // shows an error toast instead.
                case 4: { // share
                    if (shareMenuEnabled) {
                        AudioItem audioItem = null;
                        Intent share = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String title = describeItem(audioItem);
                                String message;
                                if (title.length() == 0) {
                                    message = getString(R.string.listening_to, ActionBarHelper.getTitle(this, theme));
                                } else {
                                    message = title;
                                }
                                share = new Intent(android.content.Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The fetch itself starts in onPrepareDialog for dialog 3, which reads
                            // trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: { // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams are downloaded; with
                        // the cache service bound it is called directly, otherwise a DOWNLOAD
                        // intent with the URI and AUTOPLAY true is sent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent download = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", audioItem.getUri());
                                download.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio41203");
                        }
                    }
                    break;
                }
                case 12: { // download without playing
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Same as the case above, but the intent carries AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent download = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", audioItem.getUri());
                                download.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                }
                case 13: { // cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                case 14: // play
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio41203");
                    break;
                // Plays the row exactly as case 14 does.
                case 15: { // play while downloading
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio41203");
                    break;
                }
                case 16: // pause
                    if (audioService != null && playlist != null) {
                        // Acts only when the service is playing our playlist and the row is
                        // its current track.
                        boolean isSameTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isSameTrack) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        // Same checks as pause; only the service's stop action differs.
                        boolean isSameTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isSameTrack) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            Intent pause = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                case 18: { // start over
                    if (audioService != null && playlist != null) {
                        // For the track the service is on, playback seeks to 0 and the cache's
                        // saved progress for the URI is reset; for any other row only the cache
                        // progress is reset, which needs the cache service. The rows redraw
                        // whenever a progress was reset.
                        boolean isSameTrack = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        boolean setPlaylistProgress = false;
                        if (isSameTrack) {
                            audioService.setPlayerType(0);
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            setPlaylistProgress = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            setPlaylistProgress = true;
                        }
                        if (setPlaylistProgress) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletion is a direct call when the cache service is bound, otherwise
                            // a DELETE intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent delete = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", audioItem.getUri());
                                startService(delete);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen: inflates the music controls, wires the buttons and indicators, applies
     * the theme and registers the list for context menus. It then restores saved fields and gets a
     * playlist: with the manager idle, an expandable playlist is loaded through it and a fixed one
     * is built from the resource arrays and shown at once; with the manager busy nothing new
     * starts and only an expansion shows the spinner. Volume keys are tied to the music stream.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            musicControlsStub.setInflatedId(-1);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView) musicControls.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // An unparseable colour leaves the title at its default colour.
                        int color = ColorParser.parse("#bebebe");
                        titleView.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                        // color was not recognized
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        View indicatorBox = findViewById(R.id.indicator_shuffle_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }
        indicatorBox = findViewById(R.id.indicator_repeat_box);
        if (indicatorBox != null) {
            indicatorBox.setOnClickListener(this);
        }

        Analytics.init(this);
        if (theme == -1) theme = ActionBarHelper.getThemeIndex(this);
        // Theme is resolved once, only while it is still -1.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean useLogo = false;
            boolean useUpNavigation = homeUpChecker.shouldUseHomeAsUp(this, "list");
            ActionBarHelper.setup(actionBar, useLogo, useUpNavigation);
            ActionBarHelper.applyTheme(this, actionBar, theme);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio41203_background_image);
        }

        boolean updatePlaylist;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A track info dialog that was showing, or a fetch that was pending, sets
            // updatePlaylist, which drops the maximum age to 0 below.
            updatePlaylist = showingTrackInfo;
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) updatePlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            updatePlaylist = false;
        }

        needsPlaylistSync = false;
        // A load or expansion already under way is not started again.
        if (!Audio41203_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41203_track_types,
                    R.array.Audio41203_track_files);
            boolean maxAge = false;
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info showing or pending, the age is 86400000 ms (24 hours);
                // otherwise 0.
                maxAge = !showingTrackInfo && !updatePlaylist;
                loadPlaylist((maxAge) ? 86400000L : 0L);
            } else {
                // A fixed playlist is built straight from the four resource arrays with the stored
                // modes and shown without the manager.
                this.playlist = new PlaylistExpander(this)
                        .setPath("Audio41203/playlist_351892_214224_41203")
                        .setResources(this, R.array.Audio41203_track_files, R.array.Audio41203_track_titles, R.array.Audio41203_track_descriptions, R.array.Audio41203_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updateListAdapter(listView);
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41203_track_types,
                        R.array.Audio41203_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio41203_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Builds a row's menu: the track title as header, or a generic header when the item is null,
     * then a track info entry and the enabled ringtone, notification, alarm and share entries.
     * Entries use the raw row as item id, and onContextItemSelected adds listOffset again. Rows
     * beyond the playlist get no entries; the ringtone entry also needs a cellular phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        position += listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 is the about box, 2 the track info view kept in trackInfoView for onPrepareDialog,
     * and 3 the progress shown while info is fetched, whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new ClearDialogFlagOnClick203(this))
                        .setOnCancelListener(new ClearDialogFlagOnCancel203(this))
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskOnCancel203(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share provider's intent is built once here, from the playback state at menu creation.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
     * is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                Intent share = createShareIntent();
                provider.setShareIntent(share);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running track info fetch and drops the references to the service, the pending item
     * and the background drawables; the service bindings are released in onStop.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Positions that become negative after adding listOffset are not played.
        int trackPosition = position + listOffset;
        if (trackPosition >= 0) {
            playTrack(trackPosition);
            Analytics.trackEvent("Audio", "Play", "Audio41203");
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Items handled here return true at once; others go to ActionBarHelper, then the superclass.
     * The shuffle items report false after applying the mode, so they also reach those handlers,
     * and the repeat items report false without a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        switch (id) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so updateListAdapter can restore it once the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio41203");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                Intent share = createShareIntent();
                startActivity(share);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Always ends by showing the no_current_track toast.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService service = audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground and clears the flag set
     * by onRetainNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track info fields, dialog 3 starts the fetch for trackInfoItem,
     * and the about dialog refreshes its analytics notice.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTitleView.setText(trackInfoTitle);
                        } else {
                            trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Each optional field shows heading, divider and value together, or hides all
                    // three when the value is empty; the same pattern repeats for album, year,
                    // shoutcast and description.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted to the scroll view's queue, so it runs after the current
                                // layout pass.
                                scrollView.post(new ScrollToPositionRunnable203(this, scrollView));
                            }
                        }
                    } else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (valueView != null) valueView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem getInfoItem = trackInfoItem;
            if (getInfoItem != null) {
                // Live streams are fetched online by URI; other items read media metadata, from an
                // asset descriptor when the item is an asset, otherwise by URI.
                if (getInfoItem.getType().isLiveStream()) {
                    trackInfoItem = getInfoItem;
                    ShowOnlineTrackInfo203 showInfoRunnable = new ShowOnlineTrackInfo203(this, getInfoItem);
                    TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(showInfoRunnable);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(getInfoItem.getUri());
                } else {
                    trackInfoItem = getInfoItem;
                    ShowMediaMetadataInfo203 showInfoRunnable = new ShowMediaMetadataInfo203(this, getInfoItem);
                    if (getInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(showInfoRunnable);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor fd;
                        try {
                            String path = getInfoItem.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // Assets are opened relative to the playlist folder: folder f and URI
                            // a.mp3 give f/a.mp3, and a null or empty folder uses the URI alone.
                            String assetPath = (folder == null || "".equals(folder))
                                    ? path
                                    : folder + "/" + path;
                            fd = getAssets().openFd(assetPath);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the pending state is cleared and the error is shown
                            // through the handler instead of during dialog preparation.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowErrorTrackInfo203(this, getInfoItem));
                            }
                        }
                    } else {
                        ItemTrackInfoTask itemTask = new ItemTrackInfoTask(showInfoRunnable);
                        trackInfoTask = itemTask;
                        itemTask.execute(getInfoItem.getUri());
                    }
                }
            } else {
                // With no item there is nothing to fetch: a toast is posted and the failure is
                // logged.
                if (handler != null) handler.post(new UnableToGetTrackToast203(this));
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == 0) {
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    /** Track info: forgets the finished or cancelled fetch. */
    static void resetTrackInfo(Audio41203 audio) {
        audio.trackInfoTask = null;
    }

    /** Track info: new fields are shown from the top of the dialog. */
    static void updateTrackInfoFields(Audio41203 audio) {
        audio.trackInfoScrollY = 0;
    }

    /** Track info: the fetched item is no longer pending. */
    static void updateTrackInfoDialog(Audio41203 audio) {
        audio.trackInfoItem = null;
    }

    /** Service connection: reads the screen's static state only; the result is not used. */
    static boolean refreshPlaybackState() {
        return enabled;
    }

    /**
     * Service connections: the screen's value for the service's autoplay slot (off: playback
     * starts by intent, as in playTrack).
     */
    static boolean currentListPosition() {
        return false;
    }

    /** Service connection: the service is paused on this screen's track. */
    static void onPlaybackPaused(Audio41203 audio) {
        audio.updatePlayPauseButtons(false);
        if (audio.progressHelper != null) {
            audio.progressHelper.start();
        }
    }

    /** Service connection: replays the list sync deferred until the service was bound. */
    static void syncPlaylistState(Audio41203 audio) {
        audio.updateListAdapter(audio.getListView());
    }

    /** Runs the cache refresh task over the playlist again; the rows are redrawn when it changed. */
    static void finishPlaylistSync(Audio41203 audio) {
        // Cancelling the previous task keeps only one running; the adapter gets the current cache
        // service before the new task starts.
        if (audio.loadTask != null) {
            audio.loadTask.cancel(true);
        }
        audio.loadTask = new CacheRefreshTask203();
        audio.loadTask.audio = audio;
        if (audio.getListAdapter() != null) ((PlaylistAdapter) audio.getListAdapter()).initCache(audio.audioCacheService);
        audio.loadTask.execute();
    }

    /**
     * Service connection, last step: the controls show the stored modes, and with the cache
     * service bound too the rows' cache states are synced.
     */
    static void onPlaybackServiceBound(Audio41203 audio) {
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
        if (audio.bindRequested) {
            finishPlaylistSync(audio);
        }
    }

    /** Cache connection lost: no cache state is shown any more. */
    static void clearCacheState(Audio41203 audio) {
        audio.audioCacheService = null;
        BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // prepare the options menu for display based on the current state.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // The submenu entry for the stored order is checked; SEQUENTIAL maps to off,
                // anything else to on.
                id = getPlaylistMode() == PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, the manager's last status decides: EXPANDED re-expands, SAVED
     * reloads with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio41203_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Kept until onResume applies it to the list.
        listState = state.getParcelable("listState");
    }

    /**
     * Applies the list state restored from the bundle once, then drops it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            ListView listView = getListView();
            listView.onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    /**
     * Marks that the instance is being carried over a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate and onRestoreInstanceState read back. The dialog's scroll offset is
     * captured from the live view only while the track info dialog is showing; otherwise the key
     * is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ListView listView = getListView();
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services, registers the three receivers and syncs the seek bar. The audio service
     * is bound with a START intent only when no binding is made or in progress.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBarHelper.updateActionBar(getSupportActionBar(), theme);
        playerType = PodcastPreferences.getPlayerType(this);
        // The cache service is bound first, so it is there when the audio service's binding
        // finishes and syncs the rows.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Receivers are registered only when null, so a second onStart without an onStop between
        // them does not register twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio41203$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio41203$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio41203$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
        Analytics.activityStart(this, "Audio");
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache refresh task, unbinds both services, unregisters the receivers
     * and drops the view references. The refresh spinner is hidden last.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio41203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds once binding has started, completed or not; both flags are then cleared so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache service is unbound unconditionally, matching onStart's unconditional bind.
        unbindService(cacheConnection);
        bindRequested = false;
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
        // Nulled so setTrackTitle and updateSeekBar look the views up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleTracker.onStop(this);
        Analytics.activityStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }
}
