/*
 * Fills the activity's track-info dialog with only the item's title and description, blanking
 * artist, album, year and Shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.normerio.marshmellobestsongs;

final class ShowBasicTrackInfoTask implements Runnable {

    final Audio596014 activity;
    final AudioItem item;

    ShowBasicTrackInfoTask(Audio596014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
    	activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();

        // The fields are filled after prepareTrackInfoDialog and before updateTrackInfoViews, so
        // the views show these values.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
