package com.britero.ProverbiosArabes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON (to be filled): plays a Playlist with MediaPlayer and reports by local broadcasts. */
public class AudioService extends Service {

    public enum State { Playing, Preparing, Paused, Stopped }

    /** Reset to 0 by the screen on every handover of a playlist. */
    int queueIndex;

    static void addToTracksDAO(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    static void addOrUpdateTracksDAO(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    String getPlayAction() {
        throw new UnsupportedOperationException();
    }

    String getPauseAction() {
        throw new UnsupportedOperationException();
    }

    String getStopAction() {
        throw new UnsupportedOperationException();
    }

    String getNextAction() {
        throw new UnsupportedOperationException();
    }

    String getPreviousAction() {
        throw new UnsupportedOperationException();
    }

    Playlist getPlaylist() {
        throw new UnsupportedOperationException();
    }

    void setPlaylist(Playlist playlist) {
        throw new UnsupportedOperationException();
    }

    void setAutoPlayNext(boolean autoPlayNext) {
        throw new UnsupportedOperationException();
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        throw new UnsupportedOperationException();
    }

    Playlist.RepeatMode getRepeatMode() {
        throw new UnsupportedOperationException();
    }

    Playlist.PlaylistMode getPlaylistMode() {
        throw new UnsupportedOperationException();
    }

    State getState() {
        throw new UnsupportedOperationException();
    }

    boolean isPlaying() {
        throw new UnsupportedOperationException();
    }

    boolean isPaused() {
        throw new UnsupportedOperationException();
    }

    boolean isStopped() {
        throw new UnsupportedOperationException();
    }

    boolean isPrepared() {
        throw new UnsupportedOperationException();
    }

    boolean isStreaming() {
        throw new UnsupportedOperationException();
    }

    int getCurrentPosition() {
        throw new UnsupportedOperationException();
    }

    int getDuration() {
        throw new UnsupportedOperationException();
    }

    void seekTo(int millis) {
        throw new UnsupportedOperationException();
    }

    String getNowPlayingText() {
        throw new UnsupportedOperationException();
    }

    AudioItem getCurrentItem() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
