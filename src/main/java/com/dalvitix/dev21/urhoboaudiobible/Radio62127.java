/*
 * Shows a radio playlist as a list with playback controls, and drives playback through a bound
 * audio service and downloads through a bound audio cache service. onCreate either builds the
 * playlist directly from resource arrays or asks a playlist manager service to load or expand it;
 * the manager answers by broadcast, and PlaylistManagerReceiver installs the result, merges it
 * with whatever the audio service is playing and rebuilds the list. onStart binds both services
 * and registers three receivers, and onStop saves, unbinds and unregisters them again, so the two
 * must stay paired. Playback commands travel as intents to the audio service, whose state
 * broadcasts update the title, time and play/pause buttons only while the service plays this
 * activity's playlist. Track info is fetched by async tasks behind a progress dialog; the results
 * sit in fields that go into the instance bundle, so the info dialog survives a configuration
 * change.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Displays the radio playlist and controls its playback.
 */
public class Radio62127 extends SherlockListActivity implements View.OnClickListener {

	// The theme used by this activity
	int theme = -1;

    /**
     * Static, so one checker is shared by every instance of this activity; onCreate asks it, with
     * the list name "list", whether the action bar should show home-as-up.
     */
    private static HomeUpChecker homeUpChecker = new HomeUpChecker();

    // Player type read from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    // View that shows track info in a dialog
    private View trackInfoView;

	// Track info we pre-fetched and saved in a bundle
	/*package*/ String infoTitle;
	/*package*/ String infoAlbum;
	/*package*/ String infoArtist;
	/*package*/ String infoYear;
	/*package*/ String infoShoutcast;
	/*package*/ String infoDescription;

    /**
     * Static, so it is shared across instances; each audio service connection sets it to the
     * inverse of the service's isExtensionEnabled flag.
     */
    private static boolean enabled = true;

    // Toast reused for status messages
    private Toast toast = null;

    // Scroll position of the track info dialog
    int scrollY;

	// MUSIC CONTROLS
    boolean serviceBound = false;
    /**
     * True from a bindService call until onServiceConnected or onServiceDisconnected runs. onStart
     * checks it with serviceBound so a second bind is not issued while one is pending, and onStop
     * unbinds when either flag is set.
     */
    private boolean binding = false;

    /*package*/ AudioService audioService;
    /**
     * Connection to the audio playback service. On connect it stores the service, lines the
     * activity's current index up with the service, resets or starts the time display, sets the
     * play/pause buttons and starts a cache sync now that the service is bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder, otherwise the cast throws ClassCastException;
            // the service it returns is cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            binding = false;
            if (audioService != null) {
                // The inverse of the service's extension flag is kept in the static field.
                enabled = !audioService.isExtensionEnabled();
                serviceBound = true;

                // Fill in user interface elements
                if (isPlayingThisPlaylist()) {
                    // Both objects describe the same list, so the service's position can be copied
                    // across.
                    Playlist activePlaylist = audioService.getPlaylist();
                    // An index of 0 or less counts as "no position yet". Example: the activity
                    // shows index 0 while the service is on index 4, so the activity moves to 4;
                    // if the activity is already on 2, it keeps 2.
                    if (playlist.getCurrentIndex() <= 0 && activePlaylist.getCurrentIndex() > 0) {
                        playlist.setCurrentIndex(activePlaylist.getCurrentIndex());
                    }
                    // Starts the periodic position updates; startPositionUpdates does nothing
                    // until the time view has been looked up.
                    startPositionUpdates();
                } else if (playlist != null) {
                    // The service is playing some other list, so no live time applies here; only
                    // the displayed time is reset, and the title is cleared only when nothing is
                    // selected.
                    int selectedIndex = playlist.getCurrentIndex();
                    if (selectedIndex != -1) {
                        // The item is read through the list adapter, so this needs the adapter
                        // that updateList installs.
                        AudioItem item = (AudioItem)getListAdapter().getItem(selectedIndex);
                        if (item != null) {
                            setTimeText("0:00");
                        }
                    } else {
                        setTrackTitle("");
                        setTimeText("0:00");
                    }
                }
                // updatePlayPause also checks that this playlist is the service's, so the pause
                // button appears only when this list is the one playing.
                updatePlayPause(audioService.isPlaying());
                // The cache sync needs both services; this covers the case where the cache service
                // connected first.
                syncCacheState();
            } else {
                // A null service leaves the activity unbound, so the controls treat it like no
                // service at all.
                serviceBound = false;
            }
        }

        // Clearing the reference here makes every method that checks audioService for null fall
        // back to its no-service behaviour.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            binding = false;
            audioService = null;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection connectionB = new ServiceConnection() {

        // Connection to the download cache service. When the list adapter already exists, it hands
        // the cache to the adapter, refreshes the controls and starts a cache sync.
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // A null binder leaves audioCacheService as it was.
            final ServiceBinder binder = (ServiceBinder) arg1;
            if (binder != null) {
                audioCacheService = (AudioCacheService) binder.getService();
                // The adapter is only handed the cache when the list has already been built by
                // updateList.
                if (audioCacheService != null && getListAdapter() != null) {
                    PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                    adapter.initCache(audioCacheService);
                    updateUi();
                    syncCacheState();
                }
            }
        }

        // A disconnect leaves audioCacheService holding its last value.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }

    };

    /**
     * Interface to the service which will download audio files to the local cache
     */
    AudioCacheService audioCacheService;

	// Track info request, if any
	/*package*/ AudioItem pendingInfoItem;
	/*package*/ TrackInfoTask trackInfoTask;

    boolean suppressed = false;

    // Receiver for messages from the service to the Activity
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for messages from SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * At most one cache refresh task is held here; syncCacheState cancels the previous one before
     * starting another, and onStop cancels it and clears the field.
     */
    private CacheRefreshTask62127 pendingTask;

    /**
     * The refresh item of the options menu, or null when the menu has not been created or the
     * refresh item was removed; showExpanding and hideExpanding swap its action view.
     */
    private MenuItem refreshItem;

