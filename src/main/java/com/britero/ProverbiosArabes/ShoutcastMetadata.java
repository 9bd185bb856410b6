package com.britero.ProverbiosArabes;

/** SKELETON (to be filled): the figures of a live stream server's statistics page. */
class ShoutcastMetadata {

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;

    static ShoutcastMetadata empty() {
        throw new UnsupportedOperationException();
    }

    String getSongTitle() {
        throw new UnsupportedOperationException();
    }
}
