package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Class handles connecting to and disconnecting from the audio service
 */
final class AudioServiceConnection7 implements ServiceConnection {
    final Audio41197 audio;

    AudioServiceConnection7 (Audio41197 audio) {
        super ();
        this.audio = audio;
    }

    /**
     * Listener triggered upon connection to AudioService
     */
    public final void onServiceConnected (ComponentName name,
                                          IBinder service) {
        // Get the AudioService instance from the binder
        audio.audioService = (AudioService) ((ServiceBinder) service)
                .getService ();
        // Service is connected
        audio.connected = true;
        // The seek bar and playback state are refreshed, and a paused service is handled, before
        // any playlist is adopted or started.
        audio.refreshSeekBar ();
        Audio41197.refreshPlaybackState ();
        // Look for paused state
        if (audio.audioService.getPlaybackState () == PlaybackState.Paused) {
            audio.handlePaused ();
        }
        if (audio.playlist != null && audio.audioService != null) {
            // Get active playlist from audio service
            Playlist activeList = audio.audioService.getPlaylist ();
            // With no playlist or an empty one in the service, this screen's playlist is handed
            // over and played from the start.
            if (activeList != null && activeList.size () != 0) {
                // If the service already holds a playlist with the same items, this screen adopts
                // the service's instance. A non-empty playlist with different items is left
                // untouched.
                if (audio.playlist.matches (activeList)) {
                    // Restore initial playlist
                    audio.playlist = activeList;
                    // Player type 0, then the screen's flag.
                    audio.audioService.setPlayerType (0);
                    audio.audioService.setAutoPlay (Audio41197
                            .getCurrentIndex ());
                    Audio41197.getCurrentIndex ();
                    // Refresh the UI
                    PlaylistAdapter adapter = (PlaylistAdapter) audio
                            .getListAdapter ();
                    if (adapter != null) {
                        adapter.setPlaylist (activeList);
                    }
                }
            } else {
                // Set playlist
                audio.audioService.setPlaylist (audio.playlist);
                // Player type 0, as the list screens send it
                audio.audioService.setPlayerType (0);
                // The screen's flag
                audio.audioService.setAutoPlay (Audio41197.getCurrentIndex ());
            }
            Audio41197.getCurrentIndex ();
            // If a list position needs to be restored
            if (audio.needsListRestore) {
                // Restore the UI by replaying the cached state
                audio.restoreListPosition ();
                // The list position is restored before the playback state.
                audio.restorePlaybackState ();
            }
        }
        // Fire mediaReady UI sync
        audio.onConnectionReady ();
    }

    /**
     * Listener triggered upon disconnection from AudioService
     */
    public final void onServiceDisconnected (ComponentName name) {
        // Only the flag is cleared, and audioService keeps its last reference.
        audio.connected = false;
    }

}
