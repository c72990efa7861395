package com.dalvitix.dev21.urhoboaudiobible;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its settings (play order, repeat mode, load mode, owner), the
 * current track and the last player state. Built by PlaylistExpander and PlaylistStorage.
 */
public class Playlist {

    private final String id;
    private final String title;
    private final List<AudioItem> items;
    private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private String owner;
    private int currentIndex = -1;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /** Play order as list positions; used under PlayOrder.SHUFFLE. */
    private List<Integer> order = new ArrayList<Integer>();

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.title = title;
        this.items = items;
    }

    /** Whether the screen's arrays hold an entry that only the manager can expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        for (String type : res.getStringArray(typesResId)) {
            if (TrackType.parse(type) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a service playlist is compared with a screen's; nothing to prepare. */
    public static void checkState() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The asset folder: the part of the id before the last '/', or "" when there is none. */
    public String getFolder() {
        int slash = id.lastIndexOf('/');
        return slash > 0 ? id.substring(0, slash) : "";
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUri(int index) {
        return items.get(index).getUri();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** Same playlist: the same id, whether it was reloaded or expanded again. */
    public boolean matches(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * Moves to the next track in play order. A finished track repeats under ONE_TRACK; past the
     * last track the list starts again under ALL_TRACKS, otherwise no track is current.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        List<Integer> seq = sequence();
        int pos = seq.indexOf(currentIndex) + 1;
        if (pos < seq.size()) {
            currentIndex = seq.get(pos);
        }
        else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? seq.get(0) : -1;
        }
    }

    /** Moves to the previous track in play order; before the first, to the last under ALL_TRACKS. */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        List<Integer> seq = sequence();
        int pos = seq.indexOf(currentIndex) - 1;
        if (pos >= 0) {
            currentIndex = seq.get(pos);
        }
        else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? seq.get(seq.size() - 1) : seq.get(0);
        }
    }

    /** A new random play order, starting with the current track. */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> sequence() {
        if (playOrder == PlayOrder.SHUFFLE && order.size() == items.size()) {
            return order;
        }
        List<Integer> seq = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            seq.add(i);
        }
        return seq;
    }

    List<Integer> getOrder() {
        return order;
    }

    void setOrder(List<Integer> order) {
        this.order = order;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    public void setPlayOrder(PlayOrder order) {
        playOrder = order;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    public PlaylistLoadMode getLoadMode() {
        return loadMode;
    }

    void setLoadMode(PlaylistLoadMode mode) {
        loadMode = mode;
    }

    public String getOwner() {
        return owner;
    }

    void setOwner(String owner) {
        this.owner = owner;
    }
}
