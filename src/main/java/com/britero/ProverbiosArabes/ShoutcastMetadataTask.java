/*
 * Fetches a stream server's statistics page in the background and turns it into a
 * ShoutcastMetadata. doInBackground derives the page address from the stream address, fetch
 * downloads the whole body as UTF-8 text, and parse reads the comma separated figures inside the
 * first body element. A network error, a non-200 answer, a missing body, too few fields or a bad
 * number all end in ShoutcastMetadata.empty(), the shared instance that callers compare by
 * reference.
 */
package com.britero.ProverbiosArabes;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a live stream server's /7.html figures: listeners, status, peak, max, unique, bitrate, song. */
class ShoutcastMetadataTask extends MetadataTask<String> {

    private static final String TAG = "ShoutcastMetadataTask";
    /**
     * The reluctant .*? stops at the first closing tag, and DOTALL lets the content span several
     * lines.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    ShoutcastMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            URL page = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            return parse(fetch(page));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "No figures from " + params[0], e);
            return ShoutcastMetadata.empty();
        }
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // A Shoutcast server answers /7.html only to a browser; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A non-200 status becomes an IOException, which doInBackground turns into the empty
            // result.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 only at end of stream, so the loop collects the whole page in
            // memory.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            // The finally block disconnects both after a successful read and when a status or read
            // error is thrown.
            connection.disconnect();
        }
    }

    /** The seven comma separated fields inside body; the song title, last, may hold commas. */
    private static ShoutcastMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return ShoutcastMetadata.empty();
        }
        // With a limit of 7 the seventh piece keeps every remaining comma: "3,1,10,50,2,128,A, B"
        // gives fields[6] = "A, B".
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return ShoutcastMetadata.empty();
        }
        try {
            // The six numbers are trimmed before parsing, and the title is kept exactly as sent.
            return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
    }
}
