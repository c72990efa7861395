package com.dalvitix.dev21.urhoboaudiobible;

/**
 * The result Radio62127's track info callbacks receive.
 */
final class AuxInfo {
    private final TrackInfo trackInfo;

    AuxInfo(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }

    TrackInfo getTrackInfo() {
        return trackInfo;
    }
}
