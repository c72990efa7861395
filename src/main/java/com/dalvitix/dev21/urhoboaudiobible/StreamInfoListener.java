package com.dalvitix.dev21.urhoboaudiobible;

/**
 * Receives the result of a stream task on the UI thread. A failed fetch gives StreamInfo.empty().
 */
public interface StreamInfoListener {
    void onStreamInfo(StreamInfo info);
}
