/*
 * Connects Audio41190 to its AudioService and then brings the two playlists into line. On connect
 * it stores the service, sets serviceBound, refreshes the seek bar and calls access$6400 if
 * playback is paused. When the activity has a playlist, it takes over the service's playlist if
 * the two match. If the service's playlist is null or empty, it hands its own playlist to the
 * service instead. A non-empty service playlist that does not match is left alone. Scroll restore
 * and access$6700 follow in that order.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
   final Audio41190 audio;

   PlaybackServiceConnection(Audio41190 audio41190)
   {
      audio = audio41190;
   }

   @Override
   public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
   {
      // The binder must be a ServiceBinder whose service is an AudioService, or the casts throw
      // ClassCastException.
      audio.audioService = (AudioService)((ServiceBinder)ibinder).getService();
      audio.serviceBound = true;
      audio.updateSeekBar();
      
      Audio41190.access$3900();
      if (audio.audioService.getPlaybackState() == PlaybackState.Paused)
         audio.access$6400(audio);
      if (audio.playlist != null) {
         // This test fails only if getService returned null, since audioService was assigned just
         // above.
         if (audio.audioService != null) {
            Playlist playlist1 = audio.audioService.getPlaylist();
            if (playlist1 != null && playlist1.size() != 0) {
               // Take over the service's playlist when it holds the same tracks
               if (audio.playlist.matches(playlist1)) {
                  // From here on the activity, the service and the list adapter all use the
                  // service's playlist object.
                  audio.playlist = playlist1;
                  // Player type 0 is set in both branches.
                  audio.audioService.setPlayerType(0);
                  AudioService audioservice = audio.audioService;
                  Audio41190 audio41190 = audio;
                  audioservice.setAutoPlay(audio41190.access$4600());
                  Audio41190 audio41190_3 = audio;
                  audio41190_3.access$4600();
                  PlaylistAdapter playlistadapter = (PlaylistAdapter)audio.getListAdapter();
                  if (playlistadapter != null)
                     playlistadapter.setPlaylist(playlist1);
               }
            } else {
               // Reached when the service has no playlist or an empty one, so the activity's list
               // becomes the service's.
               audio.audioService.setPlaylist(audio.playlist);
               audio.audioService.setPlayerType(0);
               AudioService audioservice1 = audio.audioService;
               Audio41190 audio41190_1 = audio;
               audioservice1.setAutoPlay(audio41190_1.access$4600());
            }
            Audio41190 audio41190_2 = audio;
            audio41190_2.access$4600();
            // The restore runs after the playlist branches above, so it sees whichever playlist
            // was finally kept.
            if (audio.needsScrollRestore) {
               audio.access$7200(audio);
               audio.access$7300(audio);
            }
         }
      }
      audio.access$6700(audio);
   }

   @Override
   public final void onServiceDisconnected(ComponentName componentname)
   {
      // Only the flag is cleared; audioService keeps its last reference.
      audio.serviceBound = false;
   }
}
