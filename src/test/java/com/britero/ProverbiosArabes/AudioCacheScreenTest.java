package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

/** The audio screen's bound cache service: the old cache file merged on connection, a cached file deleted from the menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheScreenTest {

    private static final String OLD = "Audio458334_cache.dat";
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.shutdown();
        AudioCacheService.putCache("audio_cache.dat", null);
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
        assertTrue(svc.isReady(track));
        assertFalse(host.app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.isNotFoundMarked(host.app, OLD));

        RoboMenuItem delete = new RoboMenuItem(1);
        delete.setGroupId(19);
        assertTrue(activity.onContextItemSelected(delete));
        StartScreen.settle(host);
        assertFalse(file.exists());
        assertFalse(svc.isReady(track));
    }
}