    /**
     * Records that an expansion started before the options menu existed, so onCreateOptionsMenu
     * shows the spinner once the refresh item is available; it also goes into the instance bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    // True if the playlist has to be expanded by the playlist manager
    private boolean playlistExpandable;

    // Receiver for messages from PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // List state saved across configuration changes
    private Parcelable listState;

    // True while a configuration change retains this activity's state
    private boolean retaining;

    // True if a track info dialog has been displayed for a track, and hasn't been canceled yet.
    boolean showingTrackInfo;

	/*package*/ android.os.AsyncTask<?,?,?> expansionTask;

    // Asks the playlist manager to load the saved playlist
    private void loadPlaylist(long maxAgeMS) {
        // Asks the playlist manager service to load the saved JSON playlist with the given maximum
        // age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // handled by PlaylistManagerReceiver; on NOT_LOADED the receiver starts an expansion.
        // onCreate passes 0 after restoring track info state and one day otherwise.
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.action.LOAD", null, this, Radio62127_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Radio62127_playlist.json");
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

	// Returns a human-readable description of an audio item
	private String describeItem(AudioItem item) {
		// The result is the listening_to string with the description below inserted; a null item
		// inserts an empty description.
		String description = "";

		String title = null;
		String artist = null;
		String album = null;
		String year = null;
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;

		if (item != null) {
			title = item.getTitle();
			// With a title present, the description becomes "title (artist, album, year)", leaving
			// out empty parts and commas; without a title it falls back to the item's URI.
			if (title != null && title.length() > 0) {
				artist = item.getArtist();
				album = item.getAlbum();
				year = item.getYear();

				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);

				// Example: title "Song", no artist, album "Best", year "1999" gives "Song (Best,
				// 1999)"; title alone gives "Song" with no parentheses.
				description = title;
				if (hasArtist || hasAlbum || hasYear)
					description += " (";

				if (hasArtist) {
					description += artist;
					if (hasAlbum)
						description += ", " + album;
					if (hasYear)
						description += ", " + year;
				} else if (hasAlbum) {
					description += album;
					if (hasYear)
						description += ", " + year;
				} else if (hasYear) {
					description += year;
				}

				if (hasArtist || hasAlbum || hasYear)
					description += ")";

				// For streams the URI follows the text after a space, e.g. "Song (Artist) "
				// followed by the stream URI.
				if (item.isStream()) {
					if (description.length() > 0)
						description += " ";

					description += item.getUri();
                }
            }
            else {
                // An item without a title is described by its URI, or by an empty string when the
                // URI is null or empty.
                String artPath = item.getUri();

                if (artPath == null || artPath.length() <= 0)
                    description = "";
                else {
                    artPath = item.getUri();
                    description = artPath;
                }
            }
        }

		// Every path, including the empty one, passes through the listening_to format string.
		description = getString(
				R.string.listening_to, description
			);

