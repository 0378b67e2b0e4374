/*
 * Checks that AudioListAdapter marks only the playlist's current row as activated and reports taps
 * and long presses by adapter position. A three-track playlist is built in memory with index 1
 * current, then bound to a RecyclerView in a bare Robolectric activity. Two listeners collect
 * positions into lists, and the test compares those lists with the rows it clicked.
 */
package com.Raltatra.BTS.airplanepartOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void marksTheCurrentRowAndReportsTapsAndLongPressesByPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter inflates its rows with this activity as context, so the app theme is set
        // before any row view is created.
        activity.setTheme(R.style.AppTheme);
        String[] files = {"a.mp3", "b.mp3", "c.mp3"};
        Playlist playlist = new Playlist.PlaylistExpander("test", "Test")
                .addTracks(files, files, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        // With index 1 current, the middle row is the only one expected to be activated.
        playlist.setCurrentIndex(1);
        final List<Integer> taps = new ArrayList<Integer>();
        final List<Integer> menus = new ArrayList<Integer>();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new AudioListAdapter(activity, new AudioListAdapter.OnTrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                taps.add(position);
            }
        }, new AudioListAdapter.OnTrackContextMenuListener() {
            @Override
            public void onTrackContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_audio528730));
        activity.setContentView(recycler);
        // Idling the main looper runs the RecyclerView's layout pass, so getChildAt(0..2) return
        // bound rows instead of null.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(recycler.getChildAt(0).isActivated());
        assertTrue(recycler.getChildAt(1).isActivated());
        assertFalse(recycler.getChildAt(2).isActivated());
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(0).performLongClick();
        // Row 2 was tapped and row 0 long-pressed, so each list holds exactly that one position,
        // and neither listener fired for the other gesture.
        assertEquals(List.of(2), taps);
        assertEquals(List.of(0), menus);
    }
}
