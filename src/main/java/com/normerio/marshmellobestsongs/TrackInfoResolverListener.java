package com.normerio.marshmellobestsongs;

/**
 * Routes resolver results to the activity; a successful resolve shows the track info.
 */
final class TrackInfoResolverListener implements ResolverListener {

    final Audio596014 activity;
    final AudioItem item;

    TrackInfoResolverListener(Audio596014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackResolved(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onResolveError(String uri, int code) {
        // Remember the URI for these error codes
        if (code == -3 || code == -1) {
            // Only codes -3 and -1 keep their URI; any other error leaves lastBadUri unchanged.
            activity.lastBadUri = uri;
        }
    }
}
