package com.normerio.marshmellobestsongs;

interface ResolverListener {

    /**
     * Called on the main thread with the station's figures, or with TrackInfo.empty() after a
     * failure.
     */
    void onTrackResolved(TrackInfo trackInfo);

    /**
     * Called on the main thread before onTrackResolved when the lookup fails: code -1 when the
     * server did not answer, -3 when its answer was not a status page.
     */
    void onResolveError(String uri, int code);
}
