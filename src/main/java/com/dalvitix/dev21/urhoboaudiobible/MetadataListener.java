package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Receives the result of a metadata task on the UI thread. Null means the tags could not be read.
 */
public interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
