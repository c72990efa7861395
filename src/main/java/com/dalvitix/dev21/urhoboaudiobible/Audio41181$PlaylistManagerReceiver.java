/*
 * Applies the playlist manager's broadcasts to the activity. LOADED and EXPANDED take the playlist
 * the manager published statically and override its modes with the saved preferences. They hand it
 * to the service when the service is idle or holds the old playlist, then rebind the list and mode
 * icons. LOADED also saves the playlist and refreshes the seek bar. NOT_LOADED starts an
 * expansion, whose answer comes back here as EXPANDED or ERROR. SAVED is ignored, and ERROR only
 * hides the spinner.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes results from Audio41181_PlaylistManager. Loaded and expanded playlists come through the
 * static getCurrentPlaylist, not through the intent.
 */
public class Audio41181$PlaylistManagerReceiver extends BroadcastReceiver {
   final Audio41181 activity;

   public Audio41181$PlaylistManagerReceiver(Audio41181 activity) {
      this.activity = activity;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Computed before activity.playlist is replaced, because it compares the service playlist
         // with the old one. A service without a playlist counts as active.
         boolean isPlayerActive = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
         // The modes come from preferences and override those stored with the loaded playlist.
         RepeatMode repeatMode = this.activity.getRepeatMode();
         PlayOrder sharedPrefs = this.activity.getPlaylistMode();
         // This is null when nothing was published, and the broadcast then changes nothing on
         // screen.
         Playlist loadedPlaylist = Audio41181_PlaylistManager.getCurrentPlaylist();
         if(loadedPlaylist != null) {
            this.activity.playlist = loadedPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlayOrder(sharedPrefs);
            // activity.playlist already points at the loaded list here. So applyPlaylist carries
            // the service's track index over when the service still holds a different playlist
            // that matches it.
            this.activity.applyPlaylist(this.activity.playlist);
            this.activity.bindListAdapter(this.activity.getListView());
            this.activity.refreshModeIndicators();
            // Writes the preference modes back to Audio41181_playlist.json. The EXPANDED branch
            // skips this step because expandPlaylist asks the manager to save after expanding.
            this.activity.savePlaylist();
            if(isPlayerActive) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               // 0 is the player type the play button sends.
               this.activity.audioService.setPlayerType(0);
            }

            this.activity.updateSeekBar();
            // A paused player gets the blinking elapsed time back.
            if(this.activity.audioService != null && this.activity.isPlaybackReady() && this.activity.audioService.getPlaybackState() == PlaybackState.Paused) {
               this.activity.startTimeBlinking();
            }
         }

      } else if("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // A failed load falls back to rebuilding the playlist from the resource arrays.
         this.activity.expandPlaylist();
      } else if("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         // Same rule as in the LOADED branch, checked before activity.playlist is replaced.
         boolean activePlaylist = this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().matches(this.activity.playlist));
         RepeatMode repeatMode = this.activity.getRepeatMode();
         PlayOrder sharedPrefs = this.activity.getPlaylistMode();
         Playlist expandedPlaylist = Audio41181_PlaylistManager.getCurrentPlaylist();
         if(expandedPlaylist != null) {
            this.activity.playlist = expandedPlaylist;
            this.activity.playlist.setRepeatMode(repeatMode);
            this.activity.playlist.setPlayOrder(sharedPrefs);
            this.activity.applyPlaylist(this.activity.playlist);
            this.activity.bindListAdapter(this.activity.getListView());
            this.activity.refreshModeIndicators();
            if(activePlaylist) {
               this.activity.audioService.setPlaylist(this.activity.playlist);
               this.activity.audioService.setPlayerType(0);
            }
         }

         // The spinner is hidden even when no playlist came back.
         this.activity.hideExpandingProgress();
      } else if(!"com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         // SAVED is dropped by the negated check above, and any other unknown action does nothing.
         if("com.dalvitix.dev21.urhoboaudiobible.Audio41181.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Only ERROR_EXPANDING needs action. valueOf throws on an unknown status name.
            String intentStatus = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
            if(intentStatus != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(intentStatus);
               switch(status) {
               case ERROR_EXPANDING:
                  this.activity.hideExpandingProgress();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }
}
