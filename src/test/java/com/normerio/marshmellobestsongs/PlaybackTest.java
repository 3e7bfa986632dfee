package com.normerio.marshmellobestsongs;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as a user runs it on the song list: the rows, the controls, the menu and the context
 * menu, with AudioService behind them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Field initializers run for each test instance, so every test gets a newly launched screen
     * and its services.
     */
    private final Audio596014 activity = Host.start();
    private final AudioService service = Host.service(AudioService.class);

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Works only for rows that are laid out; the tests use the first three.
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    private String rowState(int index) {
        TextView state = row(index).findViewById(R.id.row_state);
        // A hidden state counts as no state.
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    private void tapRow(int index) {
        row(index).performClick();
        Host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.settle();
    }

    private void play(long ms) {
        // Both the player's progress and the screen's timed updates move forward by ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.settle();
    }

    private String sharedText() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void touchSeekBar(float fraction) {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The touch lands across the track between the paddings, so 0.5 hits its middle, which is
        // 2500 ms of a 5000 ms track.
        float x = seekBar.getPaddingLeft() + fraction * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point act as a tap on that spot.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, 0));
        Host.settle();
    }

    @Test
    public void aTappedRowPlays() {
        tapRow(1);

        assertEquals("Song Two", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals("Playing", rowState(1));
        assertEquals("", rowState(0));
    }

    @Test
    public void transportControlsDriveTheService() {
        tapRow(1);
        play(2000);
        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("Paused", rowState(1));
        // While paused, the current time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        play(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        play(500);
        assertTrue(shown(R.id.time_current));

        // Play resumes where the track was paused.
        click(R.id.play);
        assertTrue(shown(R.id.pause));
        // The position stays within 100 ms of the 2000 ms played before the pause.
        assertEquals(2000, service.getPosition(), 100);
        assertEquals("Playing", rowState(1));

        click(R.id.next);
        assertEquals("Song Three", text(R.id.track_title));
        assertEquals("Playing", rowState(2));
        click(R.id.prev);
        assertEquals("Song Two", text(R.id.track_title));

        touchSeekBar(0.5f);
        assertEquals(2500, service.getPosition(), 100);
        // 2500 ms is shown as "0:02" because TimeFormatter drops the part of a second.
        assertEquals("0:02", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Stopping clears the title, the time and the row's state.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertEquals("", rowState(1));
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesWhatPlays() {
        tapRow(1);
        // 5100 ms passes the 5000 ms end of Song Two, so the next row starts.
        play(5100);
        assertEquals("Song Three", text(R.id.track_title));
        // Song Three is the last row and repeat is off, so the player stops.
        play(5000);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));

        menu(R.id.repeat_mode_all);
        tapRow(2);
        // With repeat all, the end of the last row wraps to the first one.
        play(5100);
        assertEquals("Song One", text(R.id.track_title));
        assertEquals("Playing", rowState(0));

        menu(R.id.repeat_mode_single);
        // With repeat single, the same track starts again, so after 5000 ms more it is only about
        // 100 ms in.
        play(5000);
        assertEquals("Song One", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(100, service.getPosition(), 100);
    }

    @Test
    public void shuffleAndRepeatAreToggledShownAndKept() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

        // Each click moves repeat one step: one track, then all tracks, then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);

        // A new start of the app takes the saved choice to the list, the service and the buttons.
        Audio596014 restarted = Host.start();
        AudioService restartedService = Host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, restartedService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, restartedService.getRepeatMode());
        ImageView repeat = restarted.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsWhatPlaysOrTheChosenRow() {
        // With nothing playing, the shared text names the app.
        menu(R.id.share);
        assertEquals("Listening to " + activity.getString(R.string.app_name), sharedText());

        tapRow(1);
        menu(R.id.share);
        assertEquals("Listening to Song Two", sharedText());

        ContextMenuBuilder contextMenu = new ContextMenuBuilder(activity);
        row(2).createContextMenu(contextMenu);
        MenuItem share = null;
        for (int i = 0; i < contextMenu.size(); i++) {
            // Group 4 holds the share action; the loop keeps the last item found in it.
            if (contextMenu.getItem(i).getGroupId() == 4) {
                share = contextMenu.getItem(i);
            }
        }
        activity.onContextItemSelected(share);
        assertEquals("Listening to Song Three", sharedText());
    }

    @Test
    public void goToCurrentTrackShowsItsToastAndNoParentMeansNoUp() {
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // This screen has no parent, so the up arrow is not shown.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void withoutTheServiceOnThisListPrevAndNextOnlyMoveTheSelection() {
        // Without a playlist in the service, next and prev only move the selection and start
        // nothing.
        service.setPlaylist(null);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        click(R.id.next);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));

        // Three nexts and one prev leave Song Two selected, and play then starts it.
        click(R.id.play);
        assertEquals("Song Two", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() {
        // A folder that does not exist makes the track's asset impossible to open.
        service.getPlaylist().folder = "missing";
        tapRow(1);

        assertEquals(activity.getString(R.string.unable_to_play_track, "Song Two"), text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilThatPlaylistIsLoaded() throws IOException {
        // The screen has gone; a download's PendingIntent reaches the service alone.
        Host.controller.pause().stop();
        Playlist playlist = service.getPlaylist();
        new Playlist.PlaylistLoader(playlist).write(activity, "Audio596014_playlist.json");
        Intent load = Audio596014_PlaylistManager.createLoadIntent(activity, "Audio596014_playlist.json");
        Intent playIntent = new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra("com.normerio.marshmellobestsongs.extra.TRACK_INDEX", 2)
                .putExtra("com.normerio.marshmellobestsongs.extra.PLAYLIST_ID", playlist.id)
                .putExtra("com.normerio.marshmellobestsongs.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(activity, RequestCodes.next(), load, 0));

        // A wait that is dropped plays nothing when the playlist arrives.
        service.setPlaylist(null);
        service.onStartCommand(playIntent, 0, 1);
        // Dropping the pending play means the loaded playlist arrives with nothing left to start.
        service.setPendingPlay(false);
        Host.settle();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        service.setPlaylist(null);
        service.onStartCommand(playIntent, 0, 2);
        Host.settle();
        // Without the drop, the play runs once the loader has set the playlist, starting row 2,
        // Song Three.
        assertTrue(service.isPlaying());
        assertEquals("Song Three", service.getTitle());
        assertEquals(playlist.id, service.getPlaylist().id);
    }
}
