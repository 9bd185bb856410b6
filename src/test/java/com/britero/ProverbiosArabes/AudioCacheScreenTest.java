/*
 * Robolectric tests of the audio screen with its bound AudioCacheService. One test serves an eight
 * byte file from a local HTTP server and saves a playlist holding only that remote track. It then
 * downloads the track from the row's long-press menu, checks the cached bytes and playback from
 * the cache without streaming, and deletes the file. The other writes a cache file under the old
 * name; the service merges its entry, removes the file and marks the name not found, and a context
 * item then deletes the track. tearDown clears the static cache and stops the server.
 */
package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio screen's bound cache service: the old cache file merged on connection, a cached file
 * deleted from the menu, a remote track downloaded from its menu and played from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {

    private static final String OLD = "Audio458334_cache.dat";
    private final ServiceHost host = new ServiceHost();
    private HttpServer server;

    @After
    public void tearDown() {
        host.shutdown();
        // Clears the service's static cache so entries do not carry over into the next test.
        AudioCacheService.putCache("audio_cache.dat", null);
        if (server != null) {
            server.stop(0);
        }
    }

    /** The entries of the first row's long-press menu, then closed. */
    private static List<String> entries(Activity activity) {
        // Long-presses the row at adapter position 0, reads the labels of the dialog that appears,
        // and dismisses it so the next call sees a new one.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            names.add(items.getItemAtPosition(i).toString());
        }
        menu.dismiss();
        return names;
    }

    @Test
    public void remoteTrackIsDownloadedFromItsMenuAndPlaysFromTheCache() throws Exception {
        // AsyncTasks run on the calling thread, so downloads and cache work finish before the next
        // line.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        byte[] audio = {1, 2, 3, 4, 5, 6, 7, 8};
        // Port 0 lets the system pick a free port, read back for the address below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pista.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // The declared length, 8, equals the bytes written.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pista.wav";
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
        seed.key = "Audio458334/playlist_3";
        // The playlist is saved before launch, so the screen loads this one-track list instead of
        // expanding the shipped tracks.
        new Playlist.PlaylistFile(seed.expand(new String[]{url}, new String[]{"Pista remota"}, null,
                new String[]{"REMOTE"}).build()).save(host.app, Audio458334.PLAYLIST_FILENAME);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer shadow is collected, so the data source of the last player created can
        // be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        Activity activity = StartScreen.launch(host, "Audio458334");
        AudioCacheService svc = host.service(AudioCacheService.class);
        DataSource cachedFile = DataSource.toDataSource(svc.getLocalUri(url));
        // Media info for the cached file's local address, 1000 ms long with no preparation delay,
        // so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(cachedFile, new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<String> menu = entries(activity);
        assertTrue(menu.contains(activity.getString(R.string.audio_context_menu_download)));
        TrackInfoTest.choose((Audio458334) activity, 0, R.string.audio_context_menu_download_and_play);
        StartScreen.settle(host);
        File file = new File(svc.getFilePath(url));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // The newest player plays the cached file, not the remote address.
        assertEquals(cachedFile, players.get(players.size() - 1).getDataSource());
        assertNull(shadowOf(svc).getLastForegroundNotification());

        menu = entries(activity);
        // Once cached, the download entry is gone and the rewind entry appears for the track now
        // playing.
        assertFalse(menu.contains(activity.getString(R.string.audio_context_menu_download)));
        assertTrue(menu.contains(activity.getString(R.string.audio_context_menu_rewind)));
        TrackInfoTest.choose((Audio458334) activity, 0, R.string.audio_context_menu_delete);
        StartScreen.settle(host);
        assertFalse(file.exists());
    }

    @Test
    public void oldCacheIsMergedOnConnectionAndMenuDeletesTheCachedTrack() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String track = host.app.getResources().getStringArray(R.array.Audio458334_track_files)[1];
        // A previous version's cache holds the second track's file.
        AudioCacheMap old = new AudioCacheMap(10, null);
        File file = new File(old.getFilePath(track));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        old.setFlag(track, true);
        old.setStatus(track, CacheItem.ItemStatus.DOWNLOADED);
        AudioCacheSaver.write(host.app, OLD, old);

        Activity activity = StartScreen.launch(host, "Audio458334");
        AudioCacheService svc = host.service(AudioCacheService.class);
        // On connection the service takes the entry as ready, deletes the old file and marks its
        // name as not found.
        assertTrue(svc.isReady(track));
        assertFalse(host.app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.isNotFoundMarked(host.app, OLD));

        RoboMenuItem delete = new RoboMenuItem(1);
        delete.setGroupId(19);
        // onContextItemSelected gets a bare item with id 1 and group 19, and reports it handled;
        // the track's file is then gone and the entry no longer ready.
        assertTrue(activity.onContextItemSelected(delete));
        StartScreen.settle(host);
        assertFalse(file.exists());
        assertFalse(svc.isReady(track));
    }
}
