/*
 * Drives Audio458334_PlaylistManager directly through its action intents, delivered by
 * ServiceHost, and reads back its local broadcasts as "ACTION STATUS" strings. run builds every
 * intent with the same extras: file name, maximum age, the four track resource arrays and saving
 * after expansion. The tests cover expansion onto an already loaded list, a save and load round
 * trip that also reaches the audio service, missing, stale and corrupt files, saving with no list,
 * and cancelled jobs. listen is shared with the screen test.
 */
package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist manager's branches, driven through its intents. */
@RunWith(RobolectricTestRunner.class)
public class Audio458334_PlaylistManagerTest {

    /**
     * Prefix of the manager's actions and broadcasts; the extras use the different prefix below.
     */
    static final String NS = "com.britero.ProverbiosArabes.Audio458334.PlaylistManager.";
    static final String EXTRA = "com.britero.ProverbiosArabes.PlaylistManager.extra.";

    final ServiceHost host = new ServiceHost();
    final File file = host.app.getFileStreamPath(Audio458334.PLAYLIST_FILENAME);
    final List<String> heard = listen(host.app);

    /** Records the manager's broadcasts as "ACTION STATUS". */
    static List<String> listen(Context app) {
        final List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // One filter for all five broadcast actions the manager may send.
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(NS + "broadcast." + action);
        }
        // Every category an intent carries must be in the filter, so broadcasts carrying the
        // default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // NS.length() + 10 also cuts "broadcast.", which is 10 characters, so
                // "...broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED"; a STATUS extra is added
                // after a space.
                heard.add(intent.getAction().substring(NS.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
        return heard;
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * maxAge is the file age limit in milliseconds; the result is the list's toString, for example
     * "[PLAYLIST_SAVED]".
     */
    private String run(String action, long maxAge) {
        Intent intent = new Intent(NS + "action." + action, null, host.app, Audio458334_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", Audio458334.PLAYLIST_FILENAME)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio458334_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio458334_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio458334_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio458334_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // Cleared first so only this action's broadcasts are returned.
        heard.clear();
        host.deliver(intent);
        host.deliver();
        return heard.toString();
    }

    /**
     * The list expansion of the shipped resources gives, with the screen's key and id.
     */
    private Playlist shippedList() {
        Resources res = host.app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.key = "Audio458334/playlist_3";
        expander.id = "audio";
        return expander.expand(res.getStringArray(R.array.Audio458334_track_files),
                res.getStringArray(R.array.Audio458334_track_titles),
                res.getStringArray(R.array.Audio458334_track_descriptions),
                res.getStringArray(R.array.Audio458334_track_types)).build();
    }

    @Test
    public void expandPutsTheShippedTracksOnTheLoadedListAndItsFileLoadsFresh() {
        // A loaded list of a shipped asset under another title plus a remote track found in no
        // resource, with no descriptions.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
        seed.key = "Audio458334/playlist_3";
        seed.id = "audio";
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist loaded = seed.expand(new String[] {"proverbio_2.wav", "http://127.0.0.1/otro.mp3"},
                new String[] {"viejo", "otro"}, null, new String[] {"ASSET", "REMOTE"}).build();
        Audio458334_PlaylistManager.setLoadedPlaylist(loaded);
        // The age limit is not consulted for EXPAND, so 0 is passed.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run("EXPAND", 0));
        Playlist expanded = Audio458334_PlaylistManager.getLoadedPlaylist();
        // Expansion keeps the loaded list as the same list rather than starting a new one.
        assertTrue(expanded.isSameList(loaded));
        String tracks = "";
        for (AudioItem item : expanded.items) {
            tracks += item.uri + " " + item.title + ", ";
        }
        // The loaded tracks keep their order, the asset takes its shipped title in place of
        // "viejo", the remote track stays, and the missing shipped tracks are appended.
        assertEquals("proverbio_2.wav La paciencia es la llave, http://127.0.0.1/otro.mp3 otro, "
                + "proverbio_1.wav El que busca encuentra, proverbio_3.wav Palabra y silencio, ", tracks);
        // The audio service, asked for the list by its id, plays the expanded one.
        host.bindable(AudioCacheService.class);
        host.deliver(new Intent("com.britero.ProverbiosArabes.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.britero.ProverbiosArabes.extra.PLAYLIST_ID", "audio"));
        // assertSame shows the service plays the manager's loaded instance itself.
        assertSame(expanded, host.service(AudioService.class).getPlaylist());

        // Mode, current index and shuffle order are changed so the round trip must carry them.
        expanded.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        expanded.setCurrentIndex(2);
        expanded.shuffle();
        assertEquals("[PLAYLIST_SAVED]", run("SAVE", 0));
        // 86,400,000 ms is one day; the file was just written, so it loads as fresh.
        assertEquals("[PLAYLIST_LOADED]", run("LOAD", 86400000L));
        Playlist reloaded = Audio458334_PlaylistManager.getLoadedPlaylist();
        // fields joins every compared field into one string, so a single assertion covers them
        // all.
        assertEquals(fields(expanded), fields(reloaded));
        assertEquals(expanded.items, reloaded.items);
    }

    private static String fields(Playlist p) {
        return p.key + p.id + p.playlistId + p.folder + p.title + p.updateMode + p.playlistMode + p.repeatMode
                + p.createdTime + p.currentPosition + p.shuffleOrder + Arrays.toString(p.files)
                + Arrays.toString(p.titles) + Arrays.toString(p.descriptions) + Arrays.toString(p.trackTypes);
    }

    @Test
    public void missingStaleAndBadFilesAreNotLoaded() throws Exception {
        long day = 86400000L;
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run("LOAD", day));
        Audio458334_PlaylistManager.setLoadedPlaylist(shippedList());
        assertEquals("[PLAYLIST_SAVED]", run("SAVE", day));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The timestamp is set a day plus an hour (3,600,000 ms) back, past the one day limit, so
        // the load reports STALE.
        json.put("timestamp", System.currentTimeMillis() - day - 3600000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run("LOAD", day));
        // Truncated JSON fails to parse, gives ERROR_LOADING, and readStatus returns that same
        // status afterwards.
        Files.write(file.toPath(), "{\"key\": [".getBytes("UTF-8"));
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run("LOAD", day));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio458334_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void saveWithoutListAndCancelledJobsReportErrors() throws Exception {
        // With no loaded list, SAVE reports ERROR_SAVING and writes no file.
        Audio458334_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("[ERROR ERROR_SAVING]", run("SAVE", 0));
        assertFalse(file.exists());

        Intent cancel = new Intent(NS + "action.CANCEL", null, host.app, Audio458334_PlaylistManager.class);
        // CANCEL goes straight to onStartCommand; the next LOAD and EXPAND report cancelled
        // errors, and the SAVE after them succeeds again.
        host.service(Audio458334_PlaylistManager.class).onStartCommand(cancel, 0, 1);
        assertEquals("[ERROR CANCELLED_LOADING]", run("LOAD", 0));
        Audio458334_PlaylistManager.setLoadedPlaylist(shippedList());
        // The first commit then also reports ERROR_EXPANDING (nothing was built): left as it is.
        assertTrue(run("EXPAND", 0).startsWith("[ERROR CANCELLED_EXPANDING"));
        assertEquals("[PLAYLIST_SAVED]", run("SAVE", 0));

        // A load cancelled while it reads keeps its cancelled state, so it is not taken as good.
        Playlist.PlaylistFile playlistFile = new Playlist.PlaylistFile();
        playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        playlistFile.load(host.app, Audio458334.PLAYLIST_FILENAME);
        assertTrue(playlistFile.isFailed());
    }
}
