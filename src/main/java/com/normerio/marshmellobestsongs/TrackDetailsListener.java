package com.normerio.marshmellobestsongs;

interface TrackDetailsListener {

    /**
     * Called on the main thread; details is null when no tags could be read.
     */
    void onDetailsLoaded(TrackDetails details);
}
