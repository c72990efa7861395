/*
 * A list screen for one bundled playlist with a bottom player bar; it drives a shared AudioService
 * by binding to it and sending it play, pause, stop, previous and next intents, and binds an
 * AudioCacheService for per-track downloads. The playlist is either built at once from resource
 * arrays or requested from Audio41198_PlaylistManager, which loads, expands and saves it through a
 * static holder and answers by broadcast. onStart binds both services and registers three
 * receivers that read and write this activity's fields, and onStop saves, unbinds and unregisters
 * them, so they are live only between those calls. Play order and repeat mode live in a shared
 * preferences file and are pushed to both the playlist and the service, while the list's scroll
 * position lives in the activity's own preferences.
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
 * An audio list host Activity for playing a list of audio files.
 */
public class Audio41198 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Dialog ids for showDialog; onCreateDialog builds each dialog once per id and onPrepareDialog
     * refills it each time it is shown.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Starts true and is only read in this class, through access$3900.
     */
    private static boolean sControlsEnabled = true;

    /** Decides whether the action bar uses the home-as-up affordance */
    private static HomeUpChecker sHomeUpChecker = new HomeUpChecker();

    /**
     * Receiver to handle responses broadcast by this Activity's
     * playlist manager service
     */
    private Audio41198$PlaylistManagerReceiver mPlaylistManagerReceiver;

    /** Async task that loads the playlist */
    private PlaylistLoaderTask mPlaylistLoader;

    /** View shown inside the track info dialog */
    private View mTrackInfoView;

    /** Currently visible track info scroll position */
    int mTrackInfoScrollY;

    /** Last known track title */
    String mTrackTitle;

    /** Last known track album */
    String mTrackAlbum;

    /** Last known track artist */
    String mTrackArtist;

    /** Last known track year */
    String mTrackYear;

    /** Last known track shoutcast information */
    String mTrackShoutcast;

    /** Last known track description */
    String mTrackDescription;

    /** Track selected for info */
    AudioItem mPendingTrackItem;

    /** Async task to get a track's tag information */
    TrackInfoTask mTrackInfoLoader;

    /**
     * Whether the playlist can be refreshed and possibly expanded by the
     * playlist manager
     */
    private boolean mPlaylistIsExpandable;

    /**
     * Whether we need to refresh the contents of the playlist. This flag is
     * checked and cleared after the list is updated.
     */
    boolean mRefreshPlaylist;

    /** Whether we are retaining the non-configuration state */
    private boolean mRetainingInstance;

    /** Saved state of the list view */
    private Parcelable mState;

    /** The refresh menu item */
    private MenuItem mRefreshItem;

    /**
     * Start the refresh progress if a refresh request was made before the
     * menu item was created
     */
    private boolean mStartProgressWhenReady;

    /**
     * Whether we want the refresh action to be shown. Depending on the kind of
     * list we have, this may turn off and on
     */
    private boolean mNeedRefreshAction;

    /** Whether we are showing the track info dialog */
    boolean mShowingTrackInfo;

    /** Offset added to list positions to get the playlist index */
    private int mListOffset;

    /** Playlist container */
    Playlist mPlaylist;

    /** Pending playlist request */
    android.os.AsyncTask<?,?,?> mPendingRequest;

    /** Handle to the SeekBar progress indicator at the bottom of the screen */
    SeekBar mSeekBar;

    /** Current SeekBar progress in number format */
    TextView mProgressTime;

    /** Total track time in number format */
    private TextView mTrackTime;

    /**
     * Handle to the TextView that displays the current track title at the
     * bottom of the screen
     */
    private TextView mTrackTitleView;

    /** Background image */
    private ImageView mBackground;

    /** Play button at the bottom of the screen */
    private ImageButton mPlayButton;

    /** Pause button at the bottom of the screen */
    private ImageButton mPauseButton;

    /**
     * Current track title, or current error message if playback can't occur
     */
    String mStatusText;

    /** Our Service binding */
    AudioService mAudioService;

    /**
     * Receiver to update UI components when broadcasts are received from the
     * AudioService
     */
    private Audio41198$AudioServiceReceiver mAudioServiceReceiver;

    /**
     * True while the cache service connection counts as bound. onStart binds only while it is
     * false, onStop unbinds and clears it, and syncCacheState needs it together with mServiceFlag.
     */
    boolean mCacheServiceBound;

    /** Our cache Service binding */
    AudioCacheService mAudioCacheService;

    /**
     * Receiver to handle responses broadcast by this Activity's SetRingtoneService
     */
    private Audio41198$SetRingtoneReceiver mSetRingtoneReceiver;

    /** Current theme resource id */
    int mThemeId = -1;

    /** Current streaming player */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /** Toast instance */
    private Toast mToast = null;

    /** Whether the audio service is bound */
    boolean mServiceFlag = false;

    /** Flag to indicate we have issued a request to bind, but haven't received the response yet */
    private boolean mBindRequested = false;

    /** Whether to display an option to set the track as a ringtone */
    private boolean mRingtoneEnabled = false;

    /** Whether to display an option to set the track as the notification sound */
    private boolean mNotificationSoundEnabled = false;

    /** Whether to display an option to set the track as the alarm sound */
    private boolean mAlarmSoundEnabled = false;

    /** Whether to display an option to share with other apps */
    private boolean mShareEnabled = true;

    /** Whether to display the share action in the options menu */
    private boolean mShareMenuEnabled = true;

    /** Flag to indicate that the app is showing one of the dialog boxes */
    boolean mDialogFlag = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it from onPrepareDialog
     * run on the UI thread after the current callback returns.
     */
    private final Handler mHandler = new Handler();

    /** Display rotation */
    private int mDisplayRotationValue = -1;

    /** The audio connection */
    private ServiceConnection mAudioServiceConnection = new AudioServiceConnection8(this);

    /** Cache service connection */
    private ServiceConnection mCacheServiceConnection = new CacheServiceConnection9(this);

    /** Timer that blinks the playback progress view */
    ProgressHelper mProgressTimer = new ProgressHelper(new BlinkRunnable5(this));

    /** Runnable that updates the SeekBar position */
    Runnable mUpdateProgressRunnable = new ProgressUpdateRunnable3(this);

    /**
     * The filename of the JSON file that describes the playlist for the
     * collection of podcasts in this bundle
     */
    static final String PLAYLIST_FILENAME = "Audio41198_playlist.json";

    /** The name of the playlist in this bundle */
    static final String PLAYLIST_NAME = "Audio41198/playlist_351892_214224_41198";

    /** Preferences file shared by the audio activities */
    private static final String PREFS_NAME = "com.dalvitix.dev21.urhoboaudiobible.AudioActivity";

    /**
     * Gets a string describing an audio item for sharing
     *
     * @param item
     *            {@link AudioItem} to describe
     * @return A descriptive {@link String}
     */
    private String describeItem(AudioItem item) {
        // Builds "title (artist, album, year)" from only the non-empty parts. For example a title
        // "Track 3" with no artist, album "Hymns" and no year gives "Track 3 (Hymns)", and a title
        // with none of the three stays bare. A missing or empty title falls back to the URI, then
        // to an empty string, and every result goes through the listening_to format.
        String delimiter = ", ";
        String prefix = " (";
        String suffix = ")";

        String theSource;
        if (item != null) {
            theSource = item.getTitle();
            if (theSource != null && theSource.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder newText = new StringBuilder(theSource);
                    newText.append(prefix);
                    if (hasArtist) {
                        newText.append(artist);
                        if (hasAlbum) {
                            newText.append(delimiter);
                            newText.append(album);
                        }
                        if (hasYear) {
                            newText.append(delimiter);
                            newText.append(year);
                        }
                    } else if (hasAlbum) {
                        newText.append(album);
                        if (hasYear) {
                            newText.append(delimiter);
                            newText.append(year);
                        }
                    } else if (hasYear) {
                        newText.append(year);
                    }
                    newText.append(suffix);
                    theSource = newText.toString();
                }
                // Only titled items append the URI for streams, after a space; an untitled item
                // already shows its URI.
                if (item.isStream()) {
                    if (theSource.length() > 0) {
                        theSource = theSource + " ";
                    }
                    theSource = theSource + item.getUri();
                }
            } else {
                String source = item.getUri();
                if (source != null && source.length() > 0) {
                    theSource = item.getUri();
                } else {
                    theSource = "";
                }
            }
        } else {
            theSource = "";
        }
        return getString(R.string.listening_to, theSource);
    }

    /**
     * Set an {@link AudioItem} as a default phone ringtone, notification
     * sound, or alarm sound
     *
     * @param selectedItem
     *            index of the item in the playlist
     * @param type
     *            one of:
     *            {@link RingtoneManager#TYPE_RINGTONE},
     *            {@link RingtoneManager#TYPE_NOTIFICATION},
     *            {@link RingtoneManager#TYPE_ALARM}
     */
    private void setItemAsRingtone(int selectedItem, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid, not a live
        // stream, and, for the ringtone type only, a device with telephony. Each failure shows a
        // long toast and starts nothing. The type must be one of the three RingtoneManager
        // constants, because getRingtoneTypeName throws for anything else while building the
        // storage and live-stream messages.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem item;
                if (mPlaylist.isValidIndex(selectedItem)) {
                    item = mPlaylist.getItem(selectedItem);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.getType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item itself plus the playlist folder and the
                        // type; its answer comes back as RINGTONE_SET or ERROR to
                        // Audio41198$SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                mPlaylist.getFolder());
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist, if it is not older
     * than the given age
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
        // Audio41198$PlaylistManagerReceiver, which is registered only between onStart and onStop.
        // onCreate passes 0 as the age when track info is being shown or restored.
        Intent getPlaylistManifestIntent = new Intent(
                "com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.action.LOAD", null,
                this, Audio41198_PlaylistManager.class);

        // The filename where the playlist is stored
        getPlaylistManifestIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        getPlaylistManifestIntent.putExtra(
                "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(getPlaylistManifestIntent);
    }

    /**
     * Update the contents of the track list
     */
    void updateList(ListView lv) {
        if (lv != null) {
            // The adapter is created on the first call only; later calls swap the playlist into
            // it, so from then on getListAdapter returns a PlaylistAdapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, mPlaylist, R.layout.audio_list_row_audio41198));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            // Scroll restore reads the activity's own preferences written by saveListPosition,
            // defaulting to the top row at offset 0. It runs on every update, so a refreshed list
            // returns to the saved row.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt(KEY_LIST_INDEX, 0);
                int top = settings.getInt(KEY_LIST_TOP, 0);
                getListView().setSelectionFromTop(index, top);
            }

            // mRefreshPlaylist is one-shot: it is cleared whether or not playback restarted. Track
            // 0 is played only if the service is stopped, or is paused on a different playlist.
            if (mRefreshPlaylist && mPlaylist != null && mAudioService != null) {
                boolean isSamePlaylist = mPlaylist.matches(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                mRefreshPlaylist = false;
            }
        }
    }

    /** Current {@link PlayOrder} indicator in the UI */
    private void updateShuffleIndicator(PlayOrder shuffle) {
        // Any order other than SHUFFLE shows the shuffle-off icon, and a missing indicator view
        // skips the update.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Set the track order shuffle mode
     *
     * @param mode
     * @param toastMessage
     */
    private void setShuffleMode(PlayOrder mode, String toastMessage) {
        // The local list takes the order first and is reshuffled on every SHUFFLE call, including
        // when access$7200 re-applies the stored mode after binding.
        if (mPlaylist != null) {
            mPlaylist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        // The service's list is reshuffled only when it is not the very same object as the activity's
        // list, so one list is not shuffled twice.
        Playlist plist = (mAudioService != null) ? mAudioService.getPlaylist() : null;
        if (plist != null) {
            plist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE &&
                    (mPlaylist != null ? plist != mPlaylist : true)) {
                plist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Remember the playlist mode in preferences
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Stored in the shared PREFS_NAME file, which getPlaylistMode reads first, so this value
        // decides the mode on later launches; commit writes it synchronously.
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu selections and the post-binding sync pass null and stay silent; only the indicator
        // buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /** Current {@link RepeatMode} indicator in the UI */
    private void updateRepeatIndicator(RepeatMode playbackMode) {
        // Modes other than the three handled ones show the repeat-off icon.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (playbackMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Set the track repeat mode
     *
     * @param mode
     * @param toastMessage
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // The service is updated before the local list. If either is missing the other still
        // changes, and the indicator and stored preference change in every case.
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }

        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        // Remember the repeat mode in preferences
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Show a string on the screen via Toast and replace any previous string
     *
     * @param msg
     *            {@link String} to show
     */
    private void showToast(String msg) {
        // One Toast is created lazily and reused, so a new message replaces the one on screen
        // instead of queueing behind it. Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * Update the state of the onscreen Play and Pause buttons
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the caller reports playback and the service's playlist matches
        // this one; otherwise Play shows. Once both buttons are found, exactly one of them is
        // visible.
        boolean playing = isPlaying && isPlayingPlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Whether the cached copy of the given track exists */
    boolean isCached(String uri) {
        // False when the cache service is unbound or the URI is null or empty; otherwise the
        // answer is whether a file exists at the path the service maps the URI to.
        return mAudioCacheService != null && uri != null && uri.length() > 0
                && new File(mAudioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Start playing the current playlist
     *
     * @param index
     *            the index of the track to play
     */
    private void playTrack(int index) {
        // The index is set on the playlist before the service receives it, and the play intent
        // carries it again as TRACK_INDEX. getListAdapter must be non-null here; the adapter's
        // item only decides whether anything is sent.
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem) getListAdapter().getItem(index);
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            // Player type 0 and autoplay turned off. The track to play
            // travels in the TRACK_INDEX extra instead.
            mAudioService.setPlayerType(0);
            mAudioService.setAutoPlay(false);

            Intent intent = new Intent(mAudioService.getPlayAction(),
                    null,
                    this,
                    mAudioService.getClass());
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // take the title from the service.
            mTrackTitleView = null;

            // Before the first connection the same intent is bound with BIND_AUTO_CREATE, and
            // mBindRequested keeps onStart from binding a second time; once connected, the seek
            // bar is refreshed instead.
            if (!mServiceFlag) {
                mBindRequested = true;
                bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hand the given playlist to the AudioService, keeping the currently
     * playing track selected in it
     */
    void syncServicePlaylist(Playlist plist) {
        // Carries the current-track position from the service's list into the new one before
        // attaching it. The old index is reused as-is when it still points at the service's
        // current item. Example: the old list says 4 but the service's current item is not at 4
        // there; if the new list holds that item at 6, indexOf (or failing that the URI search)
        // returns 6 and plist becomes current at 6. A result of -1 or out of range leaves plist's
        // own index.
        if (mAudioService != null && plist != null) {
            Playlist serviceList = mAudioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();

                // Callers assign the new list to mPlaylist first, so this is false only when the
                // service already holds that very object, and then the index carry-over is
                // skipped.
                if (serviceList != mPlaylist) {
                    // A service list for a different playlist ends the call here, before the
                    // service is given anything.
                    if (!serviceList.matches(plist)) {
                        return;
                    }

                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.isSameItem(serviceList.getItem(currentIndex), mAudioService.getCurrentItem())) {
                        AudioItem playlistItem = mAudioService.getCurrentItem();
                        if (playlistItem != null) {
                            currentIndex = plist.indexOf(playlistItem);
                            if (currentIndex == -1) {
                                currentIndex = plist.indexOfUri(playlistItem.getUri());
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (plist.isValidIndex(currentIndex)) {
                        plist.setCurrentIndex(currentIndex);
                    }
                }

                // Update the UI indicators based on what's actually playing
                plist.setPlaybackState(mAudioService.getPlaybackState());
            }

            // Attach the updated playlist
            mAudioService.setPlaylist(plist);
            // The service always ends with plist and player type 0 when both are non-null.
            mAudioService.setPlayerType(0);
        }
    }

    /** Set the total time under the play button on the UI */
    private void setTotalTime(String trackTime) {
        // Looked up on first use and cached; unlike the title view and seek bar, onStop does not
        // clear this reference.
        if (mTrackTime == null) {
            mTrackTime = (TextView) findViewById(R.id.time_total);
        }

        if (mTrackTime != null) {
            mTrackTime.setText(trackTime);
        }
    }

    /** Gets a readable name for the given ringtone type */
    private String getRingtoneTypeName(int ringtoneType) {
        // Throws IllegalArgumentException for any type other than the three RingtoneManager
        // constants.
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /** Set the playback progress marker under the play button on the UI */
    void setCurrentTime(String trackTime) {
        // Looked up on first use and cached; stopTimeBlinking depends on this lookup having
        // already happened.
        if (mProgressTime == null) {
            mProgressTime = (TextView) findViewById(R.id.time_current);
        }

        if (mProgressTime != null) {
            mProgressTime.setText(trackTime);
        }
    }

    /** Set the track title on the UI */
    final void setTrackTitle(String status) {
        // mStatusText is kept even when the view is missing, so the receivers' no-track
        // comparisons and onSaveInstanceState still see the latest text.
        mStatusText = status;

        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (mTrackTitleView != null) {
            mTrackTitleView.setText(status);
        }
    }

    /** Start a request to expand the current playlist */
    final void expandPlaylist() {
        // The list built here has a path, modes and owner but no tracks. It is staged in the
        // manager's static holder, and the intent passes the resource array ids the manager fills
        // it from and asks it to save afterwards; the answer comes back as PLAYLIST_EXPANDED or
        // ERROR. When the builder returns null, a toast appears and the rows are redrawn from the
        // current mPlaylist.
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio41198_PlaylistManager.class);

        Playlist plist = new PlaylistExpander(this)
                .setPath(PLAYLIST_NAME)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();

        if (plist != null) {
            Audio41198_PlaylistManager.setCurrentPlaylist(plist);

            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio41198_track_files);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio41198_track_titles);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio41198_track_descriptions);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio41198_track_types);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME",
                    PLAYLIST_FILENAME);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // If the options menu is not built yet, the spinner request is deferred until
            // onCreateOptionsMenu.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Obtain the repeat mode, either stored in the preferences, or if that's
     * not set, then from the playlist or the AudioService
     */
    final RepeatMode getRepeatMode() {
        // The stored name wins whenever a preferences object is returned, with OFF as its default,
        // because valueOf never returns null; the playlist and service fallbacks apply only
        // without one. A stored string that names no RepeatMode makes valueOf throw.
        RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            mode = RepeatMode.valueOf(pref.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.getRepeatMode();
            } else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Obtain the playlist mode, either stored in the preferences, or if that's
     * not set, then from the playlist or the AudioService
     */
    final PlayOrder getPlaylistMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the default; the stored value is
        // whatever setShuffleMode last wrote.
        PlayOrder mode = null;
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            mode = PlayOrder.valueOf(pref.getString(KEY_PLAYLIST_MODE, PlayOrder.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.getPlayOrder();
            } else if (mAudioService != null) {
                mode = mAudioService.getPlayOrder();
            } else {
                mode = PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    /** Save the list position in case we rotate */
    private void saveListPosition() {
        // Example: row 5 is the first visible one and its top sits 12 pixels above the list, so
        // index 5 and top -12 are stored, and updateList's setSelectionFromTop(5, -12) puts the
        // list back exactly there. An empty list stores index 0 and top 0.
        int index = getListView().getFirstVisiblePosition();
        // Get the list Y offset of the first visible item
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // These go to the activity's own preferences, separate from the PREFS_NAME file that holds
        // the modes.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, index);
                editor.putInt(KEY_LIST_TOP, top);
                if (mPlaylist != null) {
                    editor.putString(KEY_PLAYLIST_STATE, mPlaylist.getPlaybackState().name());
                    editor.putInt(KEY_CURRENT_TRACK, mPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /** Determine if the AudioService is playing this Activity's playlist */
    final boolean isPlayingPlaylist() {
        // Decided by Playlist.matches rather than object identity, and false whenever the service
        // or the playlist is missing.
        return mAudioService != null && mPlaylist != null && mPlaylist.matches(mAudioService.getPlaylist());
    }

    /** Stop the blinking and show the current time */
    void stopTimeBlinking() {
        // Both the timer and the time view must exist; before setCurrentTime has looked the view
        // up, this call changes nothing.
        if (mProgressTimer != null && mProgressTime != null) {
            mProgressTimer.stop();
            mProgressTime.setVisibility(View.VISIBLE);
        }
    }

    /** Whether the device has telephony */
    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Build an intent that shares what is currently playing */
    private Intent buildShareIntent() {
        // The text comes from the first source that applies: a prepared service's now-playing text
        // (unless it is the no-track placeholder) plus a stream's URI, else the playlist's current
        // item through describeItem.
        String status = "";
        if (mAudioService != null && mAudioService.isPrepared()) {
            String title = mAudioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                status = getString(R.string.listening_to, title);
            }
            AudioItem item = mAudioService.getCurrentItem();
            if (item != null && item.isStream()) {
                if (status.length() > 0) {
                    status = status + " ";
                }
                status = status + item.getUri();
            }
        } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
            status = describeItem(mPlaylist.getCurrentItem());
        }

        // An empty status falls back to listening_to with the action bar title for the current
        // theme.
        String shareText = status.length() == 0
                ? getString(R.string.listening_to, ActionBarHelper.getTitle(this, mThemeId)) : status;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /** Show the refresh action as busy, or remember to do it once it exists */
    private void showRefreshProgress() {
        // Without the menu item the request is remembered in mStartProgressWhenReady, which
        // onCreateOptionsMenu checks and which onSaveInstanceState carries across recreation.
        if (mRefreshItem != null) {
            mRefreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }
    }

    /** Reset the SeekBar and the current time */
    void resetSeekBar() {
        // The time text resets to 0:00 even when no seek bar can be found.
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /** Hide the busy state of the refresh action */
    final void hideRefreshProgress() {
        // Also drops any deferred request, so a later menu creation does not bring the spinner
        // back.
        if (mRefreshItem != null) {
            mRefreshItem.setActionView(null);
        }
        mStartProgressWhenReady = false;
    }

    /** Update the SeekBar and the time views from the AudioService */
    final void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears mSeekBar. It is enabled
        // only while the service plays this playlist, and a position or duration of -1 shows as
        // 0:00. While playing, the progress runnable is posted one second later, and a new change
        // listener is attached on each call.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService != null && isPlayingPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.isPrepared()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // A title view cleared by playTrack or onStop makes this refresh the title
                    // from the service.
                    if (mTrackTitleView == null) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = mAudioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mUpdateProgressRunnable, 1000L);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }
                mSeekBar.setOnSeekBarChangeListener(new SeekBarListener5(this));
                updatePlayPauseButtons(mAudioService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
            }
        }
    }

    /** Save the playlist to local storage */
    final void savePlaylist() {
        // The playlist is staged in the manager's static holder before the request starts, so the
        // manager finds it when handling SAVE; it reports back with PLAYLIST_SAVED or ERROR.
        Intent savePlaylistManifestIntent = new Intent(
                "com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.action.SAVE", null,
                this, Audio41198_PlaylistManager.class);

        savePlaylistManifestIntent.putExtra(
                "com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // Stage the playlist in a static container for the service
        Audio41198_PlaylistManager.setCurrentPlaylist(mPlaylist);

        startService(savePlaylistManifestIntent);
    }

    /** Start the blinking of the current time */
    void startTimeBlinking() {
        // Counterpart of stopTimeBlinking; the Paused state broadcast, a paused service after
        // loading and access$6400 start it.
        if (mProgressTimer != null) {
            mProgressTimer.start();
        }
    }

    /** Update the shuffle and repeat indicators from the current modes */
    void updateModeIndicators() {
        // Both indicators follow the stored modes through the getters, not the playlist's own
        // fields.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /** Listen for OnClick events */
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 without a playlist; pause and stop go straight to the service. Previous and
        // next go to the service only while it plays this playlist; otherwise they just move the
        // local cursor and redraw the rows, so a later Play starts from there.
        if (v != null) {
            int itemId = v.getId();
            if (itemId == R.id.play) {

                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.setPlayerType(0);

                    Intent intent = new Intent(mAudioService.getPlayAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX",
                            (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.trackEvent("Audio", "Play", "Audio41198");
                }
            } else if (itemId == R.id.pause) {

                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getPauseAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.stop) {

                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                }
            } else if (itemId == R.id.prev) {

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(mAudioService.getPreviousAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.next) {

                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(mAudioService.getNextAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist.advance(AdvanceReason.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == R.id.indicator_shuffle_box) {
                // The shuffle box toggles between the two orders and announces the new one.
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat_box) {
                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing
                // each step.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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
    }

    /**
     * Handle selections from the context menu
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The menu item's id carries the list row and its group the action, as set up in
        // onCreateContextMenu. Handled groups return true; unknown groups and an id of -1 go to
        // the superclass.
        boolean result;
        final int selectedItem = item.getItemId();

        if (selectedItem != -1) {
            // Example: with mListOffset 0, row 3 maps to playlist index 3; a nonzero offset shifts
            // every row by that amount.
            final int position = mListOffset + selectedItem;

            switch (item.getGroupId()) {
                // Each sound choice acts only while its enable flag is set, the same flag that
                // decided whether the entry was offered.
                case CONTEXT_MENU_ITEM_RINGTONE:
                    if (mRingtoneEnabled) {
                        setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND:
                    if (mNotificationSoundEnabled) {
                        setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CONTEXT_MENU_ITEM_ALARM_SOUND:
                    if (mAlarmSoundEnabled) {
                        setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case CONTEXT_MENU_ITEM_SHARE:
                    if (mShareEnabled) {
                        Intent intent;
                        // Sharing one row uses describeItem and the same action-bar-title fallback
                        // as buildShareIntent; a missing playlist or item shows a toast and starts
                        // nothing.
                        if (mPlaylist != null) {
                            final AudioItem audioItem = mPlaylist.getItem(position);
                            if (audioItem != null) {
                                String status = describeItem(audioItem);
                                String shareText = status.length() == 0
                                        ? getString(R.string.listening_to,
                                                ActionBarHelper.getTitle(this, mThemeId))
                                        : status;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_TRACK_INFO:
                    if (mPlaylist != null) {
                        final AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            // The item is parked in mPendingTrackItem; showing DIALOG_PROGRESS
                            // makes onPrepareDialog start the matching fetch for it.
                            mPendingTrackItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_DOWNLOAD:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        // Only downloadable, non-live items are fetched. With the cache service
                        // bound it is called directly, otherwise a DOWNLOAD intent carries the
                        // URI. This case passes true as the direct call's last argument and as
                        // AUTOPLAY, the add-to-cache case false in both places.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            Analytics.trackEvent("Audio", "Play", "Audio41198");
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_ADD_TO_CACHE:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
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
                case CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_PLAY_TRACK:
                    // Both play entries do the same thing as a tap on the row.
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio41198");
                    break;
                case CONTEXT_MENU_ITEM_PLAY_PODCASTLIST:
                    playTrack(position);
                    Analytics.trackEvent("Audio", "Play", "Audio41198");
                    break;
                case CONTEXT_MENU_ITEM_PAUSE:
                    if (mAudioService != null && mPlaylist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing.
                        boolean inPlaylist = mPlaylist.matches(mAudioService.getPlaylist()) &&
                                mPlaylist.isCurrentIndex(position);
                        if (inPlaylist) {
                            mAudioService.setPlayerType(0);
                            mAudioService.setAutoPlay(false);

                            Intent intent = new Intent(mAudioService.getPauseAction(),
                                    null,
                                    this,
                                    mAudioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_STOP:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean inPlaylist = mPlaylist.matches(mAudioService.getPlaylist()) &&
                                mPlaylist.isCurrentIndex(position);
                        if (inPlaylist) {
                            mAudioService.setPlayerType(0);
                            mAudioService.setAutoPlay(false);

                            Intent intent = new Intent(mAudioService.getStopAction(),
                                    null,
                                    this,
                                    mAudioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_RESTART:
                    if (mAudioService != null && mPlaylist != null) {
                        boolean changed;

                        // The current track of the playing list is also rewound with seekTo(0);
                        // any other row only has its saved cache progress set to 0, which needs
                        // the cache service. The rows are redrawn only when something changed.
                        boolean inPlaylist = mPlaylist.matches(mAudioService.getPlaylist()) &&
                                mPlaylist.isCurrentIndex(position);
                        if (inPlaylist) {
                            mAudioService.setPlayerType(0);
                            mAudioService.setAutoPlay(false);
                            mAudioService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setProgress(mPlaylist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_ITEM_REMOVE_FROM_CACHE:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (mAudioCacheService != null) {
                                // Deleting goes through the bound cache service or, when unbound,
                                // through a DELETE intent to AudioCacheService.
                                mAudioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return here straight away, skipping the result assignment
                    // below.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /** Called when the activity is first created */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate our layout
        setContentView(R.layout.audio_list);

        // Show the player controls
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub, and setInflatedId(NO_ID) lets the
        // inflated root keep its own id. A null result hides the stub; otherwise the title text
        // gets a fixed grey.
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(ViewStub.NO_ID);
            View bottomBar = playerStub.inflate();
            if (bottomBar == null) {
                playerStub.setVisibility(View.GONE);
            } else {
                TextView trackTitleView = (TextView) bottomBar.findViewById(R.id.track_title);
                if (trackTitleView != null) {
                    try {
                        trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Catch invalid colors
                    }
                }
            }
        }

        // Play and pause are cached in fields; prev, next and the two indicator boxes are only
        // wired to onClick.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create analytics tracker
        Analytics.init((Context) this);

        // -1 means no theme chosen yet; the index is fetched once and reused for the action bar
        // and the share text fallback.
        if (mThemeId == -1) {
            mThemeId = ActionBarHelper.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(
                    actionBar,
                    false,
                    sHomeUpChecker.shouldUseHomeAsUp(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, mThemeId);
        }

        ListView list = getListView();
        // Register it for the context menu
        registerForContextMenu(list);

        // Get a reference to the background image
        mBackground = (ImageView) findViewById(R.id.background_image);
        if (mBackground != null) {
            ImageLoader.load(mBackground,
                    getResources(),
                    R.drawable.audio41198_background_image);
        }

        // Load saved state if we have it
        boolean showTrackInfoOnResume;
        // Saved state restores the track-info fields, status text and refresh flags. A pending
        // item or an open info dialog makes the saved-list load below use a max age of 0.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            mPendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            showTrackInfoOnResume = mPendingTrackItem != null || mShowingTrackInfo;

            mTrackTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            mTrackAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            mTrackArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            mTrackYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            mTrackShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            mTrackDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restore status text
            mStatusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            mStartProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            mPlaylistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            showTrackInfoOnResume = false;
        }

        mRefreshPlaylist = false;

        // If the manager is idle, an expandable playlist is loaded from its saved file through the
        // manager, while a fixed one is built here from the resource arrays and shown at once. If
        // the manager is busy, no new request is made; the flags are recomputed only on a fresh
        // start, and the spinner is shown.
        if (!Audio41198_PlaylistManager.isLoading(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio41198_track_types,
                    R.array.Audio41198_track_files);

            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is being shown
                loadPlaylist(!mShowingTrackInfo && !showTrackInfoOnResume ? 86400000L : 0L);
            } else {
                // Built with its resource arrays directly, unlike expandPlaylist, so no manager
                // round trip is needed.
                mPlaylist = new PlaylistExpander(this)
                        .setPath(PLAYLIST_NAME)
                        .setResources(this,
                                R.array.Audio41198_track_files,
                                R.array.Audio41198_track_titles,
                                R.array.Audio41198_track_descriptions,
                                R.array.Audio41198_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                updateList(list);
            }
        } else {
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio41198_track_types,
                        R.array.Audio41198_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }

            if (Audio41198_PlaylistManager.isLoading(this)) {
                showRefreshProgress();
            }
        }

        // This activity can change the volume of the audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayRotationValue = display.getRotation();
        }
    }

    /**
     * Create contextual menu for ListView items
     *
     * @param menu
     * @param view
     * @param menuInfo
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries carry the raw row as item id and the action as group id, and
        // onContextItemSelected adds mListOffset again. Only valid indices get a menu, track info
        // needs a non-null item, and the ringtone entry also needs telephony.
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + mListOffset;
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(
                        CONTEXT_MENU_ITEM_TRACK_INFO,
                        info.position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (mRingtoneEnabled && isPhoneAvailable()) {
                menu.add(
                        CONTEXT_MENU_ITEM_RINGTONE,
                        info.position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (mNotificationSoundEnabled) {
                menu.add(
                        CONTEXT_MENU_ITEM_NOTIFICATION_SOUND,
                        info.position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmSoundEnabled) {
                menu.add(
                        CONTEXT_MENU_ITEM_ALARM_SOUND,
                        info.position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (mShareEnabled) {
                menu.add(
                        CONTEXT_MENU_ITEM_SHARE,
                        info.position,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The track-info view is kept in mTrackInfoView so onPrepareDialog can fill it on each
        // show; its OK and cancel listeners and the progress dialog's cancel listener are separate
        // helper objects given this activity.
        Dialog dialog;

        switch (id) {
            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                mTrackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogClickFlagListener(this))
                        .setOnCancelListener(new DialogCancelFlagListener(this))
                        .create();
                break;
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskDialogListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /** Create the options menu used for this Activity */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share intent is computed here from the state at menu creation. The refresh item is
        // kept only when a refresh action is wanted, and a spinner request deferred by
        // showRefreshProgress is honoured now.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (mShareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.addMenuItems(inflater, menu);

        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled, the service reference and pending item are
        // dropped, and the background image's drawables are detached from its view.
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        AudioService as = mAudioService;

        if (mTrackInfoLoader != null) {
            mTrackInfoLoader.cancel(true);
            mTrackInfoLoader = null;
        }

        mPendingTrackItem = null;
        mAudioService = null;

        // Release the background image
        if (mBackground != null) {
            mBackground.setImageDrawable(null);
            mBackground.setBackgroundDrawable(null);
            mBackground = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Negative indices are skipped; a tap on a row plays that track just like the context
        // menu's play entries.
        int index = mListOffset + position;

        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio41198");
        }

        super.onListItemClick(l, v, position, id);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries leave handled false, so after changing the mode the item also goes to
        // ActionBarHelper.handleMenuItem and possibly the superclass. Repeat entries count as
        // handled only with a playlist, and goto_current_track shows the no-current-track toast in
        // every case.
        boolean handled = false;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.stop:
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(),
                            null,
                            this,
                            mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so updateList can restore it when
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio41198");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                if (mPlaylist != null) {
                    AudioService as = mAudioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = ActionBarHelper.handleMenuItem(this, item);
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // The scroll position is saved on every pause; mRetainingInstance is cleared here and set
        // again by onRetainNonConfigurationInstance.
        LifecycleTracker.onPause(this);
        super.onPause();

        // Save the list position
        saveListPosition();

        mRetainingInstance = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For track info, each of artist, album, year, stream info and description shows its
        // heading, rule and text only when non-empty and hides all three otherwise; the title
        // falls back to track_has_no_title. A shown description also posts a scroll runnable on
        // the scroll view.
        if (id == DIALOG_TRACK_INFO) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView v = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (v != null) {
                    if (mTrackTitle != null && mTrackTitle.length() > 0) {
                        v.setText(mTrackTitle);
                    } else {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackArtist != null && mTrackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackArtist);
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

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackAlbum != null && mTrackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackAlbum);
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

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackYear != null && mTrackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackYear);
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

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackShoutcast != null && mTrackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackShoutcast);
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

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackDescription != null && mTrackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView sv = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new ScrollToEndRunnable(this, sv));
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
        } else if (id == DIALOG_PROGRESS) {
            // The progress dialog starts the fetch that later fills the track-info fields: live
            // streams are queried by URI, assets are opened as file descriptors under the playlist
            // folder, and other items are read by URI. Each task is kept in mTrackInfoLoader so
            // onDestroy can cancel it.
            final AudioItem trackItem = mPendingTrackItem;
            if (trackItem != null) {
                if (trackItem.getType().isLiveStream()) {
                    mPendingTrackItem = trackItem;

                    StreamInfoResultListener listener = new StreamInfoResultListener(this, trackItem);

                    TrackInfoFetchTask task = new TrackInfoFetchTask(listener);
                    mTrackInfoLoader = task;
                    task.execute(trackItem.getUri());
                } else {
                    mPendingTrackItem = trackItem;
                    MetadataTrackInfoListener listener = new MetadataTrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        mTrackInfoLoader = task;
                        try {
                            // Example: URI "a.mp3" in folder "audio" opens asset "audio/a.mp3"; a
                            // null or empty folder opens "a.mp3".
                            String filename = trackItem.getUri();
                            String folder = (mPlaylist != null) ? mPlaylist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // A missing asset clears the task and pending item and posts the error
                            // message through the handler.
                            e.printStackTrace();
                            mTrackInfoLoader = null;
                            mPendingTrackItem = null;
                            if (mHandler != null) {
                                mHandler.post(new ShowTrackInfoErrorRunnable(this, trackItem));
                            }
                        }
                    } else {
                        ItemTrackInfoTask task = new ItemTrackInfoTask(listener);
                        mTrackInfoLoader = task;
                        task.execute(trackItem.getUri());
                    }
                }
            } else {
                // With no pending item, an error message is posted and the failure is logged.
                if (mHandler != null) {
                    mHandler.post(new UnableToGetTrackInfoRunnable2(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == DIALOG_ABOUT) {
            // The about dialog's analytics notice is refreshed on each show.
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    /** Track info: forgets the finished or cancelled fetch. */
    static void access$4400(Audio41198 audio) {
        audio.mTrackInfoLoader = null;
    }

    /** Track info: new fields are shown from the top of the dialog. */
    static void access$4800(Audio41198 audio) {
        audio.mTrackInfoScrollY = 0;
    }

    /** Track info: the fetched item is no longer pending. */
    static void access$5100(Audio41198 audio) {
        audio.mPendingTrackItem = null;
    }

    /** Read by the service connection after binding; the result is not used. */
    static boolean access$3900() {
        return sControlsEnabled;
    }

    /** Autoplay setting handed to the service with this screen's playlist: a track plays only when asked for. */
    static boolean access$4600() {
        return false;
    }

    /** The paused look, as when the service reports Paused: the Play button and a blinking time. */
    static void access$6400(Audio41198 audio) {
        audio.updatePlayPauseButtons(false);
        audio.startTimeBlinking();
    }

    /** Last step of every service connect: the indicators and the rows' cache state. */
    static void access$6700(Audio41198 audio) {
        audio.updateModeIndicators();
        audio.syncCacheState();
    }

    /** Deferred sync after binding: the stored play order. */
    static void access$7200(Audio41198 audio) {
        // With SHUFFLE stored, this reshuffles the lists once more, as setShuffleMode does on
        // every SHUFFLE call.
        audio.setShuffleMode(audio.getPlaylistMode(), null);
    }

    /** Deferred sync after binding: the stored repeat mode. */
    static void access$7300(Audio41198 audio) {
        audio.setRepeatMode(audio.getRepeatMode(), null);
    }

    /** The cache service went away: its state is dropped and the rows are redrawn. */
    static void access$7400(Audio41198 audio) {
        audio.mAudioCacheService = null;
        BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Once both services are bound, brings the cache entries in line with the playlist and the player */
    void syncCacheState() {
        // Runs only when both the audio and the cache connections are up. Any previous loader is
        // cancelled so only the newest is kept, the adapter gets the cache service, and the new
        // task is told its activity before it executes. State broadcasts and access$6700 call it.
        if (mServiceFlag && mCacheServiceBound) {
            if (mPlaylistLoader != null) {
                mPlaylistLoader.cancel(true);
            }
            mPlaylistLoader = new PlaylistLoaderTask();
            mPlaylistLoader.activity = this;
            if (getListAdapter() != null) ((PlaylistAdapter) getListAdapter()).initCache(mAudioCacheService);
            mPlaylistLoader.execute();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entries are recomputed from the stored modes each time the menu is prepared,
        // so changes made by the indicator buttons show up here too.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                PlayOrder playOrder = getPlaylistMode();
                MenuItem playOrderItem = subMenu.findItem(playOrder ==
                        PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (playOrderItem != null) {
                    playOrderItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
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
                        break;
                }
                MenuItem repeatModeSubItem = subMenu.findItem(itemId);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Reload or re-expand the playlist when coming back */
    @Override
    protected void onRestart() {
        // Only expandable playlists refresh on return: an expanded status re-expands from
        // resources, a saved one reloads, and any other status leaves the list as it is.
        super.onRestart();

        if (mPlaylistIsExpandable) {
            LifecycleTracker.onRestart();

            PlaylistStatus status = Audio41198_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to one day old
                loadPlaylist(86400000L);
            }
        }
    }

    /** This Activity needs to restore its saved list state */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it to the list view and clears it so it is used only
        // once.
        mState = savedInstanceState.getParcelable(KEY_LIST_STATE);
    }

    /** This Activity needs to restore its saved list state */
    @Override
    protected void onResume() {
        super.onResume();
        if (mState != null) {
            getListView().onRestoreInstanceState(mState);
            mState = null;
        }
        LifecycleTracker.onResume(this);
    }

    /** Retain non-configuration instance */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the mark.
        mRetainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The track-info scroll offset is read from the live view only while the dialog shows; the
        // other fields are saved even when null, and onCreate reads them back.
        super.onSaveInstanceState(outState);

        mState = getListView().onSaveInstanceState();
        outState.putParcelable(KEY_LIST_STATE, mState);

        if (mPendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, mPendingTrackItem);
        }
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View sv = mTrackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                mTrackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, mTrackTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, mTrackAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, mTrackArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, mTrackYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, mTrackShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, mTrackDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, mStartProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, mPlaylistIsExpandable);
        outState.putString(KEY_STATUS_TEXT, mStatusText);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBarHelper.updateActionBar(getSupportActionBar(), mThemeId);

        // Get the player type setting
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound at most once per start: mBindRequested blocks a second bind
        // while the first is pending, and onStop clears both flags.
        if (!mServiceFlag && !mBindRequested) {
            mBindRequested = true;

            Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);

            bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!mCacheServiceBound) {
            // The cache service is bound whenever its flag is false, with an explicit intent that
            // carries no action.
            bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and
        // clears each one, so a start leaves exactly one registration of each.
        if (mAudioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new Audio41198$AudioServiceReceiver(this);
            if (mAudioServiceReceiver != null) {
                registerReceiver(mAudioServiceReceiver, stateFilter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new Audio41198$SetRingtoneReceiver(this);
            if (mSetRingtoneReceiver != null) {
                registerReceiver(mSetRingtoneReceiver, ringtoneFilter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41198.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new Audio41198$PlaylistManagerReceiver(this);
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, playlistFilter);
            }
        }

        // With no service reference the seek bar is simply disabled until a later call enables it.
        updateSeekBar();

        Analytics.activityStart(this, "Audio");
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();

        // Persist the playlist so the user can go back to the list later
        if (mPlaylistIsExpandable && !Audio41198_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache loader is cancelled and dropped; syncCacheState creates a new one once both
        // services are connected again.
        if (mPlaylistLoader != null) {
            mPlaylistLoader.cancel(true);
            mPlaylistLoader = null;
        }

        // Unbinds once a bind was requested, connected or not. Both flags are cleared, so the next
        // onStart binds again.
        if (mServiceFlag || mBindRequested) {
            unbindService(mAudioServiceConnection);
            mServiceFlag = false;
            mBindRequested = false;
        }

        if (mCacheServiceBound) {
            unbindService(mCacheServiceConnection);
            mCacheServiceBound = false;
        }

        if (mAudioServiceReceiver != null) {
            unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // These views are looked up again on demand, by setTrackTitle and updateSeekBar.
        mTrackTitleView = null;
        mSeekBar = null;

        // A spinner left running is cleared together with any deferred request.
        hideRefreshProgress();

        LifecycleTracker.onStop(this);

        Analytics.activityStop(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onUserLeaveHint() {
        AudioService as = mAudioService;
    }

    /** Audio item context menu group: set as ringtone */
    static final int CONTEXT_MENU_ITEM_RINGTONE = 1;

    /** Audio item context menu group: set as notification sound */
    static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND = 2;

    /** Audio item context menu group: set as alarm sound */
    static final int CONTEXT_MENU_ITEM_ALARM_SOUND = 3;

    /** Audio item context menu group: share */
    static final int CONTEXT_MENU_ITEM_SHARE = 4;

    /** Audio item context menu group: track info */
    static final int CONTEXT_MENU_ITEM_TRACK_INFO = 6;

    /** Audio item context menu group: download and play */
    static final int CONTEXT_MENU_ITEM_DOWNLOAD = 11;

    /** Audio item context menu group: download without playing */
    static final int CONTEXT_MENU_ITEM_ADD_TO_CACHE = 12;

    /** Audio item context menu group: cancel download */
    static final int CONTEXT_MENU_ITEM_CANCEL_DOWNLOAD = 13;

    /** Audio item context menu group: play track */
    static final int CONTEXT_MENU_ITEM_PLAY_TRACK = 14;

    /** Audio item context menu group: play track */
    static final int CONTEXT_MENU_ITEM_PLAY_PODCASTLIST = 15;

    /** Audio item context menu group: pause */
    static final int CONTEXT_MENU_ITEM_PAUSE = 16;

    /** Audio item context menu group: stop */
    static final int CONTEXT_MENU_ITEM_STOP = 17;

    /** Audio item context menu group: restart from the beginning */
    static final int CONTEXT_MENU_ITEM_RESTART = 18;

    /** Audio item context menu group: remove from cache */
    static final int CONTEXT_MENU_ITEM_REMOVE_FROM_CACHE = 19;

    /** KEY: Whether we are showing the track info dialog */
    static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /** KEY: Last known track title */
    static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";

    /** KEY: Last known track album */
    static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    /** KEY: Last known track artist */
    static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";

    /** KEY: Last known track year */
    static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";

    /** KEY: Last known track shoutcast information */
    static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    /** KEY: Last known track description */
    static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /** KEY: Whether we want the refresh action to be shown */
    static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /** KEY: Track to display the info for or null if none are pending */
    static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    /** KEY: Current playlist shuffle mode */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /** KEY: Current playlist repeat mode */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /** KEY: The first visible list item */
    private static final String KEY_LIST_INDEX = "listIndex";

    /** KEY: The list y-offset relative to the top of the view */
    private static final String KEY_LIST_TOP = "listTop";

    /** KEY: The playback state of the playlist */
    private static final String KEY_PLAYLIST_STATE = "playerState";

    /** KEY: The current track of the playlist */
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /** KEY: Y-scroll position of the track info in pixels */
    static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /** KEY: Saved list view state */
    static final String KEY_LIST_STATE = "listState";

    /** KEY: Restore the flag for whether a progress bar should be displayed on start */
    static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";

    /** KEY: Restore the flag that controls whether the playlist can be refreshed */
    static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /** KEY: the status text of the current playing item */
    static final String KEY_STATUS_TEXT = "StatusText";

}
