/*
 * Makes a track the default sound of the type given in the intent. It builds MediaStore values for
 * a file named after the last path segment of the track's URI, inserts the entry, copies the
 * track's bytes into it and sets the new URI with RingtoneManager. From Android Q on, MediaStore
 * places and opens the file itself; below Q, the service makes the folder and writes to the
 * absolute path it registered. The work ends in a local broadcast: RINGTONE_SET, or ERROR carrying
 * the message of any IOException on the way.
 */
package com.normerio.marshmellobestsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: registers a copy of it in
 * MediaStore, in the public folder of that type, and sets it with RingtoneManager. Answers with a
 * RINGTONE_SET or an ERROR (with a MESSAGE) local broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.normerio.marshmellobestsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra, the track becomes the phone's ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification, including an unknown int, falls through to
        // the ringtones folder.
        String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // A track at .../songs/a.mp3 is stored as a.mp3 in the chosen folder, and the MIME guess
        // below reads the same name's extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For a known type exactly one of the three flags is true; for an unknown type all three
        // are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // MediaStore makes the file in that folder itself and hands it out by its URI
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            // Below Q the bytes go through FileOutputStream to this path, so the public folder
            // must exist first.
            file.getParentFile().mkdirs();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // An asset is opened under the playlist folder, as the player opens it
        String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // The source is opened before the insert, so a track that cannot be opened never leaves a
        // MediaStore entry behind.
        try (InputStream in = item.isLocalAsset() ? getAssets().open(path) : new URL(item.uri).openStream()) {
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI is turned into an IOException so that it takes the same ERROR path as a
            // failed read.
            if (uri == null) {
                throw new IOException("MediaStore did not register " + name);
            }
            // The output matches how the entry was registered: the content URI on Q and later, the
            // DATA path before it.
            try (OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the stream, and the > 0 test also stops the copy
                // on a 0-byte read.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
            // The default is only changed after the whole file has been copied.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            // The ERROR intent replaces the success intent, so only one of the two broadcasts goes
            // out.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "MESSAGE", e.getMessage());
        }
        // The DEFAULT category goes on whichever intent was chosen, for receivers whose filters
        // name that category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
