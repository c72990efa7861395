/*
 * One class serves two roles, chosen by constructor: the no-argument form reads and the
 * one-argument form writes. load reads the whole file into memory, parses it and keeps the parsed
 * JSON, and toPlaylist builds a Playlist from that kept JSON, so toPlaylist depends on an earlier
 * successful load. load moves state from PENDING to RUNNING and then to FINISHED or FAILED, but it
 * never overwrites a CANCELLED value set by another thread. save does not check for cancellation.
 */
package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist file in the app's private files: JSON with the save time ("timestamp", ms since
 * the epoch), the playlist's id, title and settings, its current track and play order, and its
 * tracks. A manager loads it, reads {@link #timestamp} against its MAX_AGE, and only then asks
 * for the playlist.
 */
public class PlaylistStorage {

    /** Save time of the file read by load, or of the file written by save. */
    public long timestamp;

    /** Set to CANCELLED from another thread to abandon a load. */
    public volatile TaskState state = TaskState.PENDING;

    /**
     * Null in the reading form, so only the writing form can call save.
     */
    private final Playlist playlist;
    /**
     * Null until load has parsed a file.
     */
    private JSONObject json;

    /** Reads a playlist file. */
    public PlaylistStorage() {
        this.playlist = null;
    }

    /** Writes the given playlist. */
    public PlaylistStorage(Playlist playlist) {
        this.playlist = playlist;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }

    /** Reads the file; FileNotFoundException when there is none. */
    public void load(Context context, String filename) throws IOException {
        // A load cancelled before it starts leaves json null, so toPlaylist must not be called
        // afterwards.
        if (isCancelled()) {
            return;
        }
        state = TaskState.RUNNING;
        FileInputStream in;
        try {
            in = context.openFileInput(filename);
        }
        catch (IOException e) {
            // A failure leaves a concurrent cancel in place instead of turning it into FAILED.
            if (!isCancelled()) {
                state = TaskState.FAILED;
            }
            throw e;
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            // Reads 8 KB chunks until end of stream, because the parser needs the whole text at
            // once.
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            // Decoded as UTF-8, the same encoding save writes.
            json = new JSONObject(buf.toString("UTF-8"));
            // A file with no timestamp fails here as a JSONException and reaches the caller as an
            // IOException.
            timestamp = json.getLong("timestamp");
        }
        catch (JSONException e) {
            if (!isCancelled()) {
                state = TaskState.FAILED;
            }
            throw new IOException("Bad playlist file " + filename, e);
        }
        catch (IOException e) {
            if (!isCancelled()) {
                state = TaskState.FAILED;
            }
            throw e;
        }
        finally {
            // Runs after a parse failure as well, so the file is closed before the exception
            // leaves.
            in.close();
        }
        // A load cancelled partway through may still have set json and timestamp, but it keeps
        // state CANCELLED.
        if (!isCancelled()) {
            state = TaskState.FINISHED;
        }
    }

    /** The playlist of the file read by load. */
    public Playlist toPlaylist(Context context) throws IOException {
        try {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                // uri is required. The other fields use optString, which gives "" when a key is
                // absent, so files that lack artist, album or year still load.
                items.add(new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
                        TrackType.parse(t.optString("type")), t.optString("artist"), t.optString("album"),
                        t.optString("year")));
            }
            Playlist pl = new Playlist(json.getString("id"), json.optString("title"), items);
            // valueOf throws IllegalArgumentException for a name it does not know; the catch below
            // turns that into IOException.
            pl.setLoadMode(PlaylistLoadMode.valueOf(json.getString("loadMode")));
            pl.setPlayOrder(PlayOrder.valueOf(json.getString("playOrder")));
            pl.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
            // An absent owner becomes null, matching save, which leaves the key out for a null
            // owner.
            pl.setOwner(json.has("owner") ? json.getString("owner") : null);
            // Restored without a range check; Playlist.getCurrentItem returns null for an index
            // outside the list.
            pl.setCurrentIndex(json.getInt("currentIndex"));
            pl.setPlaybackState(PlaybackState.valueOf(json.getString("playbackState")));
            JSONArray order = json.getJSONArray("order");
            List<Integer> positions = new ArrayList<Integer>();
            for (int i = 0; i < order.length(); i++) {
                positions.add(order.getInt(i));
            }
            // Restored as saved; Playlist only follows it when its length equals the track count.
            // For example, [2,0,1] with three tracks plays 2, 0, 1 under SHUFFLE, but with four
            // tracks playback falls back to 0, 1, 2, 3.
            pl.setOrder(positions);
            return pl;
        }
        catch (JSONException e) {
            throw new IOException("Bad playlist file", e);
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /** Writes the playlist with the current time as its timestamp. */
    public void save(Context context, String filename) throws IOException {
        state = TaskState.RUNNING;
        try {
            // The same instant goes into the file and, after a successful write, into timestamp.
            long now = System.currentTimeMillis();
            JSONObject out = new JSONObject();
            out.put("timestamp", now);
            out.put("id", playlist.getId());
            out.put("title", playlist.getTitle());
            out.put("loadMode", playlist.getLoadMode().name());
            out.put("playOrder", playlist.getPlayOrder().name());
            out.put("repeatMode", playlist.getRepeatMode().name());
            if (playlist.getOwner() != null) {
                out.put("owner", playlist.getOwner());
            }
            out.put("currentIndex", playlist.getCurrentIndex());
            out.put("playbackState", playlist.getPlaybackState().name());
            out.put("order", new JSONArray(playlist.getOrder()));
            JSONArray tracks = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                JSONObject t = new JSONObject();
                t.put("uri", item.getUri());
                t.put("title", item.getTitle());
                t.put("description", item.getDescription());
                // The type is stored by its literal and read back through TrackType.parse.
                t.put("type", item.getType().getLiteral());
                t.put("artist", item.getArtist());
                t.put("album", item.getAlbum());
                t.put("year", item.getYear());
                tracks.put(t);
            }
            out.put("tracks", tracks);
            // MODE_PRIVATE overwrites any earlier playlist file.
            FileOutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                os.write(out.toString().getBytes("UTF-8"));
            }
            finally {
                os.close();
            }
            // Set only after the stream has closed without error, so a failed write keeps the old
            // timestamp.
            timestamp = now;
            state = TaskState.FINISHED;
        }
        catch (JSONException e) {
            state = TaskState.FAILED;
            throw new IOException("Cannot write playlist " + filename, e);
        }
        catch (IOException e) {
            state = TaskState.FAILED;
            throw e;
        }
    }
}
