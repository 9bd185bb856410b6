package com.britero.ProverbiosArabes;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

/**
 * SKELETON (to be filled): an audio playlist, its modes and cursor, its JSON file
 * (PlaylistFile) and its builder from resource arrays (PlaylistExpander).
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    public enum AdvanceType { MANUAL, AUTOMATIC }

    String key;
    /** Same value as playlistId; both travel as the PLAYLIST_ID extra. */
    String id;
    String playlistId;
    String title;
    /** Asset folder of the tracks, e.g. "Audio458334/playlist_3". */
    String folder;
    UpdateMode updateMode;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long createdTime;
    /** Index into items of the current track, -1 for none. */
    int currentPosition = -1;
    ArrayList<AudioItem> items;
    ArrayList<Integer> shuffleOrder;
    /** The track arrays the list was expanded from (files, titles, descriptions, type names). */
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;
    AudioService.State playerState = AudioService.State.Stopped;

    Playlist(PlaylistFile file, Context context) {
        throw new UnsupportedOperationException();
    }

    static boolean isExpandable(Context context) {
        throw new UnsupportedOperationException();
    }

    static void prepareCompare() {
        throw new UnsupportedOperationException();
    }

    int size() {
        throw new UnsupportedOperationException();
    }

    AudioItem getItem(int index) {
        throw new UnsupportedOperationException();
    }

    String getItemUri(int index) {
        throw new UnsupportedOperationException();
    }

    boolean isValidIndex(int index) {
        throw new UnsupportedOperationException();
    }

    boolean isCurrentIndex(int index) {
        throw new UnsupportedOperationException();
    }

    int getCurrentIndex() {
        throw new UnsupportedOperationException();
    }

    void setCurrentIndex(int index) {
        throw new UnsupportedOperationException();
    }

    AudioItem getCurrentItem() {
        throw new UnsupportedOperationException();
    }

    /** Same key and id: the same list, whatever its tracks and cursor. */
    boolean isSameList(Playlist other) {
        throw new UnsupportedOperationException();
    }

    void shuffle() {
        throw new UnsupportedOperationException();
    }

    /** Moves the cursor by the modes; returns the new index, -1 at the end. */
    int next(AdvanceType advanceType) {
        throw new UnsupportedOperationException();
    }

    int previous() {
        throw new UnsupportedOperationException();
    }

    /** The playlist's JSON file in app storage. */
    public static class PlaylistFile {

        public enum State { IDLE, LOADING, LOADED, SAVING, COMPLETE, CANCELLED, ERROR }

        volatile State state = State.IDLE;
        long timestamp;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            throw new UnsupportedOperationException();
        }

        void load(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException();
        }

        void save(Context context, String filename) throws IOException {
            throw new UnsupportedOperationException();
        }

        boolean isFailed() {
            throw new UnsupportedOperationException();
        }
    }

    /** Builds a Playlist, from scratch or by expanding a loaded list with resource arrays. */
    public static class PlaylistExpander {

        public enum State { PENDING, RUNNING, LOADING, LOADED, CANCELLED }

        volatile State state = State.PENDING;
        String key;
        String id;
        UpdateMode updateMode;
        PlaylistMode playlistMode;
        RepeatMode repeatMode;
        ArrayList<AudioItem> items;
        long timestamp;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        PlaylistExpander(Context context) {
            throw new UnsupportedOperationException();
        }

        PlaylistExpander(String playlistId, String title) {
            throw new UnsupportedOperationException();
        }

        PlaylistExpander expand(String[] moreFiles, String[] moreTitles, String[] moreDescriptions,
                String[] moreTrackTypes) {
            throw new UnsupportedOperationException();
        }

        Playlist build() {
            throw new UnsupportedOperationException();
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
