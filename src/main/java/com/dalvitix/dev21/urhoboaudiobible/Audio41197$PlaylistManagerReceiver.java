/*
 * Applies the playlist manager's broadcasts to the audio screen. A loaded or expanded playlist
 * replaces the screen's playlist and takes the stored repeat and order modes. It is merged with
 * the service's position and may be handed to the service, after which the list and mode icons are
 * redrawn. A failed load starts an expansion, and a finished or failed expansion hides the refresh
 * spinner.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio41197$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Audio41197 audio;

    public Audio41197$PlaylistManagerReceiver(Audio41197 audio)
    {
        super();
        this.audio = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Decided before the screen's playlist is replaced. The new playlist goes to the
            // service only if the service has no playlist or holds one matching the old screen
            // playlist, so playback of another list is not taken over.
            boolean mustPlayTrack = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().matches(audio.playlist));

            // Read before the swap; with a preferences file present they come from the stored
            // values, not from the newly loaded playlist.
            RepeatMode repeat = audio.getRepeatMode();
            PlayOrder shuffle = audio.getPlaylistMode();

            Playlist newlyLoadedPlaylist = Audio41197_PlaylistManager.getCurrentPlaylist();
            if (newlyLoadedPlaylist != null)
            {
                audio.playlist = newlyLoadedPlaylist;

                audio.playlist.setRepeatMode(repeat);
                audio.playlist.setPlayOrder(shuffle);

                // Copies the service's current index and playback state onto the new playlist and
                // hands it to the service, unless the service's playlist does not match.
                Audio41197.applyPlaylist(audio, audio.playlist);

                audio.refreshList(audio.getListView());
                audio.updateShuffleIndicator(audio.getPlaylistMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());

                // Loaded playlists are saved straight away; the expanded branch below skips this
                // because expandPlaylist asks the manager to save after expanding.
                audio.savePlaylist();


                if (mustPlayTrack)
                {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.setPlayerType(0);
                }

                // Enables the seek bar only if the service now holds a matching playlist, and
                // disables it otherwise.
                audio.refreshSeekBar();

                // The ticker is started after refreshSeekBar, so the time blinks while
                // playback is paused.
                if (audio.audioService != null && audio.isPlayingThisPlaylist()
                        && audio.audioService.getPlaybackState() == PlaybackState.Paused)
                {
                    if (audio.seekHelper != null)
                        audio.seekHelper.start();
                }
            }
        }
        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // A playlist that cannot be loaded is rebuilt from the resource arrays; the outcome
            // comes back here as PLAYLIST_EXPANDED or ERROR.
            audio.expandPlaylist();
        }
        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean mustPlayTrack = audio.audioService != null && (audio.audioService.getPlaylist() == null || audio.audioService.getPlaylist().matches(audio.playlist));

            RepeatMode repeat = audio.getRepeatMode();
            PlayOrder shuffle = audio.getPlaylistMode();

            Playlist newlyLoadedPlaylist = Audio41197_PlaylistManager.getCurrentPlaylist();
            if (newlyLoadedPlaylist != null)
            {
                audio.playlist = newlyLoadedPlaylist;

                audio.playlist.setRepeatMode(repeat);
                audio.playlist.setPlayOrder(shuffle);

                Audio41197.applyPlaylist(audio, audio.playlist);

                audio.refreshList(audio.getListView());
                audio.updateShuffleIndicator(audio.getPlaylistMode());
                audio.updateRepeatIndicator(audio.getRepeatMode());

                if (mustPlayTrack)
                {
                    audio.audioService.setPlaylist(audio.playlist);
                    audio.audioService.setPlayerType(0);
                }
            }
            // Runs even when the manager returned no playlist, so the spinner is cleared on every
            // PLAYLIST_EXPANDED broadcast.
            audio.hideRefreshProgress();
        }
        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.dalvitix.dev21.urhoboaudiobible.Audio41197.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String statusText = intent.getStringExtra("com.dalvitix.dev21.urhoboaudiobible.PlaylistManager.extra.STATUS");
            if (statusText != null)
            {
                // valueOf throws for a status name outside PlaylistStatus; among valid statuses
                // only ERROR_EXPANDING changes anything.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status)
                {
                    case ERROR_EXPANDING:
                        audio.hideRefreshProgress();
                        break;
                }
            }
        }
    }
}
