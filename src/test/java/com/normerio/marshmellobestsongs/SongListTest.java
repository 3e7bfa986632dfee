/*
 * Starts the song screen through Host.start() and checks its opening state: the action bar title,
 * the no-track label, both clocks at 0:00, play shown, pause gone and the seek bar disabled. It
 * then checks that the list has one row per entry of the track title array, and that each row
 * shows the matching title and description from the two resource arrays.
 */
package com.normerio.marshmellobestsongs;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    /**
     * Casts whatever the id finds under root, so a missing id or a view that is not a TextView
     * fails with an exception rather than an assertion message.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void songListOpensWithTheControlsInTheirNoTrackState() {
        Audio596014 activity = Host.start();

        assertEquals(activity.getString(R.string.Audio596014_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.no_track), text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());

        String[] titles = activity.getResources().getStringArray(R.array.Audio596014_track_titles);
        String[] descriptions = activity.getResources().getStringArray(R.array.Audio596014_track_descriptions);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Titles and descriptions are read by the same index below, so the adapter count is
        // checked against the title array only.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so this
            // loop needs every row bound in the test window.
            View row = recycler.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], text(row, R.id.row_title));
            assertEquals(descriptions[i], text(row, R.id.row_description));
        }
    }
}
