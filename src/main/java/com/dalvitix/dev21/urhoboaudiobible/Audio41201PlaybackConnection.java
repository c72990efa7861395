/*
 * Stores the bound service, refreshes the seek bar and time views, and shows a paused state before
 * playlists are reconciled. A service with no playlist or an empty one receives the screen's
 * playlist. A matching service playlist replaces the screen's own instance and is given to the
 * adapter. A non-empty, non-matching one is left alone. Callbacks are registered last in every
 * case.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, adopts or hands over the playlist, sets player type 0, then registers
 * callbacks.
 */
final class Audio41201PlaybackConnection implements ServiceConnection

{

    final Audio41201 activity;



Audio41201PlaybackConnection(Audio41201 activity)
{
    this.activity = activity;
}



@Override
public final void onServiceConnected(ComponentName name, IBinder service)
{
    ServiceBinder binder = (ServiceBinder) service;
    activity.audioService = (AudioService) binder.getService();
    activity.serviceConnected = true;
    activity.refreshSeekBar();
    activity.loadTimeViews();

    if (activity.audioService.getPlaybackState() == PlaybackState.Paused)
    {
        activity.showPausedState();
    }

    if (activity.playlist != null && activity.audioService != null)
    {
        Playlist playlist = activity.audioService.getPlaylist();
        boolean startWithIntent = false;

        if (playlist == null || playlist.size() == 0)
        {
            startWithIntent = true;
        }
        else
        {
            if (activity.playlist.matches(playlist))
            {
                activity.playlist = playlist;
                activity.audioService.setPlayerType(0);
                // The return value of updateButtonState becomes the auto-play setting, and it is
                // called again after to refresh the buttons.
                activity.audioService.setAutoPlay(activity.updateButtonState());
                activity.updateButtonState();

                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
        }

        if (startWithIntent)
        {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.setPlayerType(0);
            activity.audioService.setAutoPlay(activity.updateButtonState());
        }

        activity.updateButtonState();

        // onListChanged and updateCacheStatus run only when needsListSync is set, after the
        // service playlist is settled.
        if (activity.needsListSync)
        {
            activity.onListChanged();
            activity.updateCacheStatus();
        }
    }

    activity.registerCallbacks();
}



@Override
public final void onServiceDisconnected(ComponentName name)
{
    // Only the flag is cleared; audioService keeps its last reference.
    activity.serviceConnected = false;
}


}
