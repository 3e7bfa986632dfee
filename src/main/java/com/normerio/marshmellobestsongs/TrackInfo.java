package com.normerio.marshmellobestsongs;

/**
 * A stream station's figures, as read from its status page.
 */
final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    int online;
    int currentListeners;
    int totalListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String stationName = "";

    String getStationName() {
        return stationName;
    }

    /**
     * The one instance that stands for "no figures"; callers compare it by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }
}
