/*
 * Downloads one file per request on the IntentService's single worker thread and reports each
 * outcome as a local broadcast. Each request is checked first: the uri and target path must be
 * present, the request must not be cancelled, and the target must not already exist unless
 * OVERWRITE is set. It is then streamed into a temp file with throttled progress events, and the
 * temp file is renamed onto the target only when complete. Cancels are recorded in the shared
 * cancels map by onStartCommand on the main thread, and the worker checks that map before and
 * during each transfer.
 */
package com.britero.ProverbiosArabes;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH through a temp file, one request at a time, and reports
 * each step as a local broadcast that echoes the request's extras. CANCEL acts at once in
 * onStartCommand.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.britero.ProverbiosArabes.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.britero.ProverbiosArabes.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.britero.ProverbiosArabes.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.britero.ProverbiosArabes.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.britero.ProverbiosArabes.extra.TIMESTAMP";
    /**
     * Minimum gap between progress broadcasts; the final count is always sent after the loop.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    // Cancel time by uri, put on the main thread and taken by the worker. A download queued at or
    // before that time is cancelled.
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel lands in
        // the map at once instead of waiting behind the download it targets.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // Without a TIMESTAMP extra the cancel takes the current time, so it covers every
                // download of that uri queued so far.
                cancels.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancels.get(uri);
        // A hit consumes the entry, so one cancel stops at most one download. For example, a
        // cancel at 1000 stops a download stamped 900, while one stamped 1100 goes on and leaves
        // the entry in place.
        if (cancelTime != null && cancelTime >= timestamp) {
            cancels.remove(uri);
            return true;
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP gets 0, so any pending cancel for its uri applies to it.
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (uri == null || uri.length() <= 0 || toPath == null || toPath.length() <= 0) {
            sendError(intent, "Nothing to download");
            return;
        }
        if (isCancelled(uri, timestamp)) {
            send(event(intent, "CANCELLED"));
            return;
        }
        final File target = new File(toPath);
        // Without OVERWRITE a file already there stands for the download.
        if (target.exists() && !intent.getBooleanExtra("com.britero.ProverbiosArabes.extra.OVERWRITE", false)) {
            send(event(intent, "DOWNLOADED"));
            return;
        }
        send(event(intent, "DOWNLOADING"));

        // Bytes go to a temp file, so the target path only ever receives a finished download,
        // through the rename.
        final File temp = new File(AudioCacheMap.tempPathOf(toPath));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra("com.britero.ProverbiosArabes.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " for " + uri);
                return;
            }
            // Content-Type parameters such as charset are left out of the comparison.
            String mimeType = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header becomes
            // an empty string, which the refused list can also match.
            mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> refused = intent.getStringArrayListExtra("com.britero.ProverbiosArabes.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                sendError(intent, "Refused " + mimeType + " from " + uri);
                return;
            }
            // getContentLength is -1 when the length is unknown, which is reported as a total of
            // 0.
            final long total = Math.max(0, connection.getContentLength());
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            long bytes = 0;
            long lastProgress = SystemClock.elapsedRealtime();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before writing, so the chunk just read is
                    // discarded on cancel.
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        sendProgress(intent, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial temp file is removed and no final progress event is sent.
                temp.delete();
                send(event(intent, "CANCELLED"));
                return;
            }
            sendProgress(intent, bytes, total);
            if (!temp.renameTo(target)) {
                temp.delete();
                sendError(intent, "Unable to write " + toPath);
                return;
            }
            send(event(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Any I/O failure, including those from opening the connection or streams, removes the
            // temp file before the error is reported.
            temp.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // The request's extras travel back with every event.
    private Intent event(Intent request, String name) {
        // Event actions are BROADCAST plus a name such as PROGRESS, ERROR, DOWNLOADING, DOWNLOADED
        // or CANCELLED, and each carries the default category.
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers match each event to its uri and target path.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent broadcast = event(request, "PROGRESS");
        broadcast.putExtra("com.britero.ProverbiosArabes.extra.PROGRESS_BYTES", bytes);
        broadcast.putExtra("com.britero.ProverbiosArabes.extra.TOTAL_BYTES", total);
        send(broadcast);
    }

    private void sendError(Intent request, String message) {
        Intent broadcast = event(request, "ERROR");
        broadcast.putExtra("com.britero.ProverbiosArabes.extra.ERROR_MESSAGE", message);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
