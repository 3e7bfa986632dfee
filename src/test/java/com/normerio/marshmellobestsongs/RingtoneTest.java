/*
 * Robolectric tests of setting a song from the track list as the ringtone, notification sound or
 * alarm through the row's context menu. start fixes storage, the write-settings switch and the
 * storage permission. pick opens a row's context menu and selects the entry of a group; answer and
 * answerStoragePrompt respond to the dialogs and permission prompts that follow. defaultFile and
 * assertSet then check the result through RingtoneManager and MediaStore. In these tests group 1,
 * 2 or 3 sets type index 0, 1 or 2, and the storage prompt uses the group as its request code.
 */
package com.normerio.marshmellobestsongs;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * TYPES, FOLDERS and FLAGS are parallel: one index picks the type, its public folder and its
     * MediaStore flag.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] FOLDERS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private Audio596014 activity;

    /** Starts the screen with storage mounted, write-settings and the storage permission as given. */
    private void start(boolean canWriteSettings, boolean storageGranted) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Host.start();
        allowWriteSettings(canWriteSettings);
        if (storageGranted) {
            shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /** The system's "modify system settings" switch for the app. */
    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED is used as the switch turned off.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks the row's context entry of that group, as a long press offers it; false when the menu lacks it. */
    private boolean pick(int row, int group) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu as a long press would; the row must have a view holder at that position.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Only the first entry of the group is selected.
                activity.onContextItemSelected(menu.getItem(i));
                Host.settle();
                return true;
            }
        }
        return false;
    }

    /** Presses a button of the confirm dialog showing now, after checking its message. */
    private void answer(int message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        Host.settle();
    }

    /** Answers the storage permission prompt that the system shows for that request code. */
    private void answerStoragePrompt(int requestCode, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A grant is applied before the callback so the activity sees the permission held; a
        // denial leaves it unchanged.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{result});
        Host.settle();
    }

    /** The file that plays as the default of the type (null when none is set), checked as registered for it. */
    private File defaultFile(int index) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, TYPES[index]);
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, FLAGS[index]}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(1));
            return new File(cursor.getString(0));
        }
    }

    /** Checks that the song of the row plays as the default of the type, from a copy in the type's folder. */
    private void assertSet(int index, int row) throws Exception {
        File file = defaultFile(index);
        // The song must be a copy inside the public folder of that type.
        assertEquals(new File(Environment.getExternalStorageDirectory(), FOLDERS[index]), file.getParentFile());
        String song = activity.getResources().getStringArray(R.array.Audio596014_track_files)[row];
        // Same length as the bundled asset is taken as the copy's content check.
        assertEquals(activity.getAssets().openFd(song).getLength(), file.length());
    }

    @Test
    public void contextEntriesSetTheSongAfterThePermissionSteps() throws Exception {
        start(false, false);

        // Ringtone for the first song: the settings screen first, then the storage prompt.
        assertTrue(pick(0, 1));
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.intent.getDataString());
        // The settings screen is expected to be opened for this package with request code 50.
        assertEquals(50, settings.requestCode);
        // The switch is turned on before the result comes back, as a user would in the settings
        // screen.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answerStoragePrompt(1, PackageManager.PERMISSION_GRANTED);
        assertSet(0, 0);

        // With both given, notification sound and alarm are set at once.
        assertTrue(pick(1, 2));
        // With both permissions held, no dialog appears and the sound is set straight away.
        assertSet(1, 1);
        assertTrue(pick(2, 3));
        assertSet(2, 2);
        // The ringtone set earlier is still in place.
        assertSet(0, 0);
    }

    @Test
    public void refusalsSetNothing() {
        start(false, false);

        // Write-settings refused: Cancel, or back from the settings screen without the switch on.
        assertTrue(pick(0, 2));
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pick(0, 2));
        answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // Returning without the switch on ends the request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Nothing is left pending: a later result finds nothing to do.
        allowWriteSettings(true);
        // Even with the switch now on, a stray result starts no storage prompt.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Storage refused, straight away or after the app's explanation.
        assertTrue(pick(0, 2));
        // Without a rationale the prompt is shown at once.
        answerStoragePrompt(2, PackageManager.PERMISSION_DENIED);
        // With a rationale required, the app shows its own explanation before the prompt.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertTrue(pick(0, 3));
        answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
        answerStoragePrompt(3, PackageManager.PERMISSION_DENIED);
        // After the refusals none of the three types has a default.
        for (int i = 0; i < 3; i++) {
            assertNull(defaultFile(i));
        }
    }

    @Test
    public void aStreamNoStorageOrNoPhoneGiveTheirToastsAndAMissingFileItsError() {
        start(true, true);
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.normerio.marshmellobestsongs.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The set-ringtone service reports failures as local broadcasts; their messages are
        // collected here.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.normerio.marshmellobestsongs.SetRingtoneService.MESSAGE"));
            }
        }, filter);

        // With no storage mounted, the alarm entry only shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(pick(0, 3));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without a phone the menu has no ringtone entry, and the action says why.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(0, 1));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // A live stream, and an asset the app does not hold.
        Audio596014_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("other", "Other").expand(
                new String[]{"http://127.0.0.1:9/stream", "missing.ogg"}, new String[]{"Station", "Missing"},
                new String[]{"", ""}, new String[]{"stream", "asset"}).build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.normerio.marshmellobestsongs.Audio596014.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.settle();
        assertTrue(pick(0, 2));
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        assertTrue(pick(1, 2));
        // The missing asset gives exactly one error, naming the file, and no default is set for
        // any type.
        assertEquals(1, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("missing.ogg"));
        for (int i = 0; i < 3; i++) {
            assertNull(defaultFile(i));
        }
    }
}
