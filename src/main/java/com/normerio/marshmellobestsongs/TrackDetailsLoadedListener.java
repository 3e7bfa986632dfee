/*
 * Callback that receives the fetched track details and fills the activity's track-info fields from
 * the item and those details. It then removes dialog 3, refreshes the views and shows dialog 2.
 */
package com.normerio.marshmellobestsongs;

final class TrackDetailsLoadedListener implements TrackDetailsListener {

    final Audio596014 activity;
    final AudioItem item;

    TrackDetailsLoadedListener(Audio596014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDetailsLoaded(TrackDetails details) {
        // Dismiss the progress dialog
        activity.removeDialog(3);
        activity.resetTrackInfo();

        activity.trackInfoTitle = item.title;
        // A null details object gives empty strings for artist, album and year rather than nulls,
        // so the views never receive null from here.
        if (details != null) {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        // Here the dialog is prepared after the views are updated, the reverse of
        // ShowBasicTrackInfoTask.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
