/*
 * Drives the audio screen Audio458334, opened from its launcher entry, against the real
 * AudioService under Robolectric. Before launch, readWavs reads each shipped WAV header so the
 * shadow MediaPlayer reports true durations. launch() then starts the screen through StartScreen
 * and takes the service from the same ServiceHost. Helpers click, tap and menu perform a UI action
 * and then host.deliver(), so the intents the screen sends are handled before the test asserts.
 * idleFor advances the main looper's clock for timed updates.
 */
package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/** The audio screen's jobs, run from its launcher entry with the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {

    private final ServiceHost host = new ServiceHost();
    private Audio458334 screen;
    private AudioService service;

    /** The shadow player reads each shipped WAV's duration from its header, as a device does. */
    static void readWavs(ServiceHost host) throws IOException {
        // Every file in this asset folder is read as a canonical WAV.
        String folder = "Audio458334/playlist_3";
        // Every file-descriptor source is keyed by its duration, e.g. "wav 2256", so the media
        // info registered below matches whichever descriptor the player opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "wav " + wavMillis(fd, offset));
        for (String file : host.app.getAssets().list(folder)) {
            int millis;
            try (AssetFileDescriptor afd = host.app.getAssets().openFd(folder + "/" + file)) {
                millis = wavMillis(afd.getFileDescriptor(), afd.getStartOffset());
            }
            // Registers that duration with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("wav " + millis),
                    new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
    }

    private static int wavMillis(FileDescriptor fd, long offset) {
        // The 44-byte canonical header, whose fields are little-endian.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // A positional read at the asset's start offset, since an asset descriptor may point
            // into a larger file; the channel's own position is not moved.
            new FileInputStream(fd).getChannel().read(header, offset);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Offset 40 holds the data size in bytes and offset 28 the byte rate; e.g. 88200 bytes at
        // 44100 bytes a second gives 2000 ms. The long product keeps large sizes from overflowing
        // int.
        return (int) (header.getInt(40) * 1000L / header.getInt(28));
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward, running any delayed work that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void launch() throws IOException {
        readWavs(host);
        screen = (Audio458334) StartScreen.launch(host, "Audio458334");
        service = host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Null for rows not laid out, so callers pass only on-screen positions.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean marked(int position) {
        // The current track's row is painted in the current_track colour.
        return ((ColorDrawable) row(position).getBackground()).getColor()
                == screen.getResources().getColor(R.color.current_track);
    }

    private int shown(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private SeekBar seekBar() {
        return screen.findViewById(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.deliver();
    }

    private void tap(int position) {
        row(position).performClick();
        host.deliver();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.deliver();
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void playAndTapOnARowPlayThatTrack() throws IOException {
        launch();
        click(R.id.play);
        assertEquals("proverbio_1.wav", service.getCurrentItem().uri);
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("proverbio_2.wav", service.getCurrentItem().uri);
        assertEquals(View.GONE, shown(R.id.play));
        assertEquals(View.VISIBLE, shown(R.id.pause));
        assertEquals("La paciencia es la llave", text(R.id.track_title));
        // The seek bar's maximum is the track's duration in milliseconds from its header; 2256 ms
        // shows as 0:02.
        assertEquals(2256, seekBar().getMax());
        assertEquals("0:02", text(R.id.time_total));
        idleFor(1000);
        // One second of looper time moves the shown position to 0:01.
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(marked(1));
    }

    @Test
    public void pauseResumePreviousAndNext() throws IOException {
        launch();
        tap(0);
        idleFor(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, shown(R.id.play));
        idleFor(500);
        // Half a second into the pause, the current-time view is invisible.
        assertEquals(View.INVISIBLE, shown(R.id.time_current));
        int pausedAt = service.getCurrentPosition();
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Resuming continues from the paused position rather than from the start.
        assertTrue(service.getCurrentPosition() >= pausedAt);
        assertEquals(View.VISIBLE, shown(R.id.time_current));
        click(R.id.next);
        assertEquals("proverbio_2.wav", service.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("proverbio_1.wav", service.getCurrentItem().uri);
        // While the service plays another list, Next moves only the screen's cursor.
        Playlist other = new Playlist.PlaylistExpander("other", "Other").build();
        service.setPlaylist(other);
        click(R.id.next);
        idleFor(100);
        assertTrue(marked(1));
        // The other list keeps index -1 and the service's item is unchanged.
        assertEquals(-1, other.getCurrentIndex());
        assertEquals("proverbio_1.wav", service.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenus() throws IOException {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // Each repeat click moves one step, one track, then all tracks, then off, each announced
        // by a toast.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        // A new start reads the persisted modes back into its menu.
        host.shutdown();
        // A fresh instance has its own ServiceHost, so its launch starts from what was persisted
        // rather than from live objects.
        AudioScreenTest again = new AudioScreenTest();
        again.launch();
        Menu options = shadowOf(again.screen).getOptionsMenu();
        // Called by hand so the menu's checked items are refreshed from the loaded modes.
        again.screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(options.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, again.service.getRepeatMode());
        again.tearDown();
    }

    @Test
    public void draggingTheSeekBarSeeks() throws IOException {
        launch();
        tap(2);
        SeekBar bar = seekBar();
        long now = SystemClock.uptimeMillis();
        // Touch point at 60% of the track width between the paddings; on the third track the
        // resulting progress is checked only to lie between 2000 and 2800.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.6f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.deliver();
        int progress = bar.getProgress();
        assertTrue(String.valueOf(progress), progress > 2000 && progress < 2800);
        assertEquals(progress, service.getCurrentPosition());
        // The shown time follows the dragged position, formatted the same way as elsewhere.
        assertEquals(TimeFormatter.format(progress), text(R.id.time_current));
    }

    @Test
    public void shareFromTheTrackMenuAndTheOptionsMenu() throws IOException {
        launch();
        row(2).performLongClick();
        AlertDialog trackMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = trackMenu.getListView().getAdapter();
        // Items are matched by their text rather than their position.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(screen.getString(R.string.audio_context_menu_share))) {
                shadowOf(trackMenu).clickOnItem(i);
            }
        }
        // Shared text is "Escuchando: " followed by the track title.
        assertEquals("Escuchando: Palabra y silencio", sharedText());
        tap(0);
        menu(R.id.share);
        assertEquals("Escuchando: El que busca encuentra", sharedText());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackAndStops() throws IOException {
        // A list of our own, longer than the screen: the shipped tracks, then forty more.
        String[] files = new String[43];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = "proverbio_" + (i + 1) + ".wav";
            types[i] = "ASSET";
        }
        // The list is built and saved to the screen's playlist file before launch, so the screen
        // reads these 43 entries.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(host.app);
        seed.key = "Audio458334/playlist_3";
        new Playlist.PlaylistFile(seed.expand(files, files, null, types).build())
                .save(host.app, Audio458334.PLAYLIST_FILENAME);
        launch();
        menu(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(0);
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(files.length - 1);
        idleFor(100);
        // Row 0 has scrolled off, so it has no view holder.
        assertNull(list.findViewHolderForAdapterPosition(0));
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        idleFor(100);
        // Going to the current track scrolls row 0 back into view without a toast.
        assertNotNull(list.findViewHolderForAdapterPosition(0));
        assertNull(ShadowToast.getLatestToast());
        idleFor(1000);
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, shown(R.id.play));
        // Stopping resets the seek bar and the time to zero and shows play again.
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    /** The shipped bool read as false: the screen builds its list from the arrays itself. */
    @Implements(Resources.class)
    public static class ListNotExpandable extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Only this one id reads false; every other id goes to the framework method through
            // the reflector, since calling getBoolean on real would come back to this shadow.
            return id != R.bool.Audio458334_playlist_expandable
                    && Reflector.reflector(ResourcesDirect.class, real).getBoolean(id);
        }
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        boolean getBoolean(int id);
    }

    @Test
    @Config(shadows = ListNotExpandable.class)
    public void directBranchBuildsTheListFromTheArrays() throws IOException {
        launch();
        // Built straight from the arrays, the screen has recorded no playlist status.
        assertEquals(PlaylistStatus.UNKNOWN, Audio458334_PlaylistManager.readStatus(screen));
        // Three rows, the third described by the third entry of the descriptions array.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(screen.getResources().getStringArray(R.array.Audio458334_track_descriptions)[2],
                ((TextView) row(2).findViewById(R.id.track_row_description)).getText().toString());
        tap(2);
        assertEquals("proverbio_3.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
