package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the player service and reconciles its playlist with the one on this screen.
 */
final class Audio41202PlayerConnection
  implements ServiceConnection
{
  final Audio41202 audio;
  
  Audio41202PlayerConnection(Audio41202 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    // The binder is taken to be a ServiceBinder whose service is an AudioService.
    this.audio.audioService = ((AudioService)((ServiceBinder)binder).getService());
    this.audio.serviceConnected = true;
    this.audio.updatePlaybackViews();
    Audio41202.refreshPlaybackUi();
    if (this.audio.audioService.getPlaybackState() == PlaybackState.Paused) {
      Audio41202.showPausedState(this.audio);
    }
    if ((this.audio.playlist != null) && (this.audio.audioService != null))
    {
      Playlist servicePlaylist = this.audio.audioService.getPlaylist();
      // When the service already holds a non-empty playlist that matches this one, the screen
      // adopts it and restarts at the saved position. A service with no playlist, or an empty
      // one, takes this screen's playlist; another non-empty playlist is left in place.
      if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
      {
        if (this.audio.playlist.matches(servicePlaylist))
        {
          this.audio.playlist = servicePlaylist;
          // Player type 0 is set on both paths.
          this.audio.audioService.setPlayerType(0);
          this.audio.audioService.setAutoPlay(Audio41202.getPlaylistPosition());
          Audio41202.getPlaylistPosition();
          PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.audio.getListAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(servicePlaylist);
          }
        }
      }
      else
      {
        this.audio.audioService.setPlaylist(this.audio.playlist);
        this.audio.audioService.setPlayerType(0);
        this.audio.audioService.setAutoPlay(Audio41202.getPlaylistPosition());
      }
      Audio41202.getPlaylistPosition();
      // The list is synced first, then scrolled, so the saved position refers to the current rows.
      if (this.audio.needsListSync)
      {
        Audio41202.syncListView(this.audio);
        Audio41202.scrollToSavedPosition(this.audio);
      }
    }
    // Controls are updated even when the screen has no playlist.
    Audio41202.updateControls(this.audio);
  }
  
  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // Only the flag is cleared. The audioService reference is kept.
    this.audio.serviceConnected = false;
  }
}
