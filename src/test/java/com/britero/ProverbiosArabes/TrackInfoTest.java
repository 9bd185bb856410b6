/*
 * Drives the audio screen under Robolectric to check the track info dialog opened from a row's
 * long-press context menu. Asset tracks take their tags from the shadowed metadata retriever,
 * keyed by asset offset. A live stream takes its figures from a local HttpServer serving /7.html,
 * whose reply a latch can hold back so the test can cancel the progress dialog first. choose opens
 * the menu, info polls for the dialog, close removes it so the next show fills it again, and text
 * reads only visible fields.
 */
package com.britero.ProverbiosArabes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/** Track info from a row's context menu: tags of an asset track, figures of a live stream. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile String page;
    /**
     * Starts at count zero so the handler answers at once unless a test swaps in a closed latch;
     * volatile for the same cross-thread reason.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);

    @After
    public void tearDown() throws InterruptedException {
        host.shutdown();
        if (server != null) {
            // Releases a handler still blocked in await so its thread is not left waiting when the
            // server stops.
            answer.countDown();
            server.stop(0);
        }
    }

    /** Long-presses the row at position and picks the context menu entry named by entry. */
    static void choose(Audio458334 activity, int position, int entry) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The row must be laid out, otherwise the view holder is null and this throws.
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        // The long click is expected to show an AlertDialog whose list rows are the menu labels.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their label against the string resource, not by position.
            if (items.getItemAtPosition(i).toString().equals(activity.getString(entry))) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                // Runs the main-looper work posted by the click, so the chosen action has started
                // before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No entry " + activity.getString(entry));
    }

    /** The item of the list the screen shows. */
    static AudioItem track(Audio458334 activity, int position) {
        // Returns the adapter's own item, so a test that changes its fields changes what the
        // screen acts on.
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Shows the info of the track at position and waits for the info dialog, null if none came. */
    private View info(Audio458334 activity, int position) throws InterruptedException {
        choose(activity, position, R.string.audio_context_menu_track_info);
        // Polls up to 500 times at 10 ms, about five seconds, because the data may arrive off the
        // main thread; each idle delivers posted results.
        for (int i = 0; i < 500; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View title = dialog.findViewById(R.id.title_text);
            // Only the info dialog has title_text, so a progress dialog still showing is skipped.
            if (dialog.isShowing() && title != null) {
                return title.getRootView();
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    /**
     * Closes the info dialog. Robolectric's showDialog prepares a dialog only when it creates it,
     * so it is removed for the next show to be filled again, as on Android.
     */
    private static void close(Audio458334 activity) {
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(shadowOf(activity).getLastShownDialogId());
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Hidden fields read as null, so assertNull means the field is not shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTagsOrItsOwnTitle() throws Exception {
        // The retriever reads an asset at its offset in the package, whatever descriptor opens it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        Audio458334 activity = (Audio458334) StartScreen.launch(host, "Audio458334");
        AssetFileDescriptor afd = activity.getAssets().openFd("Audio458334/playlist_3/" + track(activity, 0).uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quien busca");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Anónimo");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Proverbios");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        View view = info(activity, 0);
        assertEquals("Quien busca", text(view, R.id.title_text));
        assertEquals("Anónimo", text(view, R.id.artist_text));
        assertEquals("Proverbios", text(view, R.id.album_text));
        assertEquals("1999", text(view, R.id.year_text));
        assertEquals(track(activity, 0).description, text(view, R.id.description_text));
        assertNull(text(view, R.id.shoutcast_text));

        close(activity);
        // No metadata was registered for row 1, so the dialog falls back to the item's own title
        // and description.
        view = info(activity, 1);
        AudioItem untagged = track(activity, 1);
        assertEquals(untagged.title, text(view, R.id.title_text));
        assertEquals(untagged.description, text(view, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.year_text}) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
    }

    @Test
    public void liveStreamShowsItsServersFigures() throws Exception {
        // Port 0 lets the system pick a free port, read back when the stream URI is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                // Holds the reply until the test counts the latch down.
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Audio458334 activity = (Audio458334) StartScreen.launch(host, "Audio458334");
        AudioItem stream = track(activity, 2);
        // Turns an asset row into a live stream aimed at the local server.
        stream.type = AudioItem.TrackType.LIVE_STREAM;
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Per the assertions: 12 current and 9 for the second listener figure, 40 peak, 100 max,
        // 128 bitrate; the rest after the sixth comma, "Palabra, silencio", becomes the song line
        // despite its own comma.
        page = "<html><body>12,1,40,100,9,128,Palabra, silencio</body></html>";

        // Cancelling the progress dialog drops the fetch: no info dialog when the server answers.
        answer = new CountDownLatch(1);
        choose(activity, 2, R.string.audio_context_menu_track_info);
        ShadowDialog.getLatestDialog().cancel();
        answer.countDown();
        // Gives the released reply time to arrive so any dialog it would show gets posted before
        // idling.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the cancelled progress dialog, so no info dialog was shown.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));

        // The latch is now open, so this fetch is answered at once.
        View view = info(activity, 2);
        String nl = System.getProperty("line.separator");
        // The title, a blank line, then the song text from the page.
        assertEquals(stream.title + nl + nl + "Palabra, silencio", text(view, R.id.title_text));
        String figures = text(view, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(activity.getString(R.string.metadata_status_online) + nl
                + activity.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(figures, figures.endsWith(activity.getString(R.string.metadata_peak_listeners, 40) + nl
                + activity.getString(R.string.metadata_max_listeners, 100) + nl
                + activity.getString(R.string.metadata_bitrate, 128)));

        close(activity);
        // A page without the comma figures leaves the dialog with the plain title and no figures.
        page = "<html><body>Server busy, try later</body></html>";
        view = info(activity, 2);
        assertEquals(stream.title, text(view, R.id.title_text));
        assertNull(text(view, R.id.shoutcast_text));
        assertEquals(stream.description, text(view, R.id.description_text));
    }
}
