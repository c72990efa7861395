package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. A screen uses it with a Context: the path, the settings and optionally its
 * four resource arrays, one item per entry, nothing fetched. A PlaylistManager uses it with the
 * id and title of the placeholder playlist on its worker thread: there every {@code playlist}
 * entry is fetched (a remote .m3u list) and becomes its tracks. cancel() may be called from
 * another thread; build() then stops at the next entry.
 */
public class PlaylistExpander {

    private final boolean expand;
    private String id;
    private String title;
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String owner;
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] types = new String[0];
    private volatile TaskState state = TaskState.PENDING;

    /** The screen's form: builds without fetching anything. */
    public PlaylistExpander(Context context) {
        this.expand = false;
    }

    /** The manager's form: expands remote playlist entries. */
    public PlaylistExpander(String id, String title) {
        this.expand = true;
        this.id = id;
        this.title = title;
    }

    public PlaylistExpander setPath(String path) {
        this.id = path;
        return this;
    }

    public PlaylistExpander setResources(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
        Resources res = context.getResources();
        return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    public PlaylistExpander setLoadMode(PlaylistLoadMode mode) {
        this.loadMode = mode;
        return this;
    }

    public PlaylistExpander setPlayOrder(PlayOrder order) {
        this.playOrder = order;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode mode) {
        this.repeatMode = mode;
        return this;
    }

    public PlaylistExpander setOwner(String className) {
        this.owner = className;
        return this;
    }

    public synchronized void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /** The new playlist, or null when cancelled or when a remote list cannot be read. */
    public Playlist build() {
        synchronized (this) {
            if (isCancelled()) {
                return null;
            }
            state = TaskState.RUNNING;
        }
        List<AudioItem> items = new ArrayList<AudioItem>();
        int n = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
        for (int i = 0; i < n; i++) {
            if (isCancelled()) {
                return null;
            }
            TrackType type = TrackType.parse(types[i]);
            if (expand && type == TrackType.PLAYLIST) {
                try {
                    items.addAll(fetch(files[i]));
                }
                catch (IOException e) {
                    state = TaskState.FAILED;
                    return null;
                }
            }
            else {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
        }
        String name = id != null ? id : "";
        Playlist playlist = new Playlist(name, title != null ? title : name.substring(name.lastIndexOf('/') + 1), items);
        playlist.setLoadMode(loadMode);
        playlist.setPlayOrder(playOrder);
        playlist.setRepeatMode(repeatMode);
        playlist.setOwner(owner);
        if (playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
        }
        if (isCancelled()) {
            return null;
        }
        state = TaskState.FINISHED;
        return playlist;
    }

    /**
     * Reads an .m3u list: each line that is not a comment is a track URL (relative ones against
     * the list's URL), titled by the #EXTINF line before it; a duration of -1 there marks a live
     * stream.
     */
    private List<AudioItem> fetch(String url) throws IOException {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        URL base = new URL(url);
        HttpURLConnection conn = (HttpURLConnection)base.openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            try {
                String trackTitle = "";
                TrackType trackType = TrackType.FILE;
                String line;
                while ((line = in.readLine()) != null) {
                    if (isCancelled()) {
                        break;
                    }
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        String duration = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                        trackType = duration.startsWith("-1") ? TrackType.STREAM : TrackType.FILE;
                        trackTitle = comma > 0 ? line.substring(comma + 1).trim() : "";
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(new URL(base, line).toString(), trackTitle, "", trackType));
                        trackTitle = "";
                        trackType = TrackType.FILE;
                    }
                }
            }
            finally {
                in.close();
            }
        }
        finally {
            conn.disconnect();
        }
        return tracks;
    }
}
