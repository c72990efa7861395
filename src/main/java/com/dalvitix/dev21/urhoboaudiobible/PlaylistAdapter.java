package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List rows of a playlist: the track's title (its uri when it has none), its description, and
 * "Playing" on the current track while playback is not stopped, or, once a cache is given, each track's state in it.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final Context context;
    private final int rowLayoutId;
    private Playlist playlist;
    private AudioCacheService cache;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Rows show their track's state in this cache from now on. */
    public void initCache(AudioCacheService cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        AudioItem item = playlist.getItem(position);
        String title = item.getTitle();
        ((TextView)row.findViewById(R.id.row_title)).setText(title.length() > 0 ? title : item.getUri());
        ((TextView)row.findViewById(R.id.row_description)).setText(item.getDescription());
        String state = "";
        if (cache != null)
            state = context.getResources().getStringArray(R.array.playlist_row_cache_states)[
                    cache.getStatus(item.getUri()).ordinal()];
        else if (playlist.isCurrentIndex(position) && playlist.getPlaybackState() != PlaybackState.Stopped)
            state = context.getString(R.string.playlist_row_playing);
        ((TextView)row.findViewById(R.id.row_state)).setText(state);
        return row;
    }
}
