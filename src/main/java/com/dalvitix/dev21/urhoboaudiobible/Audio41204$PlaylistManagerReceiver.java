/*
 * Applies the results of Audio41204_PlaylistManager to the screen. Loaded and expanded broadcasts
 * both take the manager's current playlist, give it the screen's stored shuffle and repeat
 * settings, hand it to the audio service and redraw the list. A failed load starts an expansion
 * instead, and an expansion result or expansion error ends the refresh progress.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41204$PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio41204 audio;

        public Audio41204$PlaylistManagerReceiver(Audio41204 audio) {
            this.audio = audio;
        }

        /**
         * Same exact-name parsing as the audio receiver: null for a missing or unrecognised
         * status.
         */
        private static PlaylistStatus parseStatus(String s) {
            if(s == null)
                return null;
            try {
                return PlaylistStatus.valueOf(s);
            } catch(IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. The service gets the new list
                // only if it has none or holds one matching the old screen playlist, so a service
                // playing another screen's list is not taken over.
                final boolean shouldUpdatePlaylist;
                if(audio.audioService != null) {
                    Playlist ps = audio.audioService.getPlaylist();
                    shouldUpdatePlaylist = (ps==null || ps.matches(audio.playlist));
                } else
                    shouldUpdatePlaylist = false;

                // Read from preferences first, because the loaded playlist's own modes are
                // overwritten with these values.
                RepeatMode repeatMode = audio.getRepeatMode();
                PlayOrder playOrder = audio.getPlayOrder();

                Playlist newPlaylist = Audio41204_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    audio.playlist = newPlaylist;
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlayOrder(playOrder);
                    audio.applyPlaylist(audio.playlist);
                    audio.updateListAdapter(audio.getListView());
                    audio.updateModeIndicators();

                    // Only the loaded path saves here; the expanded path relies on the
                    // SAVE_AFTER_EXPANDING flag sent with the expand request.
                    audio.requestSave();

                    if(shouldUpdatePlaylist) {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.setPlayerType(0);
                    }
                    audio.updateSeekBar();

                    // A service already paused on this list gets the blinking time back, since the
                    // screen was just rebuilt.
                    if(audio.audioService != null && audio.isPlayingFromPlaylist()) {
                        PlaybackState state = audio.audioService.getPlaybackState();
                        if(state == PlaybackState.Paused) {
                            audio.startTimeBlinking();
                        }
                    }
                }
            } else if("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the screen falls back to building one by
                // expansion.
                audio.expandPlaylist();
            } else if("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean shouldUpdatePlaylist;
                if(audio.audioService != null) {
                    Playlist ps = audio.audioService.getPlaylist();
                    shouldUpdatePlaylist = (ps==null || ps.matches(audio.playlist));
                } else
                    shouldUpdatePlaylist = false;

                RepeatMode repeatMode = audio.getRepeatMode();
                PlayOrder playOrder = audio.getPlayOrder();
                Playlist newPlaylist = Audio41204_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    audio.playlist = newPlaylist;
                    audio.playlist.setRepeatMode(repeatMode);
                    audio.playlist.setPlayOrder(playOrder);
                    audio.applyPlaylist(audio.playlist);
                    audio.updateListAdapter(audio.getListView());
                    audio.updateModeIndicators();
                    if(shouldUpdatePlaylist) {
                        audio.audioService.setPlaylist(audio.playlist);
                        audio.audioService.setPlayerType(0);
                    }
                }
                // Runs even when the manager returned no playlist, so the refresh progress stops
                // in both cases.
                audio.hideRefreshing();
            } else if("com.dalvitix.dev21.urhoboaudiobible.Audio41204.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; missing or unknown names are
                // ignored, and only an expansion error has an effect.
                String s = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
                PlaylistStatus status = parseStatus(s);
                if(status != null) {
                    switch(status) {
                        case ERROR_EXPANDING:
                            audio.hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
