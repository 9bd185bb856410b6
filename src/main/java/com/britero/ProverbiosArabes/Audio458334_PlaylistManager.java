/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. LOAD reads a playlist file and keeps the result
 * in the static loadedPlaylist. EXPAND and SAVE then work from that shared playlist, and EXPAND
 * replaces it with the expanded copy. Every step writes its PlaylistStatus to private
 * SharedPreferences, so the static helpers can query progress from any ContextWrapper. CANCEL is
 * acted on in onStartCommand on the main thread, because the worker may still be busy with an
 * earlier request.
 */
package com.britero.ProverbiosArabes;

import static com.britero.ProverbiosArabes.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio458334_PlaylistManager extends IntentService {

    /**
     * Action strings that onHandleIntent dispatches on; only the LOAD intent has a public factory
     * here.
     */
    private static final String ACTION_LOAD =
            "com.britero.ProverbiosArabes.Audio458334.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.britero.ProverbiosArabes.Audio458334.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.britero.ProverbiosArabes.Audio458334.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.britero.ProverbiosArabes.Audio458334.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.britero.ProverbiosArabes.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.britero.ProverbiosArabes.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.britero.ProverbiosArabes.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.britero.ProverbiosArabes.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.britero.ProverbiosArabes.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.britero.ProverbiosArabes.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.britero.ProverbiosArabes.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Public keys, because receivers of the broadcasts below read the status name and playlist id
     * from them.
     */
    public static final String EXTRA_STATUS =
            "com.britero.ProverbiosArabes.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.britero.ProverbiosArabes.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Common prefix of every outgoing broadcast action, so each result action is NS_BROADCAST plus
     * a suffix.
     */
    private static final String NS_BROADCAST =
            "com.britero.ProverbiosArabes.Audio458334.PlaylistManager.broadcast.";
    public static final String ACTION_PLAYLIST_LOADED =
            NS_BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            NS_BROADCAST + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            NS_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            NS_BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            NS_BROADCAST + "ERROR";

    /**
     * Name of the SharedPreferences file; the status is kept under the key STATUS inside it.
     */
    private static final String PREFS =
            "com.britero.ProverbiosArabes.Audio458334.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Created in onCreate; every broadcast goes through it, so no method here may send before
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /** File to load or save */
    private volatile Playlist.PlaylistFile playlistFile;

    /** Expander to use */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirror of the persisted status; broadcastError and the NOT_LOADED broadcast read this field,
     * so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent and never reset, so later work handled by this same service
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /** Preserved between invocations. */
    private static Playlist loadedPlaylist;

    /**
     * Durations in milliseconds, so SECONDS is 1000 and the day constant is 24 * 60 * 60 * 1000 =
     * 86,400,000.
     */
    private static final long SECONDS = 1000L;
    private static final long MINUTES = 60 * SECONDS;
    private static final long HOURS = 60 * MINUTES;

    static final long MILLIS_IN_ONE_DAY = 24 * HOURS;

    public Audio458334_PlaylistManager() {
        super("Audio458334_PlaylistManager");
    }

    /**
     * Creates an intent to start the PlaylistManager and load the
     * specified playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets one day instead.
        Intent load = new Intent(ACTION_LOAD, null, context, Audio458334_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns the playlist only when the file loads COMPLETE, is not failed and is fresh enough;
     * otherwise it returns null. If the file ends up failed or not COMPLETE without an exception,
     * no status is set here and the caller's LOADING stays. Example: with a max age of 86,400,000
     * and a file stamped two days ago, age is 172,800,000, which is greater, so the status becomes
     * STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // load the playlist from the file
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time is taken before load so that a slow read does not add to the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isFailed() && playlistFile.state == Playlist.PlaylistFile.State.COMPLETE) {
                    long age = now - playlistFile.timestamp;
                    // A negative age means the timestamp lies in the future; that also counts as
                    // stale. A max age of 0 or less skips the test.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // file is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // success!
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only fresh playlists are registered with the tracks DAO.
                        AudioService.addToTracksDAO(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works with no service
     * running and from any component. The stored string always comes from name() in writeStatus,
     * so valueOf maps it back to the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the preferences file name followed by a dot.
     */
    public static String getPreferencesPrefix() {
        return PREFS + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
     * any file. On success it sends SAVED with the filename; on an IOException it sends an error
     * carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set here too because the EXPAND path reaches this method without going
            // through the SAVE branch.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field for this instance and the preference for other readers; the order does not
     * matter, but both are needed.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS,status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void writeStatus(String item, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(item, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Either id may be null and is then left out; the status is always included, taken from the
     * current field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast;
        broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks look only at the persisted status, so they report what the last run wrote even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file is not marked CANCELLED while a save is under way, so destroying the service does
        // not flag that save; a load in progress is cancelled.
        if (status != SAVING && playlistFile != null) {
            if (playlistFile.state == Playlist.PlaylistFile.State.LOADING ||
                    playlistFile.state == Playlist.PlaylistFile.State.SAVING) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // Only an expander that is PENDING or RUNNING is cancelled; a finished one is left alone.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING ||
                playlistExpander.state == Playlist.PlaylistExpander.State.PENDING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the sender set no max age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_IN_ONE_DAY);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A failed file also takes the else branch, so a load that ends failed is
                    // reported as CANCELLED_LOADING, the same as a real cancel.
                    if (!cancelled && ((playlistFile == null) || !playlistFile.isFailed()) &&
                            ((playlistExpander == null) || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast;
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers can read it through getLoadedPlaylist.
                                setLoadedPlaylist(playlist);
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast;
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // cancelled
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // An empty or missing filename never reaches loadPlaylist.
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(EXPANDING);
                // Expansion always starts from the playlist left by the last load or expand; with
                // none loaded it fails with ERROR_EXPANDING and no ids.
                final Playlist inputPlaylist = loadedPlaylist;
                if (inputPlaylist != null) {
                    final String playlistId = inputPlaylist.playlistId;
                    // Each resource id defaults to 0 when the extra is absent; the four arrays are
                    // fetched with these ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so only the boolean extra decides; with it
                    // true, savePlaylist later rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename);
                    if (saveAfterExpanding) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.playlistId);
                    }
                    else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts with the current playlist's arrays and appends
                            // the resource arrays to them; build() makes the new playlist.
                            playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.playlistId, inputPlaylist.title);
                            if (playlistExpander != null) {
                                String[] moreFiles = res.getStringArray(filesResId);
                                String[] moreTitles = res.getStringArray(titlesResId);
                                String[] moreDescriptions = res.getStringArray(descriptionsResId);
                                String[] moreTrackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.files        = inputPlaylist.files;
                                playlistExpander.titles       = inputPlaylist.titles;
                                playlistExpander.descriptions = inputPlaylist.descriptions;
                                playlistExpander.trackTypes   = inputPlaylist.trackTypes;
                                expandedPlaylist =
                                        playlistExpander.expand(moreFiles, moreTitles,
                                                moreDescriptions, moreTrackTypes).build();
                            }
                        }
                    }
                    // A cancel checked after expansion wins over a result that was already built,
                    // so no expanded playlist is published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // The expanded playlist is registered with the DAO, replaces the shared
                        // playlist and is broadcast before any save starts.
                        AudioService.addOrUpdateTracksDAO(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast;
                            broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see both the
                        // EXPANDED and the SAVED or error broadcasts.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever is in the shared static playlist; if nothing is loaded,
                // savePlaylist reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(SAVING);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
