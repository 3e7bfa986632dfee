package com.normerio.marshmellobestsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The tags of a track file.
 */
final class TrackDetails {

    String artist;
    String album;
    String year;

    /**
     * Reads the tags of the track the subclass points the retriever at, and hands them to the
     * listener on the main thread, unless the task was cancelled.
     */
    abstract static class Loader<T> extends AsyncTask<T, Void, TrackDetails> implements PendingTask {

        private final TrackDetailsListener listener;

        Loader(TrackDetailsListener listener) {
            this.listener = listener;
        }

        abstract void setDataSource(MediaMetadataRetriever retriever, T source) throws IOException;

        @Override
        protected TrackDetails doInBackground(T... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                TrackDetails details = new TrackDetails();
                details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                return (details.artist == null && details.album == null && details.year == null) ? null : details;
            } catch (IOException | RuntimeException e) {
                // A source the retriever cannot open has no details to show.
                return null;
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(TrackDetails details) {
            listener.onDetailsLoaded(details);
        }
    }
}