		return description;
	}

	// Whether to enable menu features
	private boolean ringtoneEnabled = false;
	/**
	 * These three flags gate both the entries built by onCreateContextMenu and their handling in
	 * onContextItemSelected, so a disabled entry is neither offered nor acted on.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

    // By default, we allow sharing.
    private boolean shareEnabled = true;

    // Initialize this to true if the share action should start out visible, false if not.
	private boolean shareVisible = false;

	// SET RINGTONE
	private void setRingtone(int position, int ringtoneType) {
	    // Saving a sound requires mounted external storage; every refusal below ends in a long
	    // toast naming the reason.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        if (playlist != null) {
		        // isValidIndex guards getItem against a row position that lies outside the
		        // playlist.
		        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
	            if (item != null) {
			        // A live stream has no file that could be set as a sound.
			        if (item.getType().isLiveStream()) {
				        // We're listening to a live stream
				        Toast toast = Toast.makeText(
						        this,
						        getString(
								        R.string.unable_to_set_live_stream,
								        ringtoneName(ringtoneType)
						        ),
						        Toast.LENGTH_LONG
				        );
				        toast.show();
			        } else if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
	                    // Phone devices accept all three sound types, devices without a phone
	                    // radio only notification and alarm. The service gets the item, the
	                    // playlist's folder and the type, and reports back through broadcasts
	                    // received by SetRingtoneReceiver.
	                    Intent intent = new Intent(this, SetRingtoneService.class);
	                    intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
			            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
	                    startService(intent);
                    } else {
				        // Only reached when a device without a phone radio is asked for a
				        // ringtone.
				        Toast toast = Toast.makeText(
						        this,
						        R.string.unable_to_set_ringtone_on_wifi,
						        Toast.LENGTH_LONG
				        );
				        toast.show();
			        }
                } else {
                    Toast toast = Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    );
                    toast.show();
                }
   	        } else {
	            Toast toast = Toast.makeText(
	                    this,
	                    R.string.error_no_playlist,
	                    Toast.LENGTH_LONG
	            );
	            toast.show();
	        }
	    } else {
	        Toast toast = Toast.makeText(
			        this,
			        getString(
					        R.string.unable_to_set_no_external_storage,
					        ringtoneName(ringtoneType)
			        ),
			        Toast.LENGTH_LONG
		    );
	        toast.show();
	    }
	}

    // A device without a phone radio cannot take a ringtone
    private boolean isPhoneDevice() {
        // A device counts as a phone unless it reports PHONE_TYPE_NONE; when the telephony service
        // is unavailable, it also counts as a phone, so the ringtone option stays allowed.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to their display labels for the toasts; any other value
     * throws IllegalArgumentException. onContextItemSelected only passes the three supported types
     * to setRingtone.
     */
    private String ringtoneName(int ringtoneType) {
        String ringtoneName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw
                        new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneName;
	}

    /**
     * Created when the activity is constructed, so it posts to the main thread; onPrepareDialog
     * uses it to close the progress dialog and show a toast after the current call returns.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read from the default display at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Installs the playlist in the list: the first call creates a PlaylistAdapter with the radio
     * row layout, later calls swap the playlist inside the existing adapter. It then restores the
     * scroll position saved by savePosition and, when scrollToCurrent is set, may start playback.
     */
    private void updateList(ListView listView) {
	    if (listView != null) {
		    if (getListAdapter() == null)
			    setListAdapter(
					    new PlaylistAdapter(
							    this,
							    playlist,
							    R.layout.audio_list_row_radio62127
					    )
			    );
		    else {
		        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
		            adapter.setPlaylist(playlist);
                }
		    }

		    // Restore previously saved position in list
		    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		    if (preferences != null) {
			    // Both values default to 0 when nothing was saved, which puts the list at its top.
			    int listIndex = preferences.getInt("listIndex", 0);
			    int listTop = preferences.getInt("listTop", 0);
			    // setSelectionFromTop puts row listIndex at listTop pixels from the top, so a
			    // partly scrolled row comes back at the same offset.
			    getListView().setSelectionFromTop(listIndex, listTop);
		    }

            // Example: the service is stopped, so track 0 starts; the service is paused on this
            // same playlist, so nothing starts. The flag is cleared so this happens once per
            // request.
            if (scrollToCurrent && playlist != null && audioService != null) {
                // Start the first track if playback is stopped, or paused on another playlist
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
                    playTrack(0);
                }
                scrollToCurrent = false;
            }
	    }
    }

    /**
     * Looked up lazily by resetProgress; onStop clears it so it is found again after a restart.
     */
    SeekBar seekBar;
    TextView timeView;
    private ImageButton playButton, pauseButton, stopButton;

	/**
	 * The playlist shown in the list. For expandable playlists it stays null until the playlist
	 * manager delivers one, which is why most methods check it for null; PlaylistManagerReceiver
	 * replaces it on load and expansion.
	 */
	Playlist playlist;

    boolean ready;

    /**
     * The last text passed to setTrackTitle, kept even when no title view exists; it is saved in
     * the bundle, and the receivers compare it with the no_track string.
     */
    String statusText;

    /**
     * Applies the order to the activity's playlist and to the service's playlist (which may be the
     * same object), then stores the order's name under PLAYLIST_MODE in the shared preferences
     * file named after AudioActivity. commit writes synchronously before the toast appears.
     */
    private void setPlayOrder(PlayOrder order, String toastMessage) {
        if (playlist != null)
            playlist.setPlayOrder(order);

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.setPlayOrder(order);

        // Save to shared preferences
        SharedPreferences audioPrefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, order.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showMessage(toastMessage);
    }

    /**
     * Same pattern as setPlayOrder: the service and the activity playlist both get the mode, and
     * its name is stored under REPEAT_MODE; a null or empty message skips the toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.setRepeatMode(repeatMode);

        // Save repeat mode to shared preferences
        SharedPreferences audioPrefs = getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showMessage(toastMessage);
    }

    /**
     * Reuses one Toast object, so quick successive messages replace the shown text instead of
     * queueing several toasts.
     */
    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
	}

    private TextView titleView;
    private ImageView backgroundView;

    /**
     * The pause button is shown only when the argument is true and this activity's playlist is the
     * service's. Example: the service is playing another list, so the play button stays visible
     * here. Both buttons are looked up lazily.
     */
    private void updatePlayPause(boolean playIsShowing) {
        boolean showPlay = playIsShowing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (showPlay)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPlay)
                pauseButton .setVisibility(View.VISIBLE);
            else
                pauseButton .setVisibility(View.GONE);
        }
    }

    // True if the cache holds a file for the given uri
    boolean isCached(String uri) {
        // True only when the cache service is bound, the URI is non-empty and a file exists at the
        // cache path that the service maps the URI to; each call checks the disk.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Selects the track and asks the service to play it: the service gets this playlist, player
     * type 3 and autoplay off, then a play intent carrying the track index. startService delivers
     * the intent even when the activity is not bound, and a bind follows when needed.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item comes from the adapter, so updateList must have run before a track can be
        // played.
        AudioItem selectedItem = (AudioItem) getListAdapter().getItem(index);

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.setPlayerType(3);
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateUi look it up again and write
            // the service's now-playing text into it.
            titleView = null;
            if (! serviceBound) {
                binding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateUi();
            }
        }
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void mergePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the audio service while keeping the
        // service's track and playback state. If the service holds a different playlist object
        // that does not match the new one, the method returns and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused only if the item at that index is the one the
                    // service is actually playing; otherwise the new playlist is searched for that
                    // item, first as an object and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list is on index 3 but its current item sits at index 5
                    // of the new list, so indexOf returns 5; if neither search finds it, index
                    // stays -1 and the current index is left unchanged.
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service already holds this same
                // playlist object.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            // Reached whether or not the service had a playlist, unless the early return above was
            // taken.
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(3);
        }
    }

    /**
     * Puts the seek bar back at 0 and the time text at "0:00"; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Shows the indeterminate spinner in the refresh item; when the menu does not exist yet, it
     * sets startProgressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showExpanding() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Clears both the spinner and the deferred request, so a menu created later does not show the
     * spinner either.
     */
    final void hideExpanding() {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        startProgressWhenReady = false;
    }

    /**
     * The helper's runnable goes through runOnUiThread so that positionUpdater touches its views
     * on the UI thread whichever thread calls it.
     */
    ProgressHelper progressHelper = new ProgressHelper(
            new Runnable() {
                @Override
                public void run() {
                    Radio62127.this.runOnUiThread(positionUpdater);
                }
            });

    /**
     * Stores the text in statusText even when the title view cannot be found, so the text still
     * goes into the instance bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Writes the service's position into the time view while the service is playing and this
     * playlist has a current item; with no service or no current index it shows "0:00", and when
     * the item exists but playback is not running the old text stays.
     */
    Runnable positionUpdater = new Runnable() {

        @Override
        public void run() {

            if (timeView == null)
                timeView = (TextView) findViewById(R.id.time_current);

            if (timeView != null) {
                int position = 0;
                if (audioService != null) {
                    // The playlist is read without a null check here, so this runnable relies on a
                    // playlist being present whenever the service is set.
                    int currentIndex = playlist.getCurrentIndex();
                    if (audioService != null && currentIndex != -1) {
                        AudioItem item = (AudioItem)getListAdapter().getItem(currentIndex);
                        if (item != null && audioService.isPlaying()) {
                            position = audioService.getPosition();
                            timeView.setText(TimeFormatter.format(position));
                        }
                    } else {
                        timeView.setText("0:00");
                    }
                } else {
                    timeView.setText("0:00");
                }
            }
        }
    };

    /**
     * Read by updateList; when true, the next list update may start track 0 and then clears it.
     * onCreate sets it false.
     */
    boolean scrollToCurrent;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The tracker is told before super.onBackPressed finishes the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop send action intents to the
     * audio service; previous and next go to the service only while it plays this list and
     * otherwise just move this playlist's cursor; the shuffle and repeat boxes change modes and
     * show a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist and player type 3 before the play intent, so
                    // playback starts on this list even if the service was playing another one.
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(3);
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    int audioItemIndex = 0;
                    if (playlist != null)
                        audioItemIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", audioItemIndex);
                    intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    Analytics.trackEvent("Radio", "Play", "Radio62127");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another list is playing, previous only moves the local selection and
                // redraws the rows; it does not start playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the reason, telling the playlist that the user asked
                        // to advance.
                        playlist.advance(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        );
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Picks the order opposite to the one getPlayOrder reports and toasts the new
                // state.
                if (getPlayOrder() == PlayOrder.SEQUENTIAL)
                    setPlayOrder(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlayOrder(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = RepeatMode.OFF;
                switch (repeatMode) {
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

    // Offset added to list positions to get playlist indexes
    private int positionOffset;

    /**
     * The menu item id carries the list row position set by onCreateContextMenu, and the group id
     * chooses the action. Adding positionOffset turns the row into a playlist index. Every
     * recognised group returns true even when its flag is off or nothing was done; unknown groups
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int position = item.getItemId();
        // -1 means the item carries no row position, so it goes straight to super.
        if (position != -1) {
            position += positionOffset;
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    return true;
                }
                case 2: {
                    if (notificationEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    return true;
                }
                case 3: {
                    if (alarmEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    return true;
                }
                case 4: {
                    // Builds a plain-text ACTION_SEND intent from describeItem; the intent only
                    // starts when both the playlist and the item exist, and each failure shows its
                    // own toast.
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // The fallback applies only when describeItem returns an empty
                                // string. Then the screen title is shared in its place.
                                if (text.length() == 0) {
                                    String version;
                                    version = ActionBarHelper.getTitle(this, theme);
                                    text = getString(
                                            R.string.listening_to,
                                            version
                                    );
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                );
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            );
                            toast.show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    return true;
                }
                // pendingInfoItem must be set before showDialog, because onPrepareDialog for
                // TRACK_INFO_PROGRESS reads it to start the fetch.
                case 6: { // Show track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                    return true;
                }
                // Downloads the item with autoplay on. With the cache service bound the call is
                // direct; otherwise a DOWNLOAD intent with the URI and AUTOPLAY true starts the
                // service. Items that are not downloadable and live streams are skipped.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.getUri(), false, true);
                            else {
                                Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio62127");
                        }
                    }
                    return true;
                }
                // Same as the previous case but with autoplay off in both paths.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.getUri(), false, false);
                            else {
                                Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service; with no binding the request is
                // dropped.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.getUri());
                    }
                    return true;
                }
                // This case and the next both start the selected track through playTrack and
                // record the same analytics event.
                case 14: {
                    playTrack(position);
                    Analytics.trackEvent("Radio", "Play", "Radio62127");
                    return true;
                }
                case 15: {
                    playTrack(position);
                    Analytics.trackEvent("Radio", "Play", "Radio62127");
                    return true;
                }
                // Pauses only when the row is the current item of the list the service is playing;
                // player type 3 and autoplay off are set before the pause intent.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (itemIsPlaying) {
                            audioService.setPlayerType(3);
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // Stop follows the same rule as pause: only the row that is currently playing on
                // the service's list is affected.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean itemIsPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (itemIsPlaying) {
                            audioService.setPlayerType(3);
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // Rewinds: the playing row seeks to 0, and the cache's stored progress for the
                // row's URI is reset whenever the cache service is bound. The rows redraw only
                // when something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean musicAreaNeedsUpdate = false;
                        boolean itemIsPlaying = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (itemIsPlaying) {
                            audioService.setPlayerType(3);
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            musicAreaNeedsUpdate = true;
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setProgress(uri, 0);
                            }
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setProgress(uri, 0);
                            musicAreaNeedsUpdate = true;
                        }
                        if (musicAreaNeedsUpdate) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }
                // Deletes the cached copy, either directly or through a DELETE intent to the cache
                // service when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteItem(audioItem.getUri());
                            else {
                                Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The order matters: the control stub is inflated before the buttons are looked up, the theme
     * is resolved before the action bar is themed, and the saved state is read before deciding how
     * to get the playlist, because the restored flags choose the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the view for this activity
        setContentView(R.layout.audio_list);

        // Inflate the radio controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is replaced by the radio controls layout; NO_ID leaves the inflated root
            // with the id from that layout instead of overriding it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            // When inflation yields no view, the stub is hidden and the controls area stays empty.
            if (stubView == null)
                stub.setVisibility(View.GONE);
            else {
                TextView title = (TextView) stubView.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        // A parse failure is ignored and the title keeps its layout colour.
                        int color = ColorParser.parse("#1c1c1c");
                        title.setTextColor(color);
                    } catch (IllegalArgumentException e) {

                    }
                }
            }
        }
        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

	    Analytics.init(this);

        // The theme is resolved only when it is still -1, so a value already set is kept.
        if (theme == -1)
            theme = ActionBarHelper.getThemeIndex(this);

        // Configure action bar
        String listName = "list";

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.setup(
                    actionBar,
                    false,
                    homeUpChecker.shouldUseHomeAsUp(
                            this,
                            listName
                    )
            );
            ActionBarHelper.applyTheme(this, actionBar, theme);
        }

        ListView listView = getListView();
        // Long-pressing a row calls onCreateContextMenu, which builds the per-track menu.
        registerForContextMenu(listView);

	    backgroundView = (ImageView)findViewById(R.id.background_image);
	    if (backgroundView != null)
		    ImageLoader.load(backgroundView, getResources(), R.drawable.radio62127_background_image);

        // Becomes true when the restored state had the info dialog showing or an info request
        // pending; the playlist is then loaded with a maximum age of 0.
        boolean activityPlaylistWasAChanged = false;

        // Load track info fetched before an orientation change
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            activityPlaylistWasAChanged = showingTrackInfo;
            pendingInfoItem = savedInstanceState.getParcelable(Radio62127_BUNDLE_KEY);
            if (pendingInfoItem != null)
                activityPlaylistWasAChanged = true;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the playlist
        scrollToCurrent = false;

        // If the manager is not already loading, the playlist source is decided now: expandable
        // playlists go through the manager, others are built directly from the resource arrays.
        if (! Radio62127_PlaylistManager.isLoading(this)) {

            // Check whether the playlist must be expanded
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio62127_track_types,
                    R.array.Radio62127_track_files
            );
            if (playlistExpandable) {
                // Expandable playlists need a refresh action
                needRefreshAction = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, while a
                // restore with track info passes 0.
                loadPlaylist(activityPlaylistWasAChanged ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Build the playlist from resources
                playlist =
                        new PlaylistExpander(this)
                                .setPath("Radio62127/radio_playlist_351892_214224_62127")
                                .setResources(
                                        this,
                                        R.array.Radio62127_track_files,
                                        R.array.Radio62127_track_titles,
                                        R.array.Radio62127_track_descriptions,
                                        R.array.Radio62127_track_types
                                )
                                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                                .setPlayOrder(getPlayOrder())
                                .setRepeatMode(RepeatMode.OFF)
                                .setOwner(getClass().getName())
                                .build();
                updateList(listView); // for a plain, non-expanding playlist
            }
        } else {
            // Playlist manager is working on it
            if (savedInstanceState == null) {
                // Do basic operations on playlist resources
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio62127_track_types,
                        R.array.Radio62127_track_files
                );
                // On a fresh start, expandability is recomputed; after a restore the flags came
                // from the bundle above. The spinner is shown if the manager is currently
                // expanding.
                needRefreshAction = playlistExpandable;
            }
            if (Radio62127_PlaylistManager.isExpanding(this))
                showExpanding();
        }

        // The volume keys then control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this);
        ActivityMonitor.register(this);

        // Remember the screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // The rotation is read only when the display is available; otherwise it stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Builds the per-track menu for a long-pressed row. Each entry gets the raw row position as
     * its item id; onContextItemSelected adds positionOffset again. No entries are added when the
     * position is not a valid playlist index.
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu     menu,
            View            v,
            ContextMenu.ContextMenuInfo     menuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // A list view's context menu info is an AdapterContextMenuInfo, which carries the row
        // position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        int position = info.position + positionOffset;
	    boolean contextMenuAvailable = playlist != null && playlist.isValidIndex(position);
        if (contextMenuAvailable) {
            AudioItem audioItem = playlist.getItem(position);

            String heading = null;
            if (audioItem != null) {
                heading = audioItem.getTitle();
	            menu.setHeaderTitle(heading);
                // Track info is offered only when the row has an item; then the item's title is
                // the menu header.
                menu.add(6, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone device, matching the check setRingtone
            // makes later.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, info.position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share intent. When the service has a prepared track, its now-playing text is used
     * unless it equals no_track, and a stream's URI is appended; otherwise the playlist's current
     * item is described. The service branch can describe a track from another list.
     */
    private Intent createShareIntent() {
	    String text = "";
	    if (audioService != null && audioService.isPrepared()) {
		    String title = audioService.getNowPlayingText();
		    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
			    text = getString(R.string.listening_to, title);

		    AudioItem currentItem = audioService.getCurrentItem();
		    if (currentItem != null && currentItem.isStream()) {
			    if (text.length() > 0)
				    text += " ";
			    text += currentItem.getUri();
		    }
	    } else if (playlist != null) {
	        if (playlist.getCurrentIndex() != -1) {
	            text = describeItem(playlist.getCurrentItem());
		    }
	    }

	    // Whenever nothing else produced text, the screen title is sent, so the intent never
	    // carries an empty EXTRA_TEXT.
	    if (text.length() == 0) {
		    String version;
		    version = ActionBarHelper.getTitle(this, theme);
		    text = getString(R.string.listening_to, version);
	    }

	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    intent.putExtra(Intent.EXTRA_TEXT, text);
	    return intent;
    }

    // Dialog ids
    private static final int ABOUT_DIALOG = 0;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog and
     * onPrepareDialog fills it.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS = 3;

    // Keys for bundle
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for the item whose track info is being fetched; onCreate reads it back, and a
     * non-null value forces a fresh playlist load.
     */
    private static final String Radio62127_BUNDLE_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys under which setPlayOrder and setRepeatMode store the enum names in shared preferences.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Builds the managed dialogs. The info dialog inflates a new view into trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads the scroll position from; the progress
     * dialog's cancel drops the pending request and cancels its task.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case ABOUT_DIALOG:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        R.layout.audio_track_info,
                        null
                );
                dialog =
                        new AlertDialog.Builder(Radio62127.this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                        // removeDialog instead of dismiss discards the dialog, so
                                        // the next showDialog runs onCreateDialog again with a
                                        // freshly inflated view.
                                        removeDialog(TRACK_INFO_DIALOG);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                        removeDialog(TRACK_INFO_DIALOG);
                                    }
                                })
                                .create();
                break;
            case TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingInfoItem = null;
                        if (trackInfoTask != null) {
                            // Passing true lets the running fetch be interrupted; the field is
                            // cleared so no task is referenced after cancelling.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it writes the saved info fields into the views,
     * but only while showingTrackInfo is set; for the progress dialog it starts the track info
     * fetch; for the about dialog it refreshes the analytics notice.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // Fill in the views we kept for this dialog
                TextView textView;
                View heading, line;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (infoTitle != null && infoTitle.length() > 0)
                        textView.setText(infoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows or hides its heading, divider line and text together,
                // so an empty artist leaves no empty section.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the view has been laid out; scrolling
                            // right away would have no content height to move through, so the
                            // restored scrollY would be lost.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS) {
            if (pendingInfoItem != null) {
                // Fetch track info
                final AudioItem audioItem = pendingInfoItem;
                // Live streams use the Shoutcast callback and a TrackInfoFetchTask on the stream
                // URI; other items use TrackInfoCallbackF with either an asset task or a task
                // reading the item's URI. Each branch stores its task in trackInfoTask so cancel
                // and onDestroy can stop it.
                if (audioItem.getType().isLiveStream()) {
                    pendingInfoItem = audioItem;
                    TrackInfoShoutcastCallbackF callbackF = new TrackInfoShoutcastCallbackF(Radio62127.this, audioItem) {
                        @Override
                        public void finishWithResult(AuxInfo info) {
                            // The result closes the progress dialog and ends the request.
                            removeDialog(TRACK_INFO_PROGRESS);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            TrackInfo trackInfo = null;
                            if (info != null)
                                trackInfo = info.getTrackInfo();
                            if (trackInfo != null) {
                                // Save track info
                                infoTitle = trackInfo.getTitle();
                                infoAlbum = trackInfo.getAlbum();
                                infoArtist = trackInfo.getArtist();
                                infoYear = trackInfo.getYear();
                                infoShoutcast = trackInfo.getShoutcast();
                                infoDescription = trackInfo.getComment();
                            }
                            // The dialog needs track info with a non-null title; otherwise the
                            // user gets the not-saved-yet toast.
                            if (trackInfo != null && infoTitle != null) {
                                // Show track info
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            } else {
                                // Tell the user that track info hasn't been saved yet
                                Toast toast =
                                        Toast.makeText(
                                                Radio62127.this,
                                                R.string.track_info_not_saved_yet,
                                                Toast.LENGTH_LONG
                                        );
                                toast.show();
                            }
                        }
                    };

                    TrackInfoFetchTask streamTask = new TrackInfoFetchTask(callbackF);
                    trackInfoTask = streamTask;
                    streamTask.execute(audioItem.getUri());
                } else {
                    pendingInfoItem = audioItem;
                    TrackInfoCallbackF callbackF = new TrackInfoCallbackF(audioItem) {
                        @Override
                        protected void finishWithResult(AuxInfo info) {
                            // The result closes the progress dialog and ends the request.
                            removeDialog(TRACK_INFO_PROGRESS);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            TrackInfo trackInfo = null;
                            if (info != null)
                                trackInfo = info.getTrackInfo();
                            if (trackInfo != null) {
                                // Save track info
                                infoTitle = trackInfo.getTitle();
                                infoAlbum = trackInfo.getAlbum();
                                infoArtist = trackInfo.getArtist();
                                infoYear = trackInfo.getYear();
                                infoShoutcast = trackInfo.getShoutcast();
                                infoDescription = trackInfo.getComment();
                            }
                            if (trackInfo != null && infoTitle != null) {
                                // Show track info
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            } else {
                                // Tell the user that track info hasn't been saved yet
                                Toast toast =
                                        Toast.makeText(
                                                Radio62127.this,
                                                R.string.track_info_not_saved_yet,
                                                Toast.LENGTH_LONG
                                        );
                                toast.show();
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbackF);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = audioItem.getUri();
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            // Example: folder "music" and URI "a.mp3" open asset "music/a.mp3"; a
                            // null or empty folder opens "a.mp3" as is.
                            if (folder != null && !"".equals(folder))
                                assetName = folder + "/" + assetName;
                            assetTask.execute(
                                    getAssets().openFd(
                                            assetName
                                    )
                            );
                        } catch (IOException e) {
                            // The asset could not be opened, so the request is abandoned and no
                            // task is left running.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            // Posted rather than run inline because this is inside the progress
                            // dialog's own preparation; the removal runs after the dialog has been
                            // shown, so it does not stay open.
                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(TRACK_INFO_PROGRESS);
                                    // Tell the user that track info hasn't been saved yet
                                    Toast toast =
                                            Toast.makeText(
                                                    Radio62127.this,
                                                    R.string.track_info_not_saved_yet,
                                                    Toast.LENGTH_LONG
                                            );
                                    toast.show();
                                }
                            });
                        }
                    } else {
                        ItemTrackInfoTask fileTask = new ItemTrackInfoTask(callbackF);
                        trackInfoTask = fileTask;
                        fileTask.execute(audioItem.getUri());
                    }
                }
            } else { // pendingInfoItem null
                // No item was set, so the progress dialog is closed on the next loop pass with the
                // same toast and the case is logged.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_PROGRESS);
                        // Tell the user that track info hasn't been saved yet
                        Toast toast =
                                Toast.makeText(
                                        Radio62127.this,
                                        R.string.track_info_not_saved_yet,
                                        Toast.LENGTH_LONG
                                );
                        toast.show();
                    }
                });
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        } else if (id == ABOUT_DIALOG) {
            AboutDialogs.refreshAnalyticsNotice(dialog);
        }
    }

    /**
     * Inflates the options menu. The share action provider is set up only when shareVisible is
     * true, otherwise the share item is removed; the refresh item is kept only with
     * needRefreshAction, and a deferred spinner request is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                // The provider keeps its share history in a file with this name, and the share
                // intent is built once here when the menu is created.
                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(createShareIntent());
            }
        } else {
            // Sharing from the action bar is disabled
            menu.removeItem(R.id.share);
        }

        // Add the common menu items
        ActionBarHelper.addMenuItems(inflater, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showExpanding();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any info fetch, drops the service reference and releases the background image's
     * drawables.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingInfoItem = null;
        this.audioService = null;

	    if (backgroundView != null) {
		    backgroundView.setImageDrawable(null);
		    backgroundView.setBackgroundDrawable(null);
		    backgroundView = null;
	    }
    }

    /**
     * A negative index after adding the offset is ignored, so only real playlist rows start
     * playback.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + positionOffset;
        if (index >= 0) {
		    playTrack(index);
            Analytics.trackEvent("Radio", "Play", "Radio62127");
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handles this screen's menu items and passes anything not consumed to ActionBarHelper and
     * then to super. The shuffle cases leave consumed false, so those items still go on to
     * ActionBarHelper.handleMenuItem.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the scroll position first lets updateList restore it when the expanded
                // playlist is installed.
                savePosition();
                expandPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio62127");
	            Analytics.logEvent("Radio", "Refresh", null);
                consumed = true;
	            break;
            case R.id.share:
                startActivity(createShareIntent());
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Only a toast with no_current_track is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                consumed = true;
                break;
            default:
                break;
        }

        // Items left unconsumed go to ActionBarHelper.handleMenuItem and then to super; everything
        // consumed returns true.
        boolean plainOptionsItem = !consumed;
        if (plainOptionsItem) {
            consumed = ActionBarHelper.handleMenuItem(this, item);
            plainOptionsItem = !consumed;
            if (plainOptionsItem) {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The list position is saved on every pause, so updateList can restore it on the next
        // build.
        savePosition();
        retaining = false;
    }

    /**
     * Saves the first visible row and its top pixel offset, plus the playlist's playback state
     * name and current track. Example: row 7 scrolled 20 px above the top stores listIndex 7 and
     * listTop -20.
     */
    private void savePosition() {
        int i = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    PlaybackState playbackState = playlist.getPlaybackState();
                    // The state is written by its enum name under "playerState".
                    editor.putString("playerState", playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists react: an EXPANDED status triggers a new expansion, and a SAVED
     * status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Radio62127_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is kept until onResume, when it is applied to the list.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // Applied once, then cleared, so later resumes do not jump back to this old position.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
	    LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause sets it back to
        // false.
        retaining = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Stores what onCreate and onRestoreInstanceState read back: the list state, any pending info
     * item, the info dialog flag and its scroll offset, the info fields, the menu flags and the
     * status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingInfoItem != null)
            outState.putParcelable(Radio62127_BUNDLE_KEY, pendingInfoItem);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // Save the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read only while the info dialog is showing; the same value
                // is applied in onPrepareDialog after the restore.
                scrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, scrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_YEAR, infoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, infoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    final PlayOrder getPlayOrder() {
        PlayOrder order = PlayOrder.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.getPlayOrder();
            } else if (audioService != null) {
                order = audioService.getPlayOrder();
            } else
                order = PlayOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service on
     * every start (onStop unbinds it on every stop) and registers each receiver if it is not
     * already registered. It ends with updateUi so the controls reflect a service that is already
     * connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
	    ActionBarHelper.updateActionBar(getSupportActionBar(), theme);

	    // Restore playback settings
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && ! binding) {
            binding = true;
            // The bind intent carries the START action and player type 3.
            Intent startIntent = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), connectionB, Context.BIND_AUTO_CREATE);

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver holds this activity and is unregistered and cleared in onStop, so the
            // next start registers a new one.
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET"
            );
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        // Start listening for PlaylistManager messages
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateUi();
	    Analytics.activityStart(this, "Radio");
    }

    /**
     * Acts only when this playlist is the service's. With a prepared track it shows the position,
     * or "0:00" for -1, and writes the now-playing title only when the title view has been
     * cleared; while playing it posts one positionUpdater run 1000 ms later. The buttons are
     * updated last.
     */
    final void updateUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isPrepared()) {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            } else
                setTimeText("0:00");

            updatePlayPause(audioService.isPlaying());
        }
    }

    private void startPositionUpdates() {
        // Needs the time view already looked up; otherwise the helper is not started and the time
        // view stays as it is.
        if (progressHelper != null && timeView != null) {
	        progressHelper.start();
	        timeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopPositionUpdates() {
        if (progressHelper != null)
            progressHelper.stop();
    }

    // Runs the cache sync task once both services are bound
    final void syncCacheState() {
        if (serviceBound && audioCacheService != null) {
            if (pendingTask != null)
                pendingTask.cancel(true);
            pendingTask = new CacheRefreshTask62127();
            pendingTask.audio = this;
            pendingTask.execute();
        }
    }

    /**
     * True when the service exists, a playlist exists and it matches the service's playlist.
     */
    final boolean isPlayingThisPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    private void setTimeText(String text) {
	    if (timeView == null)
		    timeView = (TextView) findViewById(R.id.time_current);
	    if (timeView != null)
		    timeView.setText(text);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache task, unbinds both services, unregisters the receivers, clears the cached views and
     * hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

	    // If we can save a playlist, then save it now
        if (playlistExpandable && !Radio62127_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
		if (pendingTask != null) {
            pendingTask.cancel(true);
			pendingTask = null;
		}
        if (serviceBound || binding) {
            // This is unbound when a connection completed, and also when a bind is still in
            // progress.
            unbindService(serviceConnection);
            serviceBound = false;
            binding = false;
        }
        // The cache service is bound in every onStart, so it is unbound on every stop.
        unbindService(connectionB);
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
        // Clearing the views makes the next start look them up again.
        titleView = null;
        seekBar = null;
	    hideExpanding();
	    LifecycleTracker.onStop(this);

        Analytics.activityStop(this);
    }

    /**
     * Hands the current playlist to the manager through its static setter, then sends the SAVE
     * intent with the file name; the manager reports with a PLAYLIST_SAVED broadcast.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.action.SAVE", null, this, Radio62127_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Radio62127_playlist.json");
        Radio62127_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds an empty playlist for the radio path and passes the resource array ids in the intent,
     * asking the manager to expand it and save the result. The local variable hides the field, so
     * the shown playlist stays until the EXPANDED broadcast.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio62127_PlaylistManager.class);
        Playlist playlist =
                new PlaylistExpander(this)
                        .setPath("Radio62127/radio_playlist_351892_214224_62127")
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getPlayOrder())
                        .setRepeatMode(RepeatMode.OFF)
                        .setOwner(getClass().getName())
                        .build();
        if (playlist != null) {
            Radio62127_PlaylistManager.setPlaylist(playlist);
	        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Radio62127_track_files);
	        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio62127_track_titles);
	        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio62127_track_descriptions);
	        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio62127_track_types);
	        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Radio62127_playlist.json");
	        intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PlaylistManagerReceiver gets EXPANDED or an ERROR_EXPANDING
            // status.
            showExpanding();
        } else {
            // A failed build leaves the current playlist, which is put back into the list.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    public static class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio62127 radio;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Reacts to audio service broadcasts only while the service plays this activity's playlist.
     * State changes update the title, buttons and progress, then redraw the rows and start a cache
     * sync; position broadcasts move the seek bar and time; text changes and errors go to the
     * title.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {

        final Radio62127 radio;

        public AudioServiceReceiver(Radio62127 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (radio.isPlayingThisPlaylist()) {
                if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.STATE");
                    // valueOf throws NullPointerException when the extra is missing and
                    // IllegalArgumentException for an unknown name.
                    PlaybackState state = PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Preparing:
                            if (radio.audioService != null)
                                radio.setTrackTitle(radio.audioService.getNowPlayingText());
                            radio.updatePlayPause(true);
                            radio.startPositionUpdates();
                            if (radio.seekBar != null)
                                radio.seekBar.setProgress(0);
                            radio.setTimeText("0:00");
                            break;
                        case Playing:
                            radio.updateUi();
                            radio.updatePlayPause(true);
                            radio.startPositionUpdates();
                            break;
                        case Paused:
                            radio.updatePlayPause(false);
                            radio.stopPositionUpdates();
                            break;
                        case Stopped:
                            radio.resetProgress();
                            radio.updatePlayPause(false);
                            radio.startPositionUpdates();
                            // Clears the title on stop unless it is already the no_track text.
                            if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track))) {
                                radio.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    radio.syncCacheState();
                } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (radio.seekBar != null) {
                        // A missing position extra counts as 0; the seek bar is moved only when it
                        // has been looked up.
                        position = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                        radio.seekBar.setProgress(position);
                        radio.setTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.dalvitix.dev21.urhoboaudiobible.extra.SEEK_POSITION", 0);
                        radio.setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text;
                    text = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.NOW_PLAYING_TEXT");
                    // Example: empty text shows no_track; non-empty text while the service is
                    // stopped and the title is not no_track becomes an empty title.
                    if (text == null || text.length() == 0)
                        text = radio.getString(R.string.no_track);
                    else if (radio.audioService != null) {
                        PlaybackState state = radio.audioService.getPlaybackState();
                        String currentStatusText = radio.statusText;
                        if (state == PlaybackState.Stopped && currentStatusText != null && !currentStatusText.equals(radio.getString(R.string.no_track)))
                            text = "";
                    }
                    radio.setTrackTitle(text);
                } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a missing message leaves the
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        radio.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED installs the playlist, merges it with the
     * service, rebuilds the list and saves it; NOT_LOADED starts an expansion; EXPANDED installs
     * without saving and hides the spinner; ERROR hides the spinner for ERROR_EXPANDING.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Radio62127 radio;

        public PlaylistManagerReceiver(Radio62127 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean matchExistingPlaylist;
            String action = intent.getAction();
            if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before radio.playlist is replaced, so it compares the service's
                // playlist with the old one; a service with no playlist also counts as a match.
                matchExistingPlaylist = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlayOrder playOrder = radio.getPlayOrder();
                Playlist loadedPlaylist = Radio62127_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    radio.playlist = loadedPlaylist;
                    // The loaded playlist gets repeat mode OFF and the activity's play order
                    // before merging, so the service receives those settings.
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlayOrder(playOrder);
                    radio.mergePlaylist(radio.playlist);
                    radio.updateList(radio.getListView());
                    radio.savePlaylist();
                    if (matchExistingPlaylist) {
                        // The service gets the new playlist again when it was on the old list,
                        // even if mergePlaylist returned early.
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.setPlayerType(3);
                    }
                    radio.updateUi();
                    // A paused service on this list gets no position updates that updateUi might
                    // otherwise keep running.
                    if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getPlaybackState() == PlaybackState.Paused) {
                        radio.stopPositionUpdates();
                    }
                }
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                radio.expandPlaylist();
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                matchExistingPlaylist = radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().matches(radio.playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                PlayOrder playOrder = radio.getPlayOrder();
                Playlist expandedPlaylist = Radio62127_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    radio.playlist = expandedPlaylist;
                    radio.playlist.setRepeatMode(repeatMode);
                    radio.playlist.setPlayOrder(playOrder);
                    radio.mergePlaylist(radio.playlist);
                    radio.updateList(radio.getListView());
                    if (matchExistingPlaylist) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.setPlayerType(3);
                    }
                }
                radio.hideExpanding();
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No UI updates needed
            } else if ("com.dalvitix.dev21.urhoboaudiobible.Radio62127.PlaylistManager.broadcast.ERROR".equals(action)) {
                String textStatus = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
                if (textStatus != null) {
                    // Same valueOf rule as the audio receiver: an unknown status name throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(textStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            radio.hideExpanding();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {

        final Radio62127 radio;

        public SetRingtoneReceiver(Radio62127 radio) {
            this.radio = radio;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither the result nor the error is shown to the user
            if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
