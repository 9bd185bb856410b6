/*
 * Checks how the real AudioService picks the next track. setUp builds a playlist from the shipped
 * resource arrays and hands it to the service. Each test then sends play, Next or Previous intents
 * through the ServiceHost, or lets the track run out, and playing() reads back the resulting
 * index. The cache service is made bindable before AudioService is created, since AudioService
 * binds it at creation.
 */
package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/** What AudioService plays next: completion, Next and Previous under each mode; the time format. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    private static final String X = "com.britero.ProverbiosArabes.extra.";
    private final ServiceHost host = new ServiceHost();
    private AudioService service;
    private Playlist list;

    private Playlist shippedList(String id) {
        Resources res = host.app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.key = "Audio458334/playlist_3";
        // The id is what a request's PLAYLIST_ID names; the tests use it to tell lists apart.
        expander.id = id;
        return expander.expand(res.getStringArray(R.array.Audio458334_track_files),
                res.getStringArray(R.array.Audio458334_track_titles),
                res.getStringArray(R.array.Audio458334_track_descriptions),
                res.getStringArray(R.array.Audio458334_track_types)).build();
    }

    @Before
    public void setUp() throws IOException {
        AudioScreenTest.readWavs(host);
        host.bindable(AudioCacheService.class);
        service = host.service(AudioService.class);
        list = shippedList("rules");
        // The tests later change fields of list itself and expect the service to follow them, so
        // the service must keep this very object.
        service.setPlaylist(list);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Next and Previous pass -1 as the index. Returns the index playing once the intent has been
     * handled.
     */
    private int send(String action, int index, String listId) {
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        intent.putExtra(X + "TRACK_INDEX", index);
        intent.putExtra(X + "PLAYLIST_ID", listId);
        host.deliver(intent);
        AudioScreenTest.idleFor(0);
        return playing();
    }

    /** The index of the track playing, -1 when stopped. */
    private int playing() {
        return service.isStopped() ? -1 : service.getPlaylist().items.indexOf(service.getCurrentItem());
    }

    private int play(int index) {
        return send(service.getPlayAction(), index, null);
    }

    /** Lets the playing track run to its end. */
    private int ends() {
        // Idles exactly the time left: a 3000 ms track at 1200 ms idles 1800 ms.
        AudioScreenTest.idleFor(service.getDuration() - service.getCurrentPosition());
        return playing();
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        play(1);
        // Under the default repeat mode, track 1 is followed by 2, and the end of the last track
        // stops playback.
        assertEquals(2, ends());
        assertEquals(-1, ends());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(2);
        // ONE_TRACK replays track 2; ALL_TRACKS then wraps from the last track to 0.
        assertEquals(2, ends());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, ends());
    }

    @Test
    public void shuffleOrderLeadsCompletionNextAndPrevious() {
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // The play order is 2, 0, 1. Track 1 is last, so its end stops playback; track 2 is
        // followed by 0.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        play(1);
        assertEquals(-1, ends());
        play(2);
        assertEquals(0, ends());
        assertEquals(1, send(service.getNextAction(), -1, null));
        AudioScreenTest.idleFor(500);
        // Track 1 is last in the order, so Next without repeat keeps it playing where it was, at
        // 500 ms or more, instead of restarting it.
        assertEquals(1, send(service.getNextAction(), -1, null));
        assertTrue(service.getCurrentPosition() >= 500);
        // Previous walks the order back, 1 to 0 to 2, and stays on 2 at the head of the order.
        assertEquals(0, send(service.getPreviousAction(), -1, null));
        assertEquals(2, send(service.getPreviousAction(), -1, null));
        assertEquals(2, send(service.getPreviousAction(), -1, null));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, Previous from the head wraps to the tail, 1, and Next from the tail
        // wraps to 2.
        assertEquals(1, send(service.getPreviousAction(), -1, null));
        assertEquals(2, send(service.getNextAction(), -1, null));
    }

    @Test
    public void autoplayRequestsWaitForThePlayingTrackAndFindTheirList() throws IOException {
        play(0);
        // Asking for track 2 of the same list while 0 plays leaves 0 playing; 2 is taken up when 0
        // ends.
        assertEquals(0, send(service.getPlayAction(), 2, "rules"));
        assertEquals(2, ends());
        assertEquals(-1, ends());
        Playlist other = shippedList("other");
        AudioService.addToTracksDAO(other);
        // A list registered with addToTracksDAO is found by its id and replaces the current list
        // at once.
        assertEquals(1, send(service.getPlayAction(), 1, "other"));
        assertSame(other, service.getPlaylist());
        // A list not in the table: the request's load intent reads it from its file, then it plays.
        new Playlist.PlaylistFile(shippedList("saved")).save(host.app, "saved.json");
        Intent load = Audio458334_PlaylistManager.createLoadIntent(host.app, "saved.json");
        host.deliver(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 2).putExtra(X + "PLAYLIST_ID", "saved")
                .putExtra(X + "PLAYLIST_MANAGER_PREFIX", Audio458334_PlaylistManager.getPreferencesPrefix())
                .putExtra(X + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // Runs what the request started, here the load intent; afterwards the saved list is
        // current and plays track 2.
        host.deliver();
        assertEquals("saved", service.getPlaylist().id);
        assertEquals(2, playing());
    }

    @Test
    public void timeIsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(-20));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:01", TimeFormatter.format(61000));
        // 3700000 ms is 3700 s, or 61 min 40 s, so minutes are not folded into hours. Negative
        // times clamp to zero, and partial seconds are dropped, as 59999 shows.
        assertEquals("61:40", TimeFormatter.format(3700000));
    }
}
