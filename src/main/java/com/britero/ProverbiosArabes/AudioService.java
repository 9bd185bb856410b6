package com.britero.ProverbiosArabes;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a Playlist with MediaPlayer, started with the audio actions and bound by the audio screen,
 * and reports its state, track and position by local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Playing, Preparing, Paused, Stopped }

    private static final String NS = "com.britero.ProverbiosArabes.";
    private static final String ACTION_PLAY = NS + "audio.action.PLAY";
    private static final String ACTION_PAUSE = NS + "audio.action.PAUSE";
    private static final String ACTION_STOP = NS + "audio.action.STOP";
    private static final String ACTION_NEXT = NS + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = NS + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = NS + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = NS + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = NS + "extra.TITLE";
    private static final String EXTRA_PLAYER_TYPE = NS + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = NS + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = NS + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_STATE = NS + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = NS + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = NS + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = NS + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = NS + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = NS + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = NS + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = NS + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = NS + "broadcast.ERROR";

    /** The playlists a PLAY intent can name by id, the latest instance of each. */
    private static final Map<String, Playlist> tracksDAO =
            Collections.synchronizedMap(new HashMap<String, Playlist>());

    /**
     * Track indexes of the playlist asked for by autoplay intents (PLAY with a PLAYLIST_ID) while a
     * track was playing; with autoPlayNext they play, in order, before the list's modes resume.
     */
    private final ArrayList<Integer> queue = new ArrayList<>();
    /** Position in the queue of the next request to play; the screen resets it to 0 on every handover. */
    int queueIndex;
    private boolean autoPlayNext;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    private int playerType;
    /** An autoplay PLAY waiting for its playlist to be loaded, and the receiver that waits. */
    private Intent pendingPlay;
    private BroadcastReceiver loadReceiver;
    /** The audio cache, bound for the whole life of this service: a downloaded track plays from its file. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    static void addToTracksDAO(Playlist playlist) {
        synchronized (tracksDAO) {
            if (playlist != null && playlist.id != null && !tracksDAO.containsKey(playlist.id)) {
                tracksDAO.put(playlist.id, playlist);
            }
        }
    }

    static void addOrUpdateTracksDAO(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            tracksDAO.put(playlist.id, playlist);
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /** A different list drops the autoplay queue; the list is kept in the table under its id. */
    void setPlaylist(Playlist playlist) {
        if (playlist == null || !playlist.isSameList(this.playlist)) {
            setAutoPlayNext(false);
        }
        this.playlist = playlist;
        addOrUpdateTracksDAO(playlist);
    }

    /** False also drops the queued requests. */
    void setAutoPlayNext(boolean autoPlayNext) {
        this.autoPlayNext = autoPlayNext;
        if (!autoPlayNext) {
            queue.clear();
            queueIndex = 0;
        }
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent broadcast = newBroadcast(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /** The current track's title (its URI when untitled), "" without a track. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title
                : currentItem.uri != null ? currentItem.uri : "";
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    moveTo(playlist.next(Playlist.AdvanceType.MANUAL));
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    moveTo(playlist.previous());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        stop();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player && state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    /** Queued requests first, then the playlist's modes; the end of the list stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int next;
        if (autoPlayNext && queueIndex < queue.size()) {
            next = queue.remove(queueIndex);
        } else {
            setAutoPlayNext(false);
            next = playlist != null ? playlist.next(Playlist.AdvanceType.AUTOMATIC) : -1;
        }
        if (playlist != null && playlist.isValidIndex(next)) {
            startTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * PLAY of the current track resumes it when paused; another track starts from its beginning,
     * and without a valid index the first of the play order does.
     * An autoplay request (with a PLAYLIST_ID) waits in the queue while a track of its list plays;
     * naming another list, it plays that list, found by id.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (listId != null) {
            boolean sameList = playlist != null && listId.equals(playlist.id);
            if (!sameList) {
                Playlist stored = tracksDAO.get(listId);
                if (stored == null || stored.size() == 0) {
                    loadAndPlay(intent, listId);
                    return;
                }
                setPlaylist(stored);
            }
            index = findTrack(index, intent.getStringExtra(EXTRA_TITLE));
            if (sameList && (state == State.Playing || state == State.Preparing) && playlist.isValidIndex(index)
                    && !isCurrentTrack(index)) {
                queue.add(index);
                autoPlayNext = true;
                return;
            }
        }
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // No current track (a fresh list): the first of the play order.
            playlist.setCurrentIndex(-1);
            index = playlist.next(Playlist.AdvanceType.MANUAL);
        }
        if (index < 0) {
            return;
        }
        if (!isCurrentTrack(index)) {
            startTrack(index);
        } else if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    /** The track at index, or the one with that title when the list has moved since the request. */
    private int findTrack(int index, String title) {
        if (title != null && !(playlist.isValidIndex(index) && title.equals(playlist.getItem(index).title))) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    return i;
                }
            }
        }
        return index;
    }

    /** Sends the request's load intent and replays the request once the manager has loaded the list. */
    private void loadAndPlay(Intent intent, final String listId) {
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || prefix == null) {
            return;
        }
        pendingPlay = intent;
        if (loadReceiver == null) {
            loadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    broadcastManager.unregisterReceiver(this);
                    loadReceiver = null;
                    Intent request = pendingPlay;
                    pendingPlay = null;
                    Playlist stored = tracksDAO.get(listId);
                    if (request != null && stored != null && stored.size() > 0) {
                        play(request);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadReceiver, filter);
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
        }
    }

    private boolean isCurrentTrack(int index) {
        return state != State.Stopped && playlist != null && playlist.isValidIndex(index)
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index));
    }

    /** NEXT and PREVIOUS: a stopped service only moves the cursor (the broadcast redraws the list). */
    private void moveTo(int index) {
        if (index < 0 || isCurrentTrack(index)) {
            return;
        }
        if (state == State.Stopped) {
            setState(State.Stopped);
        } else {
            startTrack(index);
        }
    }

    /**
     * An asset plays from the playlist's asset folder, a track whose file the current cache holds
     * from that file, any other track from its URL.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset();
        String source = item.uri;
        if (streaming && cacheService != null && cacheService.isReady(item.uri)
                && new File(cacheService.getFilePath(item.uri)).exists()) {
            source = cacheService.getLocalUri(item.uri);
            streaming = false;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (!item.isAsset()) {
                player.setDataSource(source);
            } else {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            }
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            setState(State.Preparing);
            Intent broadcast = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            broadcastManager.sendBroadcast(broadcast);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /** Stops, then reports the track that could not play (the screen shows it as its title). */
    private void fail() {
        stop();
        Intent broadcast = newBroadcast(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, getNowPlayingText()));
        broadcastManager.sendBroadcast(broadcast);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent broadcast = newBroadcast(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(broadcast);
    }

    private static Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }
}
