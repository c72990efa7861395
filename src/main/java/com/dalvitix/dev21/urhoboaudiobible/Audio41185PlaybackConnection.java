/*
 * Connects the activity to the playback service: stores it, refreshes the seek bar and views,
 * handles a paused state, reconciles the two playlists and resumes saved playback when needsResume
 * is set. finishServiceSetup runs last on every connection, even when the activity has no
 * playlist.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio41185PlaybackConnection implements ServiceConnection {
  final Audio41185 activity;

  Audio41185PlaybackConnection(Audio41185 activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder) {
    this.activity.audioService = ((AudioService)((ServiceBinder)binder).getService());
    this.activity.serviceConnected = true;
    this.activity.updateSeekBar();
    this.activity.refreshPlaybackViews();
    if (this.activity.audioService.getPlaybackState() == PlaybackState.Paused)
      this.activity.handlePausedState();
    if ((this.activity.playlist != null) && (this.activity.audioService != null)) {
      Playlist playlist = this.activity.audioService.getPlaylist();
      // A non-empty service playlist that matches replaces the activity's one and sets player
      // type 0. An empty or absent one is filled from the activity.
      if ((playlist != null) && (playlist.size() != 0)) {
        // A non-empty service playlist that does not match leaves both playlists as they are and
        // skips setPlayerType and setAutoPlay.
        if (this.activity.playlist.matches(playlist)) {
          this.activity.playlist = playlist;
          this.activity.audioService.setPlayerType(0);
          this.activity.audioService.setAutoPlay(this.activity.getSavedPlayOrder());
          this.activity.getSavedPlayOrder();
          // The adapter is pointed at the service's instance, so the list shows the object being
          // played.
          PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
          if (adapter != null)
            adapter.setPlaylist(playlist);
        }
      }
      else {
        this.activity.audioService.setPlaylist(this.activity.playlist);
        this.activity.audioService.setPlayerType(0);
        this.activity.audioService.setAutoPlay(this.activity.getSavedPlayOrder());
      }
      this.activity.getSavedPlayOrder();
      // Resume and position restore run only after the playlists have been reconciled above.
      if (this.activity.needsResume) {
        this.activity.resumePlayback();
        this.activity.restoreSavedPosition();
      }
    }
    this.activity.finishServiceSetup();
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Only the flag is cleared; audioService keeps its last reference.
    this.activity.serviceConnected = false;
  }
}
