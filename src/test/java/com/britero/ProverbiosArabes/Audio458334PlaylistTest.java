/*
 * Robolectric tests that start the Audio458334 screen from its launcher intent with the real
 * services bindable, then check the playlist manager's broadcasts and the JSON file it writes. The
 * first test shows a first start expanding and saving, then a second start loading the saved list
 * with its repeat mode, shuffle mode and current track. The second shows Refresh expanding a
 * progress action view while a new expansion runs and collapsing it afterwards, and a restart
 * reloading the saved file.
 */
package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The audio screen's playlist through the real manager: first and second start, Refresh. */
@RunWith(RobolectricTestRunner.class)
public class Audio458334PlaylistTest {

    final ServiceHost host = new ServiceHost();
    /**
     * Manager broadcasts recorded as strings by the manager test's listen.
     */
    final List<String> heard = Audio458334_PlaylistManagerTest.listen(host.app);
    /**
     * Screens still open at the end, so tearDown can close them.
     */
    final List<ActivityController<Audio458334>> started = new ArrayList<>();

    @After
    public void tearDown() {
        // Each remaining screen goes through pause, stop and destroy before the host shuts down.
        for (ActivityController<Audio458334> controller : started) {
            controller.pause().stop().destroy();
        }
        host.shutdown();
    }

    /** Starts the screen from its launcher entry and lets the manager's jobs run. */
    private ActivityController<Audio458334> start() {
        // Cleared so the list holds only this start's broadcasts.
        heard.clear();
        // Both services are made bindable before setup because the screen binds to them while it
        // starts; the audio service is registered for the START action.
        host.bindable(AudioCacheService.class);
        host.bindable(AudioService.class, "com.britero.ProverbiosArabes.audio.action.START");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Audio458334.class);
        ActivityController<Audio458334> controller = Robolectric.buildActivity(Audio458334.class, main).setup();
        // Lets the manager's queued jobs finish, so the broadcasts are all in when start returns.
        StartScreen.settle(host);
        started.add(controller);
        return controller;
    }

    private JSONObject savedFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(
                host.app.getFileStreamPath(Audio458334.PLAYLIST_FILENAME).toPath()), "UTF-8"));
    }

    @Test
    public void firstStartExpandsAndSavesSecondStartLoadsWithModesAndCurrentTrack() throws Exception {
        ActivityController<Audio458334> first = start();
        // With no saved file the load fails with NOT_FOUND, so the shipped tracks are expanded and
        // saved.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        RecyclerView list = first.get().findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals(3, savedFile().getJSONArray("items").length());

        // One tap on each indicator, then a tap on row 1 to make it current; settle lets the save
        // that follows finish.
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        list.getChildAt(1).performClick();
        StartScreen.settle(host);
        first.pause().stop().destroy();
        // Removed so tearDown does not close it a second time.
        started.remove(first);

        ActivityController<Audio458334> second = start();
        // The saved file is found, so this start loads it and no expansion follows.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
        list = second.get().findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        // Row 1 carries the highlight, so the current index was restored.
        assertEquals(ContextCompat.getColor(host.app, R.color.current_track),
                ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        JSONObject saved = savedFile();
        // Expected "ONE_TRACK SHUFFLE 1": the modes the two taps chose and position 1, the row
        // tapped in the first screen.
        assertEquals("ONE_TRACK SHUFFLE 1", saved.getString("repeatMode") + " "
                + saved.getString("playlistMode") + " " + saved.getInt("currentPosition"));
    }

    @Test
    public void refreshExpandsAgainWithTheProgressActionViewAndRestartReloads() {
        ActivityController<Audio458334> controller = start();
        Toolbar bar = controller.get().findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        heard.clear();
        // The item is fired as a menu selection, and its action view is expanded straight away,
        // before any job settles.
        bar.getMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        StartScreen.settle(host);
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildCount());

        heard.clear();
        // A restart of the same activity, not a new creation, also reloads from the file.
        controller.pause().stop().restart().start().resume();
        StartScreen.settle(host);
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
    }
}
