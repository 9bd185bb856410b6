/*
 * Launches each screen the way the launcher would, through StartScreen.launch, then checks what
 * the started activity shows. Where background work must finish first, the test calls
 * StartScreen.settle again. The ServiceHost creates the services the screen binds, and tearDown
 * destroys them after each test.
 */
package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen started from its launcher entry, as the start example does, shows its content. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * JUnit makes a new test object for each test, so each test gets its own host and, through the
     * host's initializer, a fresh LocalBroadcastManager.
     */
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void audioScreenListsTheShippedTracksAboveItsControls() {
        Activity activity = StartScreen.launch(host, "Audio458334");
        assertEquals(activity.getString(R.string.Audio458334_activity_title), activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The adapter count checks that the list holds three tracks; the text dump below checks
        // that their titles are actually drawn.
        assertEquals(3, list.getAdapter().getItemCount());
        String shown = StartScreen.describe(list, "");
        for (String title : activity.getResources().getStringArray(R.array.Audio458334_track_titles)) {
            assertTrue(shown, shown.contains(title));
        }
        // Nothing plays right after launch, so Play is shown and Pause is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void galleryShowsAThumbnailPerPhoto() {
        Activity activity = StartScreen.launch(host, "Gallery183278");
        assertEquals(activity.getString(R.string.Gallery183278_activity_title), activity.getTitle());
        RecyclerView grid = activity.findViewById(R.id.recycler);
        // getChildCount counts the rows laid out on screen, not the adapter's items, so this
        // checks that all three were placed.
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
            // The loader decodes in the background; a busy machine may need more than the settle.
            for (int wait = 0; wait < 20 && thumbnail.getDrawable() == null; wait++) {
                // Each settle is 20 rounds of delivering, a 25 ms sleep and a looper run, so this
                // waits at most 20 × 20 × 25 ms = 10 s per thumbnail.
                StartScreen.settle(host);
            }
            assertNotNull(thumbnail.getDrawable());
        }
    }
}
