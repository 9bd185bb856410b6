/*
 * Holds an ordered list of AudioItems with a cursor and shuffle and repeat modes, and moves the
 * cursor with next and previous, which both take the play order from order(). PlaylistFile writes
 * one list to a private JSON file and reads it back, and PlaylistExpander merges parallel track
 * arrays into items and builds a list. Both the load constructor and build end in register, so
 * LISTS_BY_ID keeps the latest list for each id. An expander made from an id alone takes its key
 * and modes from that registered list, so such a list has to be built or loaded first to be
 * reused. The file and the expander each carry a volatile state that another thread may set to
 * CANCELLED.
 */
package com.britero.ProverbiosArabes;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio playlist, its modes and cursor, its JSON file (PlaylistFile) and its builder from
 * resource arrays (PlaylistExpander).
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /** The last list built or loaded under each id, so an expander given only the id finds its key. */
    private static final Map<String, Playlist> LISTS_BY_ID = new HashMap<>();

    /**
     * Compared together with id by isSameList; build also copies it into folder.
     */
    String key;
    /** Same value as playlistId; both travel as the PLAYLIST_ID extra. */
    String id;
    String playlistId;
    String title;
    /** Asset folder of the tracks, e.g. "Audio458334/playlist_3". */
    String folder;
    /**
     * Null unless set; fromJson leaves it null when the file has no value for it.
     */
    UpdateMode updateMode;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Milliseconds since the epoch, stamped by PlaylistExpander.build.
     */
    long createdTime;
    /** Index into items of the current track, -1 for none. */
    int currentPosition = -1;
    /**
     * Null before a list is filled; size() counts that as zero tracks.
     */
    ArrayList<AudioItem> items;
    /**
     * A permutation of item indexes giving the play order in SHUFFLE mode; order() rebuilds it
     * when it is null or its size differs from items.
     */
    ArrayList<Integer> shuffleOrder;
    /** The track arrays the list was expanded from (files, titles, descriptions, type names). */
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;
    /**
     * Neither written by toJson nor copied by the load constructor, so a reloaded list starts
     * Stopped.
     */
    AudioService.State playerState = AudioService.State.Stopped;

    private Playlist() {
    }

    /** The list read by file.load. */
    Playlist(PlaylistFile file, Context context) {
        // Requires file.loaded to be set, either by a successful load or by the
        // PlaylistFile(Playlist) constructor. The fields are assigned, not copied, so this list
        // shares items, shuffleOrder and the track arrays with that one.
        Playlist source = file.loaded;
        key = source.key;
        id = source.id;
        playlistId = source.id;
        title = source.title;
        folder = source.folder;
        updateMode = source.updateMode;
        playlistMode = source.playlistMode;
        repeatMode = source.repeatMode;
        createdTime = source.createdTime;
        items = source.items;
        currentPosition = source.currentPosition;
        shuffleOrder = source.shuffleOrder;
        files = source.files;
        titles = source.titles;
        descriptions = source.descriptions;
        trackTypes = source.trackTypes;
        // Replaces any list registered earlier under the same id, so later expanders seed from
        // this one.
        register(this);
    }

    /**
     * Synchronized together with registered so the shared HashMap is reached by one thread at a
     * time; a list with a null id is never registered.
     */
    private static synchronized void register(Playlist playlist) {
        if (playlist.id != null) {
            LISTS_BY_ID.put(playlist.id, playlist);
        }
    }

    private static synchronized Playlist registered(String id) {
        return LISTS_BY_ID.get(id);
    }

    /**
     * Read from a boolean resource, so the answer depends on the resource configuration, not on
     * any list.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio458334_playlist_expandable);
    }

    /**
     * Called before two lists are compared field by field. Every compared field is a plain value
     * or a list of values with equals (AudioItem compares its fields), and nothing is computed
     * lazily that a comparison would read, so there is nothing to prepare: a no-op.
     */
    static void prepareCompare() {
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentPosition;
    }

    int getCurrentIndex() {
        return currentPosition;
    }

    /**
     * An out-of-range index clears the cursor to -1 rather than failing.
     */
    void setCurrentIndex(int index) {
        currentPosition = isValidIndex(index) ? index : -1;
    }

    /**
     * Null when the cursor is -1.
     */
    AudioItem getCurrentItem() {
        return getItem(currentPosition);
    }

    /** Same key and id: the same list, whatever its tracks and cursor. */
    boolean isSameList(Playlist other) {
        return other != null && ObjectUtils.equal(key, other.key) && ObjectUtils.equal(id, other.id);
    }

    /**
     * Builds the indexes 0 to size-1, shuffles them and moves the current track to the front so it
     * stays first in the new order. E.g. four tracks with cursor 2 and a shuffle of [3,2,0,1]:
     * removing 2 leaves [3,0,1], and the result is [2,3,0,1]. With no current track the order is
     * left fully random.
     */
    void shuffle() {
        ArrayList<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentPosition)) {
            // Integer.valueOf selects remove(Object), which removes the value; remove(int) would
            // remove by position instead.
            order.remove(Integer.valueOf(currentPosition));
            order.add(0, currentPosition);
        }
        shuffleOrder = order;
    }

    /** The play order: shuffleOrder in SHUFFLE mode, else null for item order. */
    private List<Integer> order() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return null;
        }
        // A size mismatch means items changed since the order was made, so it is rebuilt; e.g. an
        // order of three entries for four items is discarded.
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private static int at(List<Integer> order, int position) {
        // Maps a place in the play order to an item index; with no order the two are the same.
        return order == null ? position : order.get(position);
    }

    /** The current track's place in the play order, -1 without one. */
    private int positionIn(List<Integer> order) {
        if (order == null) {
            return isValidIndex(currentPosition) ? currentPosition : -1;
        }
        // indexOf gives -1 when the cursor is -1 or is not in the order.
        return order.indexOf(currentPosition);
    }

    /** Moves the cursor by the modes; returns the new index, -1 at the end. */
    int next(AdvanceType advanceType) {
        int count = size();
        // An empty list returns -1 and leaves the cursor as it is.
        if (count == 0) {
            return -1;
        }
        List<Integer> order = order();
        int position = positionIn(order);
        // With no current track, the first track of the play order starts in any mode.
        if (position == -1) {
            currentPosition = at(order, 0);
        } else if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return currentPosition;
        } else if (position + 1 < count) {
            currentPosition = at(order, position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentPosition = at(order, 0);
        } else if (advanceType == AdvanceType.AUTOMATIC) {
            return -1;
        }
        return currentPosition;
    }

    /**
     * Steps back one place in the play order. ONE_TRACK does not hold the cursor here, and at the
     * first track only ALL_TRACKS wraps to the last one; otherwise the cursor stays. E.g. four
     * tracks in item order at 0 with ALL_TRACKS gives 3. An empty list returns -1.
     */
    int previous() {
        int count = size();
        if (count == 0) {
            return -1;
        }
        List<Integer> order = order();
        int position = positionIn(order);
        if (position == -1) {
            currentPosition = at(order, 0);
        } else if (position > 0) {
            currentPosition = at(order, position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentPosition = at(order, count - 1);
        }
        return currentPosition;
    }

    /** The playlist's JSON file in app storage. */
    public static class PlaylistFile {

        public enum State { IDLE, LOADING, SAVING, COMPLETE, CANCELLED, ERROR }

        /**
         * Volatile so a CANCELLED set by another thread is seen by the thread that is loading or
         * saving.
         */
        volatile State state = State.IDLE;
        /**
         * Milliseconds of the last save, or the value read from the file; load fails when the file
         * has none.
         */
        long timestamp;
        /** The list to save, or the one read by load. */
        private Playlist loaded;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            loaded = playlist;
        }

        /** Moves to the given state unless the manager cancelled this file meanwhile. */
        private void setState(State newState) {
            if (state != State.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the list. A missing or bad file leaves the state as it was before (not failed), so
         * the manager reports it as not loaded rather than cancelled.
         */
        void load(Context context, String filename) throws IOException {
            // Kept so a failed read can put back the state it found, e.g. IDLE, or COMPLETE from
            // an earlier load.
            State before = state;
            setState(State.LOADING);
            try {
                JSONObject json;
                // A missing file raises FileNotFoundException, an IOException, which the second
                // catch handles.
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // The whole file is read into memory first, because JSONObject parses from a
                    // String.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, read);
                    }
                    json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                } finally {
                    in.close();
                }
                loaded = fromJson(json);
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                setState(before);
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                setState(before);
                throw e;
            }
            // A file cancelled during the read stays CANCELLED, even though loaded has already
            // been replaced.
            setState(State.COMPLETE);
        }

        void save(Context context, String filename) throws IOException {
            // A cancelled file still writes, but its state then stays CANCELLED.
            setState(State.SAVING);
            try {
                // The same stamp goes into the JSON and into timestamp, so the two agree after a
                // save.
                timestamp = System.currentTimeMillis();
                // Requires loaded to be set, by the PlaylistFile(Playlist) constructor or an
                // earlier load.
                JSONObject json = toJson(loaded);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces the file's whole content on each save.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Unlike load, a failed save moves to ERROR, which isFailed reports.
                setState(State.ERROR);
                throw new IOException("playlist not written to " + filename, e);
            } catch (IOException e) {
                setState(State.ERROR);
                throw e;
            }
            setState(State.COMPLETE);
        }

        /**
         * Only a cancel or a failed save counts here; a failed load restores the earlier state
         * instead.
         */
        boolean isFailed() {
            return state == State.CANCELLED || state == State.ERROR;
        }

        /**
         * A null field is left out, because JSONObject.put with a null value removes the key, and
         * fromJson reads a missing key back as null. createdTime and currentPosition are
         * primitives that are always written, since fromJson requires them.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("key", playlist.key);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("updateMode", name(playlist.updateMode));
            json.put("playlistMode", name(playlist.playlistMode));
            json.put("repeatMode", name(playlist.repeatMode));
            json.put("createdTime", playlist.createdTime);
            json.put("currentPosition", playlist.currentPosition);
            if (playlist.items != null) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("type", name(item.type));
                    items.put(entry);
                }
                json.put("items", items);
            }
            // Stored as it is, so a reloaded SHUFFLE list keeps the same play order.
            if (playlist.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            putArray(json, "files", playlist.files);
            putArray(json, "titles", playlist.titles);
            putArray(json, "descriptions", playlist.descriptions);
            putArray(json, "trackTypes", playlist.trackTypes);
            return json;
        }

        /**
         * Missing modes fall back to SEQUENTIAL and OFF, like a new list; a missing createdTime or
         * currentPosition throws JSONException. currentPosition is kept exactly as read.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.key = string(json, "key");
            playlist.id = string(json, "id");
            playlist.playlistId = playlist.id;
            playlist.title = string(json, "title");
            playlist.folder = string(json, "folder");
            String mode = string(json, "updateMode");
            playlist.updateMode = mode != null ? UpdateMode.valueOf(mode) : null;
            mode = string(json, "playlistMode");
            playlist.playlistMode = mode != null ? PlaylistMode.valueOf(mode) : PlaylistMode.SEQUENTIAL;
            mode = string(json, "repeatMode");
            playlist.repeatMode = mode != null ? RepeatMode.valueOf(mode) : RepeatMode.OFF;
            playlist.createdTime = json.getLong("createdTime");
            playlist.currentPosition = json.getInt("currentPosition");
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                playlist.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = string(entry, "uri");
                    builder.title = string(entry, "title");
                    builder.description = string(entry, "description");
                    builder.album = string(entry, "album");
                    builder.artist = string(entry, "artist");
                    builder.year = string(entry, "year");
                    String type = string(entry, "type");
                    // An unknown type name throws IllegalArgumentException, which load turns into
                    // an IOException.
                    builder.type = type != null ? AudioItem.TrackType.valueOf(type) : null;
                    playlist.items.add(builder.build());
                }
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                playlist.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    playlist.shuffleOrder.add(order.getInt(i));
                }
            }
            playlist.files = getArray(json, "files");
            playlist.titles = getArray(json, "titles");
            playlist.descriptions = getArray(json, "descriptions");
            playlist.trackTypes = getArray(json, "trackTypes");
            return playlist;
        }

        /**
         * A null-safe enum name, so an unset mode is left out of the JSON.
         */
        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        /**
         * isNull is true both for a missing key and for JSON null, so either one gives null.
         */
        private static String string(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }

        private static void putArray(JSONObject json, String name, String[] values) throws JSONException {
            if (values != null) {
                JSONArray array = new JSONArray();
                for (String value : values) {
                    // JSONObject.NULL keeps each slot filled, so the four arrays stay aligned by
                    // index with files.
                    array.put(value != null ? value : JSONObject.NULL);
                }
                json.put(name, array);
            }
        }

        /**
         * A missing key gives null rather than an empty array, matching a field that was null when
         * saved.
         */
        private static String[] getArray(JSONObject json, String name) throws JSONException {
            JSONArray array = json.optJSONArray(name);
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.isNull(i) ? null : array.getString(i);
            }
            return values;
        }
    }

    /** Builds a Playlist, from scratch or by expanding a loaded list with resource arrays. */
    public static class PlaylistExpander {

        public enum State { PENDING, RUNNING, LOADING, LOADED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen by the checks inside expand.
         */
        volatile State state = State.PENDING;
        String key;
        String id;
        UpdateMode updateMode;
        PlaylistMode playlistMode;
        RepeatMode repeatMode;
        ArrayList<AudioItem> items;
        long timestamp;
        /**
         * Parallel arrays: entry i of titles, descriptions and trackTypes belongs to files[i], and
         * after expand all four have the same length.
         */
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;
        private String title;

        /** A new list for the screen, titled as the screen. */
        PlaylistExpander(Context context) {
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        /** Seeded from the list built or loaded last under playlistId: its key, folder and modes. */
        PlaylistExpander(String playlistId, String title) {
            // The key and modes come from the registered list, while the track arrays start null,
            // so the first expand begins with no tracks. An id with nothing registered leaves the
            // key and modes null, and build then uses the default modes.
            id = playlistId;
            this.title = title;
            Playlist seed = registered(playlistId);
            if (seed != null) {
                key = seed.key;
                updateMode = seed.updateMode;
                playlistMode = seed.playlistMode;
                repeatMode = seed.repeatMode;
            }
        }

        /**
         * Puts the given tracks on top of the arrays already here: a file already listed keeps its
         * place and takes the new texts and type, others are added at the end. The items are then
         * built from the merged arrays.
         */
        PlaylistExpander expand(String[] moreFiles, String[] moreTitles, String[] moreDescriptions,
                String[] moreTrackTypes) {
            // A cancelled expander is returned untouched.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // The current file count sets the number of rows; the other arrays are padded with
            // null or cut down to it.
            int count = files != null ? files.length : 0;
            ArrayList<String> mergedFiles = column(files, count);
            ArrayList<String> mergedTitles = column(titles, count);
            ArrayList<String> mergedDescriptions = column(descriptions, count);
            ArrayList<String> mergedTypes = column(trackTypes, count);
            // Every early return leaves the fields untouched, because merging works on local lists
            // until the assignments at the end.
            for (int i = 0; moreFiles != null && i < moreFiles.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                // E.g. files [a.mp3, b.mp3] with moreFiles [B.MP3, c.mp3]: B.MP3 matches row 1,
                // which keeps its spelling b.mp3 and takes the new texts, and c.mp3 is appended as
                // row 2.
                int index = indexOfFile(mergedFiles, moreFiles[i]);
                if (index == -1) {
                    mergedFiles.add(moreFiles[i]);
                    mergedTitles.add(null);
                    mergedDescriptions.add(null);
                    mergedTypes.add(null);
                    index = mergedFiles.size() - 1;
                }
                // The new texts replace the old ones even when they are null, so a matched file
                // whose entry is missing from a shorter moreTitles loses its title. A file
                // repeated within moreFiles matches its first row, so the later texts win.
                mergedTitles.set(index, element(moreTitles, i));
                mergedDescriptions.set(index, element(moreDescriptions, i));
                mergedTypes.set(index, element(moreTrackTypes, i));
            }
            ArrayList<AudioItem> built = new ArrayList<>(mergedFiles.size());
            for (int i = 0; i < mergedFiles.size(); i++) {
                if (isCancelled()) {
                    return this;
                }
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = mergedFiles.get(i);
                builder.title = mergedTitles.get(i);
                builder.description = mergedDescriptions.get(i);
                String type = mergedTypes.get(i);
                // An unknown type name throws IllegalArgumentException out of expand before any
                // field is assigned.
                builder.type = type != null ? AudioItem.TrackType.valueOf(type) : null;
                built.add(builder.build());
            }
            files = mergedFiles.toArray(new String[0]);
            titles = mergedTitles.toArray(new String[0]);
            descriptions = mergedDescriptions.toArray(new String[0]);
            trackTypes = mergedTypes.toArray(new String[0]);
            items = built;
            // Milliseconds of the last completed merge.
            timestamp = System.currentTimeMillis();
            // Checked again so a cancel that arrived during the work is not overwritten by LOADED;
            // the merged fields are still kept.
            if (!isCancelled()) {
                state = State.LOADED;
            }
            return this;
        }

        /** The first count values, null where the array is shorter, so every file has its row. */
        private static ArrayList<String> column(String[] values, int count) {
            ArrayList<String> list = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                list.add(element(values, i));
            }
            return list;
        }

        private static String element(String[] values, int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        /**
         * Two files match when their normalized forms are equal ignoring case, or when both are
         * null; the first match wins.
         */
        private static int indexOfFile(List<String> files, String file) {
            String wanted = AudioItem.normalizeUri(file);
            for (int i = 0; i < files.size(); i++) {
                String other = AudioItem.normalizeUri(files.get(i));
                if (wanted == null ? other == null : wanted.equalsIgnoreCase(other)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Works without expand: items becomes an empty list and the arrays stay null. folder takes
         * the key, null modes keep the Playlist defaults SEQUENTIAL and OFF, and createdTime is
         * the build time. The new list replaces any list registered under the same id; a null id
         * is not registered.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.key = key;
            playlist.id = id;
            playlist.playlistId = id;
            playlist.folder = key;
            playlist.title = title;
            playlist.updateMode = updateMode;
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.items = items != null ? items : new ArrayList<AudioItem>();
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.createdTime = System.currentTimeMillis();
            register(playlist);
            return playlist;
        }

        /**
         * Only sets the flag; expand notices it at its next check, and build does not read it.
         */
        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
