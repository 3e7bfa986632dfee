/*
 * doInBackground turns the stream URI into the status page address of its host, reads the page and
 * parses it, and onPostExecute then reports the result on the main thread. A failure leaves null
 * and an error code in the error field, which onPostExecute hands to onResolveError before it
 * passes TrackInfo.empty() on, so onTrackResolved is called either way. The cancel that
 * PendingTask asks for is AsyncTask's own, and it also ends the read loop early.
 */
package com.normerio.marshmellobestsongs;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast status page (/7.html on the stream's host and port) of a stream URI and
 * hands the figures to the listener on the main thread.
 */
final class ResolverCallback extends AsyncTask<String, Void, TrackInfo> implements PendingTask {

    /**
     * Applies to connecting and to each read, so a server that stops answering fails the task with
     * an IOException rather than blocking it.
     */
    private static final int TIMEOUT_MS = 15000;

    private final ResolverListener listener;
    private String uri;
    /**
     * Set on the worker thread before null is returned: -1 for an I/O failure, -3 for a page that
     * parse rejects.
     */
    private int error;

    ResolverCallback(ResolverListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        StringBuilder page = new StringBuilder();
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL("http", stream.getHost(), stream.getPort(), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A SHOUTcast v1 server sends the status page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // Any other code leaves the page empty, which parse rejects, so it ends as -3, not
                // -1.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                    char[] buffer = new char[1024];
                    int count;
                    while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                        page.append(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        TrackInfo info = parse(page.toString());
        if (info == null) {
            error = -3;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            listener.onResolveError(uri, error);
            info = TrackInfo.empty();
        }
        listener.onTrackResolved(info);
    }

    /**
     * Reads a status page whose body is current,status,peak,max,unique,bitrate,title (the title
     * may hold commas); null when the page is not one.
     */
    static TrackInfo parse(String page) {
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // A limit of 7 keeps the commas of the title: '3,1,10,100,5,128,Band, Song' gives
        // fields[6] = 'Band, Song'.
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Not trimmed, unlike the numbers.
        info.stationName = fields[6];
        return info;
    }
}
