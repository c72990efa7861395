/*
 * A list screen for one fixed audio playlist that plays tracks through a bound AudioService and
 * downloads them through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks Audio41180_PlaylistManager to load or expand it; those results come back
 * as broadcasts to the PlaylistManagerReceiver, while the AudioServiceReceiver mirrors playback
 * state on the controls. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so the receivers run only between the two. Play order and
 * repeat mode live in the shared preferences file named after AudioActivity and are forced onto
 * each playlist the screen loads or builds. Clicks, list taps and both menus lead to playTrack,
 * the service's actions, ringtone and share intents, cache downloads and the track-info dialogs.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
import android.widget.ListAdapter;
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

public class Audio41180
extends SherlockListActivity
implements View.OnClickListener {
   /**
    * Returned unchanged by refreshSeekState and getListPosition.
    */
   private static boolean debugEnabled = true;
   /**
    * Decides in onCreate whether the action bar shows home as up.
    */
   private static HomeUpChecker actionBarConfigurator = new HomeUpChecker();
   /**
    * -1 means not yet resolved; onCreate looks the theme index up once, and onStart and the share
    * fallback text reuse it.
    */
   int actionBarTheme = -1;
   private Audio41180$PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Refreshed from PodcastPreferences in every onStart.
    */
   private PlayerType streamType = PlayerType.STREAM;
   /**
    * Created on first use by showToast and reused for every later message.
    */
   private Toast statusToast = null;
   /**
    * Null while unbound and set to null again in onDestroy; every use checks it first.
    */
   AudioService audioService;
   /**
    * serviceBound marks a finished bind of the player and bindRequested one that has been asked
    * for. onStart and playTrack bind only when the relevant flag is clear, and onStop unbinds when
    * either is set and then clears both.
    */
   boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Each of these three flags gates both adding its context-menu entry and acting on it in
    * onContextItemSelected.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationSoundEnabled = false;
   private boolean alarmSoundEnabled = false;
   /**
    * The running CacheSyncTask. It is cancelled before runCacheSync starts another, when the cache
    * service disconnects, and in onStop.
    */
   private CacheSyncTask trackInfoTask;
   /**
    * Layout of track-info dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
    */
   private View trackInfoView;
   /**
    * shareEnabled gates the share context entry; shareProviderEnabled decides whether the options
    * menu wires a ShareActionProvider or drops the share item.
    */
   private boolean shareEnabled = true;
   private boolean shareProviderEnabled = true;
   boolean pendingAutoPlay = false;
   /**
    * One-shot request consumed by bindListAdapter, which may start track 0 and then clears it;
    * onCreate resets it to false.
    */
   boolean needsPlaylistSync;
   /**
    * True between onRetainNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;
   /**
    * List scroll state taken in onSaveInstanceState, carried from onRestoreInstanceState to
    * onResume and applied there once.
    */
   private Parcelable listState;
   /**
    * refreshMenuItem exists only while the options menu shows the refresh action. progressPending
    * remembers a progress request made before that, for onCreateOptionsMenu to honour.
    */
   private MenuItem refreshMenuItem;
   private boolean progressPending;
   /**
    * playlistExpandable means the playlist comes through the manager service rather than straight
    * from the resource arrays. needsRefreshAction follows it and keeps the refresh item in the
    * menu.
    */
   private boolean playlistExpandable;
   private boolean needsRefreshAction;
   /**
    * True while the track-info dialog is meant to be showing. It is saved across recreation and
    * changes the load age in onCreate.
    */
   boolean showingTrackInfo;
   /**
    * Cleared in onStop; runCacheSync runs only while this and serviceBound are both true.
    */
   boolean serviceReady;
   /**
    * Added to every list position before it is used as a playlist index.
    */
   private int listOffset;
   /**
    * The track-info dialog's scroll offset and texts. onPrepareDialog shows each non-empty text,
    * and all of them survive recreation through the saved-state bundle.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details dialog 3 fetches; it is saved as GettingTrackInfo so a recreated screen
    * resumes the fetch.
    */
   AudioItem pendingTrackItem;
   /**
    * The running track-info fetch, cancelled in onDestroy.
    */
   TrackInfoTask trackInfoAsyncTask;
   /**
    * Last text given to setTrackTitle. The receivers compare it with no_track, and it is saved as
    * StatusText.
    */
   String statusText;
   /**
    * Null until the cache service connects; without it, cache actions fall back to start intents.
    */
   AudioCacheService audioCacheService;
   /**
    * The playlist this screen shows. The manager's broadcasts may replace it, and it is null until
    * building or loading completes.
    */
   Playlist playlist;
   CacheStore pendingPlaylistRequest;
   private Audio41180$SetRingtoneReceiver setRingtoneReceiver;
   /**
    * Looked up lazily and dropped in onStop, so the view is found again after a restart.
    */
   SeekBar seekBar;
   private ImageView backgroundImageView;
   TextView timeCurrentView;
   private TextView timeTotalView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private Audio41180$AudioServiceReceiver audioServiceReceiver;
   /**
    * Posts error runnables from onPrepareDialog so they run after that callback returns.
    */
   private final Handler mainHandler = new Handler();
   /**
    * Display rotation captured in onCreate.
    */
   private int displayRotation = -1;
   private ServiceConnection playerConnection = new AudioServiceConnection(this);
   private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
   /**
    * Blinks the elapsed time while playback is paused; startTimeBlinking and stopTimeBlinking
    * drive it.
    */
   ProgressHelper progressTimer = new ProgressHelper(new BlinkRunnable(this));
   /**
    * Posted by updateSeekBar one second ahead while the service is playing.
    */
   Runnable seekUpdateRunnable = new ProgressUpdater(this);

   /**
    * Builds the share text for one track. With a title, any artist, album and year follow in
    * parentheses in that order, separated by commas. For example, title "Psalm 23", artist "Choir"
    * and year "2011" give "Psalm 23 (Choir, 2011)". The URI is appended after a space when
    * isStream() is set. Without a name only the URI is used, or "" when that is empty too. The
    * result is always wrapped in the listening_to string.
    */
   private String buildTrackLabel(AudioItem track){
      String trackLabel = "";
      if(track != null) {
         trackLabel = track.getTitle();
         if(trackLabel != null && trackLabel.length() > 0) {
            // The locals are named one field off: title holds the artist, artist the album and
            // album the year.
            String title = track.getArtist();
            String artist = track.getAlbum();
            String album = track.getYear();
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            // Example: title "Psalm 1" with only a year "2011" takes the last branch and gives
            // "Psalm 1 (2011)"; with album "Vol 2" and year "2011" it gives "Psalm 1 (Vol 2,
            // 2011)".
            if(hasTitle || hasArtist || hasAlbum) {
               trackLabel = trackLabel + " (";
               if(hasTitle) {
                  trackLabel = trackLabel + title;
                  if(hasArtist) {
                     trackLabel = trackLabel + ", " + artist;
                  }

                  if(hasAlbum) {
                     trackLabel = trackLabel + ", " + album;
                  }
               } else if(hasArtist) {
                  trackLabel = trackLabel + artist;
                  if(hasAlbum) {
                     trackLabel = trackLabel + ", " + album;
                  }
               } else if(hasAlbum) {
                  trackLabel = trackLabel + album;
               }

               trackLabel = trackLabel + ")";
            }

            if(track.isStream()) {
               if(trackLabel.length() > 0) {
                  trackLabel = trackLabel + " ";
               }

               trackLabel = trackLabel + track.getUri();
            }
         } else {
            String url = track.getUri();
            if(url != null && url.length() > 0) {
               trackLabel = track.getUri();
            } else {
               trackLabel = "";
            }
         }
      }

      return this.getString(R.string.listening_to, new Object[]{trackLabel});
   }

   /**
    * Checks, in this order, that external storage is mounted, that a playlist exists, that
    * position names an item, that the item is not a live stream and, for a ringtone (type 1), that
    * the device has telephony. The first failure shows a long toast. Otherwise SetRingtoneService
    * gets the item, the playlist folder and the type. type must be 1, 2 or 4, because
    * getRingtoneTypeName throws for any other value in the failure toasts.
    */
   private void setRingtone(int position, int type) {
      String state = Environment.getExternalStorageState();
      // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or removed storage fails
      // here.
      if("mounted".equals(state)) {
         AudioItem calledFromActivity;
         if(this.playlist != null) {
            // An out-of-range position leaves the item null and leads to the could-not-get-item
            // toast.
            if(this.playlist.isValidIndex(position)) {
               calledFromActivity = this.playlist.getItem(position);
            } else {
               calledFromActivity = null;
            }

            if(calledFromActivity != null) {
               if(calledFromActivity.getType().isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), 1).show();
               } else if(!this.hasTelephony() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
               } else {
                  Intent i = new Intent(this, SetRingtoneService.class);
                  i.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_ITEM", calledFromActivity);
                  i.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                  i.putExtra("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(i);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), 1).show();
      }

   }

   /**
    * Asks the manager service to load the playlist saved under the same JSON file name that
    * savePlaylist and expandPlaylist use. maxAgeMillis travels as MAX_AGE_MILLISECS; callers pass
    * 86400000 (24 hours) or 0. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
    * and the latter makes the receiver expand the playlist from resources.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent i = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41180.PlaylistManager.action.LOAD", null, this, Audio41180_PlaylistManager.class);
      i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41180_playlist.json");
      i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(i);
   }

   /**
    * Shows this.playlist in the list: the first call creates the PlaylistAdapter, and later calls
    * swap the playlist into it. The scroll position saved by saveListPosition is then restored,
    * and a pending needsPlaylistSync is consumed. A null listView does nothing and leaves the sync
    * flag set.
    */
   void bindListAdapter(ListView listView) {
      if(listView != null) {
         if(this.getListAdapter() == null) {
            this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio41180));
         } else {
            PlaylistAdapter restoreView = (PlaylistAdapter)this.getListAdapter();
            if(restoreView != null) {
               restoreView.setPlaylist(this.playlist);
            }
         }

         // Activity-private preferences written by saveListPosition; with nothing saved, the list
         // starts at row 0 with offset 0.
         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            int top = prefs.getInt("listTop", 0);
            this.getListView().setSelectionFromTop(i, top);
         }

         if(this.needsPlaylistSync && this.playlist != null && this.audioService != null) {
            boolean calledFromActivity = this.playlist.matches(this.audioService.getPlaylist());
            // Reads as isStopped() || (isPaused() && !matches). Example: a service stopped on any
            // playlist starts track 0, and so does one paused on another playlist; a service
            // paused on this playlist, or playing anything, is left alone.
            if(this.audioService.isStopped() || this.audioService.isPaused() && !calledFromActivity) {
               this.playTrack(0);
            }

            // Cleared even when nothing was started, so each request syncs at most once.
            this.needsPlaylistSync = false;
         }

      }
   }

   /**
    * Any order other than SHUFFLE shows the shuffle-off icon; a missing indicator view is skipped.
    */
   private void updateShuffleIndicator(PlayOrder mode) {
      ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleIndicator != null) {
         switch(mode) {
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
    * Applies the order to the local playlist and to the service's playlist, updates the indicator,
    * stores the name under PLAYLIST_MODE for getPlaylistMode, and shows toastText when it is
    * non-empty. Switching to SHUFFLE reshuffles both lists.
    */
   private void setPlaylistMode(PlayOrder mode, String toastText) {
      if(this.playlist != null) {
         this.playlist.setPlayOrder(mode);
         if(mode == PlayOrder.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.setPlayOrder(mode);
         if(mode == PlayOrder.SHUFFLE) {
            // When the service holds this very playlist object, it was already shuffled above and
            // is not shuffled a second time. With no local playlist, the service's list is always
            // shuffled.
            boolean needsShuffle;
            if(this.playlist != null) {
               needsShuffle = servicePlaylist != this.playlist;
            } else {
               needsShuffle = true;
            }

            if(needsShuffle) {
               servicePlaylist.shuffle();
            }
         }
      }

      this.updateShuffleIndicator(mode);
      // commit writes synchronously, so getPlaylistMode on the next click already sees the new
      // mode.
      SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", 0);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * Maps each mode to its icon; an unknown mode shows repeat-off.
    */
   private void updateRepeatIndicator(RepeatMode mode) {
      ImageView repeatModeIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatModeIndicator != null) {
         switch(mode) {
         case OFF:
            repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            break;
         case ONE_TRACK:
            repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            break;
         case ALL_TRACKS:
            repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            break;
         default:
            repeatModeIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
         }

      }
   }

   /**
    * Sets the mode on the service and on the local playlist, whichever exist, then updates the
    * icon, stores the name under REPEAT_MODE for getRepeatMode, and shows toastText when it is
    * non-empty.
    */
   private void setRepeatMode(RepeatMode mode, String toastText) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.setRepeatMode(mode);
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", 0);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(toastText != null && toastText.length() > 0) {
         this.showToast(toastText);
      }

   }

   /**
    * Null or empty text shows nothing. One short Toast is created once and then reused, with its
    * text replaced before each show.
    */
   private void showToast(String text) {
      if(text != null && text.length() > 0) {
         if(this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", 0);
         }

         if(this.statusToast != null) {
            this.statusToast.setText(text);
            this.statusToast.show();
         }
      }

   }

   /**
    * Exactly one of play and pause stays visible (0 is VISIBLE, 8 is GONE). Pause shows only when
    * isPlaying is true and the service holds this playlist. Example: a service playing another
    * playlist passes isPlaying true but fails isPlayingPlaylist, so play is shown. Both views are
    * looked up once and cached in their fields.
    */
   void updatePlayPauseButtons(boolean isPlaying) {
      boolean thisIsPlaylist = isPlaying && this.isPlayingPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(thisIsPlaylist) {
            this.playButton.setVisibility(8);
         } else {
            this.playButton.setVisibility(0);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(thisIsPlaylist) {
            this.pauseButton.setVisibility(0);
         } else {
            this.pauseButton.setVisibility(8);
         }
      }

   }

   // True when the cache service holds a downloaded file for the given URI.
   boolean isCached(String uri) {
      return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
   }

   /**
    * Makes itemPosition current in the local playlist. Then, when the adapter has an item there
    * and the service is bound, it gives the service this playlist with player type 0 and auto-play
    * off and starts the service's play action with TRACK_INDEX. The list adapter must already be
    * set, because getItem is called on it without a check. Without a service, only the local index
    * changes.
    */
   void playTrack(int itemPosition) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(itemPosition);
      }

      ListAdapter adapter = this.getListAdapter();

      AudioItem item = (AudioItem)adapter.getItem(itemPosition);
      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.setPlayerType(0);
         this.audioService.setAutoPlay(false);
         Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         startIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", itemPosition);
         this.startService(startIntent);
         // Dropping the cached title view makes updateSeekBar, which sets the title only when this
         // field is null, copy the service's now-playing text again.
         this.trackTitleView = null;
         // The same start intent is reused to bind when no bind is done or pending.
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(startIntent, this.playerConnection, 1);
         } else {
            this.updateSeekBar();
         }
      }

   }

   /**
    * Hands newPlaylist to the service without losing the playing track. If the service holds a
    * playlist other than the local one, newPlaylist must be the same playlist by matches,
    * or nothing changes.
    */
   void applyPlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.checkState();
            // When the service already holds this.playlist, the index is kept as it is and only
            // the playback state is copied.
            if(servicePlaylist != this.playlist) {
               if(!servicePlaylist.matches(newPlaylist)) {
                  return;
               }

               int index = servicePlaylist.getCurrentIndex();
               // The service's own index is trusted only if its item is still the service's
               // current item. Otherwise the current item is looked up in newPlaylist, first as an
               // item and then by URI. Example: index 3 holding another item triggers the search;
               // if neither lookup finds it, index stays -1, isValidIndex fails, and newPlaylist
               // keeps its own current index.
               if(index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  index = -1;
                  AudioItem item = this.audioService.getCurrentItem();
                  if(item != null) {
                     index = newPlaylist.indexOf(item);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(item.getUri());
                     }
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // newPlaylist takes the service's playback state before it is installed.
            newPlaylist.setPlaybackState(this.audioService.getPlaybackState());
         }

         // Also reached when the service has no playlist yet, which installs newPlaylist without
         // any index work.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.setPlayerType(0);
      }

   }

   /**
    * Looks the total-time view up once and caches it; a missing view is skipped.
    */
   private void setTotalTime(String time) {
      if(this.timeTotalView == null) {
         this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.timeTotalView != null) {
         this.timeTotalView.setText(time);
      }

   }

   /**
    * Maps the type codes 1, 2 and 4 to their display names; 3 and every other value throw
    * IllegalArgumentException. onContextItemSelected maps menu group 3 to type 4, so the alarm
    * path never passes 3.
    */
   private String getRingtoneTypeName(int type) {
      String typeName;
      switch(type) {
      case 1:
         typeName = this.getString(R.string.ringtone);
         break;
      case 2:
         typeName = this.getString(R.string.notification_sound);
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      case 4:
         typeName = this.getString(R.string.alarm_sound);
      }

      return typeName;
   }

   /**
    * Caches the elapsed-time view on first use; stopTimeBlinking acts only once this field has
    * been filled.
    */
   void setCurrentTime(String time) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(time);
      }

   }

   /**
    * statusText is updated before the view lookup, so the receivers and the saved state see the
    * new text even when the title view is missing.
    */
   final void setTrackTitle(String title) {
      this.statusText = title;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }

   }

   /**
    * Builds a playlist description (path, automatic load mode, stored order and repeat, owner
    * class) and publishes it as the manager's static current playlist. It then starts the EXPAND
    * action with the four resource arrays and SAVE_AFTER_EXPANDING for the shared JSON file, and
    * shows progress. The current playlist is set first and the request is sent after it. If the
    * builder returns null, a toast is shown and the list is bound to whatever playlist the screen
    * already has.
    */
   final void expandPlaylist() {
      Intent i = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41180.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio41180_PlaylistManager.class);
      PlaylistExpander expander = new PlaylistExpander(this);
      Playlist filterPlaylist = expander.setPath("Audio41180/playlist_351892_214224_41180").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
      if(filterPlaylist != null) {
         Audio41180_PlaylistManager.setCurrentPlaylist(filterPlaylist);
         i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41180_track_files);
         i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41180_track_titles);
         i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41180_track_descriptions);
         i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41180_track_types);
         i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41180_playlist.json");
         i.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         this.startService(i);
         this.showExpandingProgress();
      } else {
         Toast.makeText(this, R.string.unable_to_expand_playlist, 1).show();
         this.bindListAdapter(this.getListView());
      }

   }

   /**
    * Reads REPEAT_MODE, defaulting to OFF when unset; a stored name that is not a RepeatMode
    * constant makes valueOf throw. The local playlist, then the service, then OFF are consulted
    * only when the preferences object is null.
    */
   final RepeatMode getRepeatMode(){
      RepeatMode mode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", 0);
      if(prefs != null) {
         mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.getRepeatMode();
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default. Only a null preferences object
    * falls back to the playlist, then the service, then SEQUENTIAL.
    */
   final PlayOrder getPlaylistMode(){
      PlayOrder mode = null;
      SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev21.urhoboaudiobible.AudioActivity", 0);
      if(prefs != null) {
         mode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
      }

      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.getPlayOrder();
         } else if(this.audioService != null) {
            mode = this.audioService.getPlayOrder();
         } else {
            mode = PlayOrder.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first visible row and the pixel offset of its top, the form in which
    * setSelectionFromTop in bindListAdapter takes them back. Example: row 12 first and scrolled 30
    * px past the top gives listIndex 12 and listTop -30. When there is a playlist, its playback
    * state name and current index are stored too.
    */
   private void saveListPosition() {
      int index = this.getListView().getFirstVisiblePosition();
      View v = this.getListView().getChildAt(0);
      // An empty list has no child, so offset 0 is stored.
      int top = v == null?0:v.getTop();
      SharedPreferences prefs = this.getPreferences(0);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putInt("listIndex", index);
            editor.putInt("listTop", top);
            if(this.playlist != null) {
               editor.putString("playerState", this.playlist.getPlaybackState().name());
               editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }

   }

   /**
    * True when the service holds the same playlist as this screen by matches, whatever its
    * playback state. Many controls talk to the service only in that case.
    */
   final boolean isPlayingPlaylist(){
      return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
   }

   /**
    * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, so devices without a phone radio return
    * false; a missing manager counts as having telephony.
    */
   private boolean hasTelephony(){
      TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
      return tm == null || tm.getPhoneType() != 0;
   }

   /**
    * Builds the text/plain share intent, trying these sources in order. First, the service's
    * now-playing text, when the player is prepared and the text is not the no_track placeholder;
    * the current item's URI is appended if isStream() is set. Next, the label of the local
    * current track. Last, the action bar title.
    */
   private Intent createShareIntent(){
      String subject = "";
      if(this.audioService != null && this.audioService.isPrepared()) {
         String trackLabelText = this.audioService.getNowPlayingText();
         // The no_track placeholder is never shared as a title.
         if(trackLabelText != null && trackLabelText.length() > 0 && !trackLabelText.equals(this.getString(R.string.no_track))) {
            subject = this.getString(R.string.listening_to, new Object[]{trackLabelText});
         }

         AudioItem releaseDialogs = this.audioService.getCurrentItem();
         if(releaseDialogs != null && releaseDialogs.isStream()) {
            if(subject.length() > 0) {
               subject = subject + " ";
            }

            subject = subject + releaseDialogs.getUri();
         }
      } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
         subject = this.buildTrackLabel(this.playlist.getCurrentItem());
      }

      // Reached when the service path produced nothing, for example a prepared player whose text
      // is the placeholder and whose item is not a stream.
      if(subject.length() == 0) {
         subject = this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.actionBarTheme)});
      }

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", subject);
      return shareIntent;
   }

   /**
    * Puts an indeterminate spinner into the refresh menu item. Before that item exists, the
    * request is kept in progressPending and replayed by onCreateOptionsMenu.
    */
   private void showExpandingProgress() {
      if(this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         this.progressPending = false;
      } else {
         this.progressPending = true;
      }

   }

   /**
    * Restores the refresh item's normal view and also cancels a progress request that is still
    * pending.
    */
   final void hideExpandingProgress() {
      if(this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(null);
      }

      this.progressPending = false;
   }

   // Stops the blinking of the elapsed time and shows it again.
   void stopTimeBlinking() {
      // Acts only once setCurrentTime or another caller has cached the elapsed-time view.
      if(this.progressTimer != null && this.timeCurrentView != null) {
         this.progressTimer.stop();
         this.timeCurrentView.setVisibility(0);
      }
   }

   // Lets the elapsed time blink while playback is paused.
   void startTimeBlinking() {
      if(this.progressTimer != null) {
         this.progressTimer.start();
      }
   }

   /**
    * Puts the seek bar and the elapsed time back to zero; the Stopped state uses it.
    */
   void resetPlaybackPosition() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * The icons follow the stored preferences, not the playlist's own modes.
    */
   void refreshModeIndicators() {
      this.updateShuffleIndicator(this.getPlaylistMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * Looks the seek bar up on every call, because onStop drops it. The bar is enabled only while
    * the service holds this playlist. A prepared player then supplies the maximum (its duration),
    * the position, the elapsed and total times and, while playing, a progress update posted 1000
    * ms ahead. Each call installs a new SeekBarListener and sets the play/pause buttons from
    * isPlaying.
    */
   final void updateSeekBar(){
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

      if(this.seekBar != null) {
         if(this.audioService != null && this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is copied from the service only when the title view is not cached,
               // which playTrack and onStop arrange.
               if(this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int currentPosition = this.audioService.getPosition();
               // -1 is treated as unknown: the bar goes to 0 and the text to 0:00, and the same
               // rule applies to the duration below.
               if(currentPosition != -1) {
                  this.seekBar.setProgress(currentPosition);
                  this.setCurrentTime(TimeFormatter.format(currentPosition));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if(duration != -1) {
                  this.setTotalTime(TimeFormatter.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.seekUpdateRunnable, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }else{
            this.seekBar.setEnabled(false);
         }

      }
   }

   /**
    * Publishes this.playlist as the manager's current playlist, then starts the SAVE action for
    * the shared JSON file.
    */
   final void savePlaylist(){
      Intent intent = new Intent("com.dalvitix.dev21.urhoboaudiobible.Audio41180.PlaylistManager.action.SAVE", null, this, Audio41180_PlaylistManager.class);
      intent.putExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.FILENAME", "Audio41180_playlist.json");
      Audio41180_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data){
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed(){
      // The tracker is told before super handles the back press.
      LifecycleTracker.onBackPressed(this);
      super.onBackPressed();
   }

   @Override
   public void onClick(View v){
      if(v != null) {
         int id = v.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.setPlayerType(0);
               Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               playIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
               playIntent.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
               this.startService(playIntent);
               Analytics.trackEvent("Audio", "Play", "Audio41180");
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
               this.startService(pauseIntent);
            }

         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
               this.startService(stopIntent);
            }

         } else if(id == R.id.prev) {
            // Another playlist playing in the service is left untouched; only the local current
            // index moves.
            if(this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }  else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.advance(AdvanceReason.MANUAL);
               BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
         } else if(id == R.id.indicator_shuffle_box) {
            // The stored preference, not the playlist, decides which way the toggle goes.
            if(this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
               this.setPlaylistMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat_box) {
            RepeatMode mode = this.getRepeatMode();
            switch(mode) {
            case OFF:
               this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }

      }
   }

   @Override
   public boolean onContextItemSelected(android.view.MenuItem item){
      boolean isSelected;
      int id = item.getItemId();
      if(id != -1) {
         id += this.listOffset;
         switch(item.getGroupId()) {
         case 1:
            if(this.ringtoneEnabled) {
               this.setRingtone(id, 1);
            }
            break;
         case 2:
            if(this.notificationSoundEnabled) {
               this.setRingtone(id, 2);
            }
            break;
         case 3:
            if(this.alarmSoundEnabled) {
               this.setRingtone(id, 4);
            }
            break;
         case 4:
            if(this.shareEnabled) {
               Intent shareIntent = null;
               if(this.playlist != null) {
                  AudioItem trackLabel = this.playlist.getItem(id);
                  if(trackLabel != null) {
                     String shareText = this.buildTrackLabel(trackLabel);
                     // Fallback when the label comes back empty: the action bar title wrapped in
                     // listening_to.
                     if(shareText.length() == 0) {
                        shareText = this.getString(R.string.listening_to, new Object[]{ActionBarHelper.getTitle(this, this.actionBarTheme)});
                     }

                     shareIntent = new Intent("android.intent.action.SEND");
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, 1).show();
               }

               if(shareIntent != null) {
                  this.startActivity(shareIntent);
               }
            }
            break;
         case 6:
            if(this.playlist != null) {
               AudioItem trackLabel1 = this.playlist.getItem(id);
               if(trackLabel1 != null) {
                  trackLabel1.getType().isLiveStream();
                  this.pendingTrackItem = trackLabel1;
                  // Showing progress dialog 3 makes onPrepareDialog start the fetch for
                  // pendingTrackItem.
                  this.showDialog(3);
               }
            }
            break;
         case 11:
            if(this.playlist != null) {
               AudioItem trackLabel1 = this.playlist.getItem(id);
               // Live streams and items not marked downloadable are skipped. A bound cache service
               // downloads directly; otherwise a DOWNLOAD start intent carries the URI with
               // AUTOPLAY true.
               if(trackLabel1 != null && trackLabel1.isDownloadable() && !trackLabel1.getType().isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(trackLabel1.getUri(), false, true);
                  } else {
                     Intent remote = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     remote.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", trackLabel1.getUri());
                     remote.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", true);
                     this.startService(remote);
                  }

                  Analytics.trackEvent("Audio", "Play", "Audio41180");
               }
            }
            break;
         case 12:
            if(this.playlist != null) {
               AudioItem trackLabel1 = this.playlist.getItem(id);
               // Same as group 11 but without auto-play.
               if(trackLabel1 != null && trackLabel1.isDownloadable() && !trackLabel1.getType().isLiveStream()) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(trackLabel1.getUri(), false, false);
                  } else {
                     Intent remote1 = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     remote1.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", trackLabel1.getUri());
                     remote1.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.AUTOPLAY", false);
                     this.startService(remote1);
                  }
               }
            }
            break;
         case 13:
            if(this.playlist != null && this.audioCacheService != null) {
               AudioItem trackLabel1 = this.playlist.getItem(id);
               if(trackLabel1 != null) {
                  this.audioCacheService.cancelDownload(trackLabel1.getUri());
               }
            }
            break;
         case 14:
            this.playTrack(id);
            Analytics.trackEvent("Audio", "Play", "Audio41180");
            break;
         case 15:
            this.playTrack(id);
            Analytics.trackEvent("Audio", "Play", "Audio41180");
            break;
         case 16:
            if(this.audioService != null && this.playlist != null) {

               // Pause is sent only when the service holds this playlist and id is its current
               // index; other rows do nothing.
               boolean isActive1 = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
               if(isActive1) {
                  this.audioService.setPlayerType(0);
                  this.audioService.setAutoPlay(false);
                  Intent onPlayliststate = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                  this.startService(onPlayliststate);
               }
            }
            break;
         case 17:
            if(this.audioService != null && this.playlist != null) {

               boolean undownloadable1 = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
               if(undownloadable1) {
                  this.audioService.setPlayerType(0);
                  this.audioService.setAutoPlay(false);
                  Intent intent3 = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                  this.startService(intent3);
               }
            }
            break;
         case 18:
            if(this.audioService != null && this.playlist != null) {
               boolean undownloadable = false;
               // For the service's current track, the player also seeks to 0. Any other track only
               // loses its stored cache progress, which needs the cache service. The rows are
               // redrawn only when something changed.
               boolean isActive = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id);
               if(isActive) {
                  this.audioService.setPlayerType(0);
                  this.audioService.setAutoPlay(false);
                  this.audioService.seekTo(0);
                  if(this.audioCacheService != null) {
                     this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                  }

                  undownloadable = true;
               } else if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(id), 0);
                  undownloadable = true;
               }

               if(undownloadable) {
                  BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                  if(adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19:
            if(this.playlist != null) {
               AudioItem trackLabel1 = this.playlist.getItem(id);
               if(trackLabel1 != null) {
                  // A bound cache service deletes directly; otherwise a DELETE start intent
                  // carries the URI.
                  if(this.audioCacheService != null) {
                     this.audioCacheService.deleteItem(trackLabel1.getUri());
                  } else {
                     Intent remote2 = new Intent("com.dalvitix.dev21.urhoboaudiobible.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                     remote2.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.FROM_URI", trackLabel1.getUri());
                     this.startService(remote2);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
         }

         isSelected = true;
      } else {
         isSelected = super.onContextItemSelected(item);
      }

      return isSelected;
   }


   @Override
   public void onCreate(Bundle savedState) {
      // Sets up the screen once: inflates the music controls into their stub, wires every control
      // to onClick, sets up the action bar and context menu, loads the background, restores saved
      // state, and then obtains the playlist. Volume keys are tied to the music stream (3 is
      // AudioManager.STREAM_MUSIC).
      super.onCreate(savedState);
      this.setContentView(R.layout.audio_list);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         // -1 is View.NO_ID, so the inflated controls keep the ids of their own layout.
         stub.setInflatedId(-1);
         View trackTitleOverlayView = stub.inflate();
         if(trackTitleOverlayView == null) {
            stub.setVisibility(8);
         } else {
            TextView trackTitleOverlayView1 = (TextView)trackTitleOverlayView.findViewById(R.id.track_title);
            if(trackTitleOverlayView1 != null) {
               // A colour string the parser rejects leaves the layout's own colour.
               try {
                  trackTitleOverlayView1.setTextColor(ColorParser.parse("#bebebe"));
               } catch (IllegalArgumentException e) {
                  ;
               }
            }
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      View shuffleIndicatorBox = this.findViewById(R.id.indicator_shuffle_box);
      if(shuffleIndicatorBox != null) {
         shuffleIndicatorBox.setOnClickListener(this);
      }

      View repeatIndicatorBox = this.findViewById(R.id.indicator_repeat_box);
      if(repeatIndicatorBox != null) {
         repeatIndicatorBox.setOnClickListener(this);
      }

      Analytics.init(this);
      if(this.actionBarTheme == -1) {
         this.actionBarTheme = ActionBarHelper.getThemeIndex(this);
      }

      ActionBar actionBar = this.getSupportActionBar();
      if(actionBar != null) {
         ActionBarHelper.setup(actionBar, false, actionBarConfigurator.shouldUseHomeAsUp(this, "list"));
         ActionBarHelper.applyTheme(this, actionBar, this.actionBarTheme);
      }

      ListView listView = this.getListView();
      this.registerForContextMenu(listView);
      this.backgroundImageView = (ImageView)this.findViewById(R.id.background_image);
      if(this.backgroundImageView != null) {
         ImageLoader.load(this.backgroundImageView, this.getResources(), R.drawable.audio41180_background_image);
      }

      boolean hasRestoredTrackInfo = false;
      if(savedState != null) {
         this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
         hasRestoredTrackInfo = this.showingTrackInfo;
         // A track still being fetched also counts as restored track-info state.
         this.pendingTrackItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            hasRestoredTrackInfo = true;
         }

         this.trackInfoTitle = savedState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedState.getString("TrackInfoArtist");
         this.trackInfoYear = savedState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedState.getString("StatusText");
         // The restored title is shown at once, before any service reports.
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.progressPending = savedState.getBoolean("StartProgressWhenActionReady");
         this.needsRefreshAction = savedState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      }

      this.needsPlaylistSync = false;
      // When the manager is not busy, an expandable playlist is loaded from its saved file, while
      // a plain one is built synchronously from the four resource arrays and bound at once. When
      // the manager is busy, the result arrives later by broadcast, so only the flags and the
      // progress indicator are restored.
      if(!Audio41180_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio41180_track_types, R.array.Audio41180_track_files);
         if(this.playlistExpandable) {
            this.needsRefreshAction = true;
            // Example: a fresh start with no track-info state passes 86400000 ms (24 hours); a
            // recreation with track info showing or being fetched passes 0.
            long callingActivity = !this.showingTrackInfo && !hasRestoredTrackInfo?86400000L:0L;
            this.loadPlaylist(callingActivity);
         } else {
            PlaylistExpander expander = new PlaylistExpander(this);
            Playlist callingActivity1 = expander.setPath("Audio41180/playlist_351892_214224_41180").setResources(this, R.array.Audio41180_track_files, R.array.Audio41180_track_titles, R.array.Audio41180_track_descriptions, R.array.Audio41180_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
            this.playlist = callingActivity1;

            this.bindListAdapter(listView);
         }
      } else {
         if(savedState == null) {
            // On a recreation these flags already came from the bundle.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio41180_track_types, R.array.Audio41180_track_files);
            this.needsRefreshAction = this.playlistExpandable;
         }

         if(Audio41180_PlaylistManager.isExpanding(this)) {
            this.showExpandingProgress();
         }
      }

      this.setVolumeControlStream(3);
      LifecycleTracker.onCreate(this);
      ActivityMonitor.register(this);
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      // Builds the per-row menu only for a position that maps to a playlist index. Each entry
      // stores the raw list position as its id and its action as its group, which
      // onContextItemSelected decodes; the ringtone entry also needs telephony.
      super.onCreateContextMenu(menu, v, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      int itemPosition = info.position + this.listOffset;
      if(this.playlist != null && this.playlist.isValidIndex(itemPosition)) {
         AudioItem trackItem = this.playlist.getItem(itemPosition);
         if(trackItem != null) {
            menu.setHeaderTitle(trackItem.getTitle());
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);

         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationSoundEnabled) {
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmSoundEnabled) {
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Dialog 0 is the about dialog, 2 the track-info view kept in trackInfoView for
      // onPrepareDialog, and 3 a cancellable spinner whose cancel goes to CancelTaskListener; all
      // other ids go to super.
      Object dialog;
      switch(id) {
      case 0:
         dialog = AboutDialogs.createAboutDialog(this);
         break;
      case 1:
      case 4:
      default:
         dialog = super.onCreateDialog(id);
         break;
      case 2:
         LayoutInflater progress = LayoutInflater.from(this);
         this.trackInfoView = progress.inflate(R.layout.audio_track_info, null);
         dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DismissClickListener(this)).setOnCancelListener(new CancelDismissListener(this)).create();
         break;
      case 3:
         ProgressDialog progress1 = new ProgressDialog(this);
         dialog = progress1;
         progress1.setMessage(this.getString(R.string.getting_track_info));
         progress1.setIndeterminate(true);
         progress1.setOnCancelListener(new CancelTaskListener(this));
      }

      return (Dialog)dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The share provider gets an intent built from the current track at menu creation time. The
      // refresh item is kept only while needsRefreshAction is set, and a progress request made
      // earlier is applied once the item exists.
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareProviderEnabled) {
         MenuItem calledFromActivity = menu.findItem(R.id.share);
         if(calledFromActivity != null) {
            ShareActionProvider shareProvider = (ShareActionProvider)calledFromActivity.getActionProvider();
            shareProvider.setShareHistoryFileName("share_history.xml");
            shareProvider.setShareIntent(this.createShareIntent());
         }
      } else {
         menu.removeItem(R.id.share);
      }

      ActionBarHelper.addMenuItems(inflater, menu);
      if(!this.needsRefreshAction) {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      } else {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.progressPending) {
            this.showExpandingProgress();
         }
      }

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   protected void onDestroy() {
      // Cancels the track-info fetch, drops the pending item and the service reference, and clears
      // both background drawables of the image view.
      LifecycleTracker.onDestroy(this);
      super.onDestroy();
      AudioService player = this.audioService;
      if(this.trackInfoAsyncTask != null) {
         this.trackInfoAsyncTask.cancel(true);
         this.trackInfoAsyncTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      if(this.backgroundImageView != null) {
         this.backgroundImageView.setImageDrawable(null);
         this.backgroundImageView.setBackgroundDrawable(null);
         this.backgroundImageView = null;
      }

   }

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      // listOffset turns the row into a playlist index; a negative result is ignored.
      int index = this.listOffset + position;
      if(index >= 0) {
         this.playTrack(index);
         Analytics.trackEvent("Audio", "Play", "Audio41180");
      }

      super.onListItemClick(l, v, position, id);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // Items that leave handled false, such as the shuffle items, still go through
      // ActionBarHelper and super. The result is true if any of the three handled the item.
      boolean handled = false;
      switch(item.getItemId()) {
      case R.id.stop:
         if(this.audioService != null) {
            Intent playlistMgr = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(playlistMgr);
         }

         handled = true;
         break;
      case R.id.share:
         this.startActivity(this.createShareIntent());
         handled = true;
         break;
      case R.id.refresh:
         // The list position is saved first so bindListAdapter can restore it once the expanded
         // playlist arrives.
         this.saveListPosition();
         this.expandPlaylist();
         Analytics.trackEvent("Audio", "Refresh", "Audio41180");
         Analytics.logEvent("Audio", "Refresh", (String)null);
         handled = true;
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(PlayOrder.SHUFFLE, (String)null);
         break;
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(PlayOrder.SEQUENTIAL, (String)null);
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.OFF, (String)null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ONE_TRACK, (String)null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(RepeatMode.ALL_TRACKS, (String)null);
            handled = true;
         }
         break;
      case R.id.goto_current_track:
         if(this.playlist != null) {
            AudioService player = this.audioService;
         }

         Toast.makeText(this, R.string.no_current_track, 1).show();
         handled = true;
         break;
      default:
         break;
      }

      if(!handled && !ActionBarHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
         handled = false;
      } else {
         handled = true;
      }

      return handled;
   }

   @Override
   protected void onPause() {
      LifecycleTracker.onPause(this);
      super.onPause();
      // The list position is saved on each pause so bindListAdapter can restore it.
      this.saveListPosition();
      this.retainingInstance = false;

   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleTextView != null) {
               if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleTextView.setText(this.trackInfoTitle);
               } else {
                  titleTextView.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeadingView != null) {
                  artistHeadingView.setVisibility(0);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(0);
               }

               if(artistTextView != null) {
                  artistTextView.setText(this.trackInfoArtist);
                  artistTextView.setVisibility(0);
               }
            } else {
               if(artistHeadingView != null) {
                  artistHeadingView.setVisibility(8);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(8);
               }

               if(artistTextView != null) {
                  artistTextView.setVisibility(8);
               }
            }

            View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeadingView != null) {
                  albumHeadingView.setVisibility(0);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(0);
               }

               if(albumTextView != null) {
                  albumTextView.setText(this.trackInfoAlbum);
                  albumTextView.setVisibility(0);
               }
            } else {
               if(albumHeadingView != null) {
                  albumHeadingView.setVisibility(8);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(8);
               }

               if(albumTextView != null) {
                  albumTextView.setVisibility(8);
               }
            }

            View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeadingView != null) {
                  yearHeadingView.setVisibility(0);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(0);
               }

               if(yearTextView != null) {
                  yearTextView.setText(this.trackInfoYear);
                  yearTextView.setVisibility(0);
               }
            } else {
               if(yearHeadingView != null) {
                  yearHeadingView.setVisibility(8);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(8);
               }

               if(yearTextView != null) {
                  yearTextView.setVisibility(8);
               }
            }

            View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(0);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(0);
               }

               if(shoutcastTextView != null) {
                  shoutcastTextView.setText(this.trackInfoShoutcast);
                  shoutcastTextView.setVisibility(0);
               }
            } else {
               if(shoutcastHeadingView != null) {
                  shoutcastHeadingView.setVisibility(8);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(8);
               }

               if(shoutcastTextView != null) {
                  shoutcastTextView.setVisibility(8);
               }
            }

            View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(0);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(0);
               }

               if(descriptionTextView != null) {
                  descriptionTextView.setText(this.trackInfoDescription);
                  descriptionTextView.setVisibility(0);
                  ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Posted to the scroll view, so the runnable runs on a later pass of the main
                     // thread rather than inside this callback.
                     scrollView.post(new ScrollRunnable(this, scrollView));
                  }
               }
            } else {
               if(descriptionHeadingView != null) {
                  descriptionHeadingView.setVisibility(8);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(8);
               }

               if(descriptionTextView != null) {
                  descriptionTextView.setVisibility(8);
               }
            }
         }
      } else if(id == 3) {
         AudioItem trackItem = this.pendingTrackItem;
         if(trackItem != null) {
            // Live streams use TrackInfoFetchTask on the URI, and files packaged in assets use an
            // AssetFileDescriptor. All other items use ItemTrackInfoTask on the URI.
            if(trackItem.getType().isLiveStream()) {
               this.pendingTrackItem = trackItem;
               StreamInfoCallback asset = new StreamInfoCallback(this, trackItem);
               TrackInfoFetchTask callback = new TrackInfoFetchTask(asset);
               this.trackInfoAsyncTask = callback;
               callback.execute(new String[]{trackItem.getUri()});
            } else {
               this.pendingTrackItem = trackItem;
               MetadataCallback asset1 = new MetadataCallback(this, trackItem);
               if(trackItem.isAsset()) {
                  AssetInfoTask callback1 = new AssetInfoTask(asset1);
                  this.trackInfoAsyncTask = callback1;

                  try {
                     String path = trackItem.getUri();
                     // Asset paths are relative to the playlist folder. Example: folder "tracks"
                     // and URI "a.mp3" open "tracks/a.mp3"; a null or empty folder opens the URI
                     // as it is.
                     String trackUri = (this.playlist != null) ? this.playlist.getFolder() : null;
                     if(trackUri != null && !"".equals(trackUri)) {
                        path = trackUri + "/" + path;
                     }

                     AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                     callback1.execute(new AssetFileDescriptor[]{descriptor});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.trackInfoAsyncTask = null;
                     this.pendingTrackItem = null;
                     if(this.mainHandler != null) {
                        this.mainHandler.post(new TrackInfoErrorRunnable(this, trackItem));
                     }
                  }
               } else {
                  ItemTrackInfoTask callback2 = new ItemTrackInfoTask(asset1);
                  this.trackInfoAsyncTask = callback2;
                  callback2.execute(new String[]{trackItem.getUri()});
               }
            }
         } else {
            // With no pending item, an error toast is posted and the failure is logged.
            if(this.mainHandler != null) {
               this.mainHandler.post(new ToastErrorRunnable(this));
            }

            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
         }
      } else if(id == 0) {
         AboutDialogs.refreshAnalyticsNotice(dialog);
      }

   }

   /** Track info: forgets the finished or cancelled fetch. */
   static void clearTrackInfoState(Audio41180 audio) {
      audio.trackInfoAsyncTask = null;
   }

   /** Track info: new fields are shown from the top of the dialog. */
   static void updateTrackInfoViews(Audio41180 audio) {
      audio.trackInfoScrollY = 0;
   }

   /** Track info: the fetched item is no longer pending. */
   static void resetTrackInfoLayout(Audio41180 audio) {
      audio.pendingTrackItem = null;
   }

   /** Helpers: the debug flag, read after a seek bar refresh. */
   static boolean refreshSeekState() {
      return debugEnabled;
   }

   /** Helpers: the screen's tag, handed to the service's auto-play setting on binding. */
   static boolean getListPosition() {
      return debugEnabled;
   }

   /** Binding to a paused service: the play button and the blinking elapsed time. */
   static void refreshPausedState(Audio41180 audio) {
      audio.updatePlayPauseButtons(false);
      audio.startTimeBlinking();
   }

   /** Binding: replays the one-shot playlist sync deferred until the service was bound. */
   static void restorePlaylistSync(Audio41180 audio) {
      audio.bindListAdapter(audio.getListView());
   }

   /** Binding: the list shows the rows of the synced playlist. */
   static void restorePlaylistView(Audio41180 audio) {
      BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
      if(adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }

   /** Last step of every binding: the mode indicators and the rows' cache state. */
   static void finishServiceBinding(Audio41180 audio) {
      audio.refreshModeIndicators();
      audio.runCacheSync();
   }

   /** The cache service is gone: its sync stops and the rows are redrawn. */
   static void handleCacheDisconnect(Audio41180 audio) {
      if(audio.trackInfoTask != null) {
         audio.trackInfoTask.cancel(true);
         audio.trackInfoTask = null;
      }

      restorePlaylistView(audio);
   }

   /**
    * Once both services are bound, reconciles the cache entries with the playlist and the player,
    * so each row shows its track's cache state. A sync still running is replaced.
    */
   void runCacheSync() {
      if(this.serviceBound && this.serviceReady) {
         // Only the newest task is kept in the field; the older one is cancelled first.
         if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
         }

         this.trackInfoTask = new CacheSyncTask();
         this.trackInfoTask.audio = this;
         // The adapter must be the PlaylistAdapter that bindListAdapter installs; it receives the
         // cache service before the task starts.
         if(this.getListAdapter() != null) ((PlaylistAdapter) this.getListAdapter()).initCache(this.audioCacheService);
         this.trackInfoTask.execute();
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
      int id;
      if(shuffleModeMenuItem != null) {
         SubMenu scrollView = shuffleModeMenuItem.getSubMenu();
         if(scrollView != null) {
            if(this.getPlaylistMode() == PlayOrder.SEQUENTIAL) {
               id = R.id.shuffle_mode_off;
            } else {
               id = R.id.shuffle_mode_on;
            }

            shuffleModeMenuItem = scrollView.findItem(id);
            if(shuffleModeMenuItem != null) {
               shuffleModeMenuItem.setChecked(true);
            }
         }
      }

      shuffleModeMenuItem = menu.findItem(R.id.repeat_mode);
      if(shuffleModeMenuItem != null) {
         SubMenu scrollView1 = shuffleModeMenuItem.getSubMenu();
         if(scrollView1 != null) {
            RepeatMode id1 = this.getRepeatMode();
            switch(id1) {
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
            }

            shuffleModeMenuItem = scrollView1.findItem(id);
            if(shuffleModeMenuItem != null) {
               shuffleModeMenuItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart() {
      // Only an expandable playlist is refreshed: status EXPANDED re-expands from resources, SAVED
      // reloads the file with the 24-hour limit, and other statuses do nothing.
      super.onRestart();
      if(this.playlistExpandable) {
         LifecycleTracker.onRestart();
         PlaylistStatus status = Audio41180_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState) {
      // Holds the list state until onResume, when the list view takes it.
      super.onRestoreInstanceState(savedState);
      this.listState = savedState.getParcelable("listState");
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Applied once, then dropped so later resumes keep the current scroll.
      if(this.listState != null) {
         this.getListView().onRestoreInstanceState(this.listState);
         this.listState = null;
      }

      LifecycleTracker.onResume(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      // Marks a recreation for a configuration change; the next onPause clears it.
      this.retainingInstance = true;
      return super.onRetainNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // Saves everything onCreate reads back, under the same keys, plus the list scroll state. The
      // dialog scroll offset is refreshed from the view only while track info is showing.
      super.onSaveInstanceState(outState);
      this.listState = this.getListView().onSaveInstanceState();
      outState.putParcelable("listState", this.listState);
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
      outState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);

   }

   @Override
   protected void onStart() {
      // Binds the player with its START action and player type 0 unless a bind is done or pending,
      // binds the cache service, registers the three receivers (each only when not already
      // registered), and refreshes the seek bar. onStop sets the receivers to null, so each start
      // registers fresh ones.
      super.onStart();
      LifecycleTracker.onStart(this);
      ActionBarHelper.updateActionBar(this.getSupportActionBar(), this.actionBarTheme);
      this.streamType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent service = new Intent("com.dalvitix.dev21.urhoboaudiobible.audio.action.START", null, this, AudioService.class);
         service.putExtra("com.dalvitix.dev21.urhoboaudiobible.extra.PLAYER_TYPE", 0);
         this.bindService(service, this.playerConnection, 1);
      }

      // The cache service is bound beside the audio service. Once both are bound, the rows show
      // their tracks' cache state.
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);

      IntentFilter filter;
      if(this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.broadcast.STATE_CHANGED");
         filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.POSITION_CHANGED");
         filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.TRACK_CHANGED");
         filter.addAction("com.dalvitix.dev21.urhoboaudiobible.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio41180$AudioServiceReceiver(this);
         if(this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.dalvitix.dev21.urhoboaudiobible.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new Audio41180$SetRingtoneReceiver(this);
         if(this.setRingtoneReceiver != null) {
            this.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         filter = new IntentFilter("com.dalvitix.dev21.urhoboaudiobible.Audio41180.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41180.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.dalvitix.dev21.urhoboaudiobible.Audio41180.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Audio41180$PlaylistManagerReceiver(this);
         if(this.playlistManagerReceiver != null) {
            this.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      this.updateSeekBar();
      Analytics.activityStart(this, "Audio");
   }

   @Override
   protected void onStop() {
      // Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
      // sync, unbinds both services, unregisters the receivers, and drops the cached title and
      // seek-bar views. The player is unbound only when a bind was done or requested, while the
      // cache service is unbound every time, matching its unconditional bind in onStart. Clearing
      // serviceReady stops runCacheSync until the next bind.
      super.onStop();
      if(this.playlistExpandable && !Audio41180_PlaylistManager.isSaving(this)) {
         this.savePlaylist();
      }

      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      this.unbindService(this.cacheServiceConnection);
      this.serviceReady = false;

      if(this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      this.trackTitleView = null;
      this.seekBar = null;
      this.hideExpandingProgress();
      LifecycleTracker.onStop(this);
      Analytics.activityStop(this);
   }

   @Override
   protected void onUserLeaveHint() {
      AudioService player = this.audioService;
   }

}
