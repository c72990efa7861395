package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Kind of a playlist entry, parsed from the screen's {@code _track_types} array:
 * {@code asset} (a file under the playlist's asset folder), {@code file} (a remote file URL),
 * {@code stream} (a live stream URL) and {@code playlist} (a remote playlist URL that expands
 * into its tracks).
 */
public enum TrackType {
    ASSET("asset"), FILE("file"), STREAM("stream"), PLAYLIST("playlist");

    private final String literal;

    TrackType(String literal) {
        this.literal = literal;
    }

    /** The literal written in the arrays and in the playlist file. */
    public String getLiteral() {
        return literal;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** Parses an array entry; an empty or unknown entry is an asset. */
    public static TrackType parse(String value) {
        if (value != null) {
            String v = value.trim();
            for (TrackType t : values()) {
                if (t.literal.equalsIgnoreCase(v)) {
                    return t;
                }
            }
        }
        return ASSET;
    }
}
