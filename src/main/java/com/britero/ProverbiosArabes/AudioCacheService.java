/*
 * Runs an Android service that keeps one AudioCacheMap of audio items for a named cache file, and
 * drives downloads, loads and saves by starting FileDownloader, AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater with intents. Requests arrive as action intents in onStartCommand or as
 * direct calls to the AudioCacheListener methods. Results come back as local broadcasts to four
 * inner receivers, which update currentCache, send AudioCache broadcasts of their own and release
 * finished downloads. The static caches table passes maps between these steps by cache file name.
 * downloadingKeys and activeDownloadCount keep the service in the foreground until the last
 * tracked download ends, when a save starts if anything changed.
 */
package com.britero.ProverbiosArabes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nearly all state lives in instance fields that onStartCommand, the AudioCacheListener methods
 * and the local broadcast receivers all read and write. LocalBroadcastManager delivers to
 * registered receivers on the main thread, so receiver callbacks run one at a time.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements AudioCacheListener {
    // Passed as the size argument to every AudioCacheMap this service creates, and returned
    // unchanged by getCacheSize.
    static final int DEFAULT_SIZE = 1024;
    private static final String PREFS_FILENAME         = "AudioCacheService";
    // A not-found mark is a boolean preference stored under this prefix plus the cache file name,
    // so the name "a.cache" is stored under the key "notfound_a.cache".
    private static final String PREF_NOTFOUND_PREFIX   = "notfound_";
    // URIs whose download is in flight. The set is created lazily by addDownloading and reset to
    // null whenever removals leave it empty, so every reader must allow null, as isDownloading
    // does.
    private Set<String> downloadingKeys;
    // Name of the cache file that currentCache belongs to. It stays empty until setCurrentCache
    // runs, and FileDownloaderReceiver compares each event's cache file name against it to decide
    // whether the event belongs to the current cache.
    String                    currentFileName                  = "";
    // Name of a cache file to load once the running save ends. The saver receiver loads it after
    // SAVED, CANCELLED or ERROR, and loadCache and the loader receiver clear it once that name is
    // loaded.
    private String            pendingFileName                  = "";
    // Each receiver is created and registered once in onCreate, and unregistered and set back to
    // null in onDestroy.
    private AudioCacheUpdaterReceiver          updaterReceiver;
    private AudioCacheLoaderReceiver           loaderReceiver;
    private AudioCacheSaverReceiver            saverReceiver;
    private FileDownloaderReceiver             downloaderReceiver;
    // Set in onCreate. Every broadcast method and receiver registration goes through it, so
    // calling any of them before onCreate fails with a NullPointerException.
    LocalBroadcastManager  broadcastManager;
    // Names of the cache files whose save or load is running, or empty when none is. startSaver
    // and loadCache refuse a second request for the same name, and the receivers accept a result
    // only when its name matches and clear the field when they do.
    private String savingFileName, loadingFileName;
    private NotificationManager notificationManager;
    // Built once by getNotificationBuilder and shared by all downloads, so text and progress set
    // for one download remain on it until the next update.
    private NotificationCompat.Builder notificationBuilder;
    // Wall-clock milliseconds. saveStartTime is stamped when a save starts and is copied into
    // lastSaveTime only when that save is confirmed.
    private long lastSaveTime, lastChangeTime, saveStartTime;

    // When non-null, receives every status change after the STATUS_CHANGE broadcast has been sent.
    private StatusCallback externalStatusListener;
    // Incremented once per download started through enqueueDownload and decremented once per
    // tracked end. When it drops to zero or below it is clamped to 0, a save starts if there are
    // unsaved changes, and the foreground notification is removed.
    private int activeDownloadCount;

    // AudioCacheMap calls this after trying to delete an item's file. Success becomes a DELETED
    // broadcast with the uri and path; failure becomes an ERROR broadcast carrying the localized
    // unable_to_delete_file message for that path.
    private AudioCacheMap.DeleteListener          mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String uri, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, filePath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    // Created with the delete listener but without a status callback. onCreate and setCurrentCache
    // attach statusListener, and onDestroy detaches both listeners and sets this field to null.
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_SIZE, mapDeleteListener);
    // Static, so it is shared by every instance of the service in the process, keyed by cache file
    // name. putCache creates it lazily as a ConcurrentHashMap, and getCache returns null until
    // then.
    private static Map<String, AudioCacheMap> caches;

    // Each call counts one more active download and posts the notification under the single
    // audio_download_notification id. Repeated calls therefore replace the same foreground
    // notification instead of adding new ones.
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Every item status change passes through here. Stamping lastChangeTime first is what makes
    // hasUnsavedChanges true, so a later saveIfChanged writes the map. The status travels as its
    // enum name next to the item key.
    private StatusCallback statusListener = new StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent cacheBroadcastIntent = new Intent();
            cacheBroadcastIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.STATUS_CHANGE");
            cacheBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            cacheBroadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.STATUS", status.name());
            cacheBroadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.FILE", key);
            broadcastManager.sendBroadcast(cacheBroadcastIntent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    // Always returns DEFAULT_SIZE, the same value used for every map created here.
    static int getCacheSize() {
        return DEFAULT_SIZE;
    }

    // A null or empty name is ignored, so no map is ever stored under "". Passing a null map
    // removes the entry for that name instead of storing null.
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (caches == null)
            return;
        if (cache != null) {
            caches.put(filename, cache);
        } else {
            caches.remove(filename);
        }
    }

    // The name must be non-null because length() is called on it directly. An empty name returns
    // false without reading preferences, and a name that was never marked returns the default
    // false.
    static boolean isNotFoundMarked(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_NOTFOUND_PREFIX + fileName, false);
            }
        }
        return false;
    }

    // Starts AudioCacheSaver as a foreground service and passes only the file name; the map itself
    // is registered in the static table under that name beforehand. Empty names, null maps and a
    // repeat of the save already running are dropped. Starting a save for "b" while "a" is running
    // overwrites savingFileName, so the later result for "a" no longer matches and the saver
    // receiver ignores it.
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null)
            return;
        if (fileName.equals(savingFileName))
            return;
        Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, cache);
        serviceIntent.putExtra("com.britero.ProverbiosArabes.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, serviceIntent);
    }

    // Returns null for a null or empty name, before any map has been stored, or when nothing is
    // registered under the name.
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && caches != null) ? caches.get(filename) : null;
    }

    // Writes the not-found mark with apply, which updates the in-memory preferences at once and
    // writes to disk in the background. A null or empty name is ignored.
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean(PREF_NOTFOUND_PREFIX + fileName, true);
            editor.apply();
        }
    }

    // Saves currentCache under currentFileName only when a status change is newer than the last
    // confirmed save. startSaver drops the request if currentFileName is still empty.
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    // Sent by enqueueDownload when the requested file already exists on disk, so listeners can act
    // as if the download had just finished.
    private void broadcastAlreadyInCache(String uri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Both values are wall-clock milliseconds. Any status change stamps lastChangeTime, and a
    // confirmed save stamps lastSaveTime with the time that save started.
    private boolean hasUnsavedChanges() {
        // For example, a change stamped at 1000 followed by a save started at 1200 and confirmed
        // gives 1000 > 1200, which is false. A further change at 1300 makes it true again.
        return lastChangeTime > lastSaveTime;
    }

    // Uses the "audio_cache" channel that onCreate creates on Android O and later. The ongoing,
    // only-alert-once settings mean the repeated progress updates from FileDownloaderReceiver
    // refresh the notification silently.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache"
            ).setContentTitle(getString(R.string.status_downloading)
            ).setCategory(NotificationCompat.CATEGORY_SERVICE
            ).setSmallIcon(android.R.drawable.stat_sys_download
            ).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Creates the set on first use. Adding a URI that is already tracked has no effect, so
    // enqueueDownload and the DOWNLOADING event can both add the same key safely.
    private void addDownloading(String key) {
        if (downloadingKeys == null) downloadingKeys = new ArraySet<>();
        downloadingKeys.add(key);
    }

    // Always saves the current map, even under a name other than currentFileName. onStartCommand
    // relies on this when SAVE_CACHE names a file explicitly.
    final void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    // This setter and those that follow only forward to currentCache, and they do nothing once
    // onDestroy has set it to null.
    public final void setItemPriority(String key, int priority) {
        if (currentCache != null) currentCache.setPriority(key, priority);
    }

    public final void setItemState(String key, int priority, CacheItem.ItemStatus status) {
        if (currentCache != null) currentCache.setState(key, priority, status);
    }

    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (currentCache != null) currentCache.setStatus(key, status);
    }

    public final void setPlaybackPosition(String key, int millis) {
        if (currentCache != null) currentCache.setPlaybackPosition(key, millis);
    }

    // Sent both for downloads of the current cache and for downloads of other cache files that
    // AudioCacheUpdater reports as saved.
    final void broadcastDownloaded(String uri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // When no map is registered under the name, starts from a new empty map, registers it and asks
    // AudioCacheLoader to fill it; the previous map is dropped whatever mergeToPrevious says. When
    // a map is registered, it is reused with this service's listeners re-attached. If
    // mergeToPrevious is set, the previous current map's entries are merged into it.
    // currentFileName changes last in both cases.
    final void setCurrentCache(final String cacheFileName, boolean mergeToPrevious) {
        AudioCacheMap newCache = getCache(cacheFileName);
        if (newCache == null) {
            currentCache = new AudioCacheMap(DEFAULT_SIZE, mapDeleteListener);
            currentCache.statusCallback = statusListener;
            putCache(cacheFileName, currentCache);
            loadCache(cacheFileName);
        } else {
            newCache.deleteListener = mapDeleteListener;
            newCache.statusCallback = statusListener;
            if (mergeToPrevious && currentCache != null && newCache != currentCache) {
                newCache.mergeFrom(currentCache);
            }
            currentCache = newCache;
        }
        currentFileName = cacheFileName;
    }

    // Returns true when the URI is already downloading, already on disk or now queued. Returns
    // false for a null map, a null or empty URI, or no network. Each download actually started
    // increments activeDownloadCount once and adds the URI to downloadingKeys; the receivers take
    // both back when the download ends.
    @Override
    public final boolean enqueueDownload(final String uri, boolean forceDownload, boolean autoPlay, PendingIntent playIntent) {
        if (isDownloading(uri)) return true;
        if (currentCache != null && uri != null && uri.length() > 0) {
            // forceDownload skips this check, so an existing file is downloaded again.
            if (!forceDownload && currentCache.hasFile(uri)) {
                final String toPath = currentCache.getFilePath(uri);
                // An item recorded as downloaded whose file has gone missing falls through and is
                // downloaded again.
                if (new File(toPath).exists()) {
                    currentCache.setStatus(uri, CacheItem.ItemStatus.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    return true;
                }
            }

            if (!NetworkUtils.isNetworkAvailable())
                return false;

            // Setting QUEUED runs statusListener, which stamps lastChangeTime and broadcasts the
            // change before the download starts.
            currentCache.setStatus(uri, CacheItem.ItemStatus.QUEUED);
            // Ensure the directory exists
            new File(currentCache.getDirectory()).mkdirs();
            // The temporary path is recorded on the item before FileDownloader starts, while
            // TO_PATH below carries the final file path.
            String tempPath = currentCache.getTempFilePath(uri);
            currentCache.setTempPath(uri, tempPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.FROM_URI", uri);
            downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.TO_PATH", currentCache.getFilePath(uri));
            downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY", autoPlay);
            // Tags the download with the cache file it was queued for. FileDownloaderReceiver
            // compares this tag with currentFileName to tell events of the current cache from
            // those of a cache switched away from meanwhile.
            downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY_INTENT", playIntent);
            }
            // Downloads queued here never ask to overwrite an existing target file; forcing
            // applies only to the in-cache check above.
            downloadIntent.putExtra("com.britero.ProverbiosArabes.extra.OVERWRITE", false);

            // Don't accept HTML files
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.britero.ProverbiosArabes.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

            // Counted only for a download really sent, since only its end takes the count back.
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            // FileDownloader is started as a normal service, while this service holds the
            // foreground state for the whole download.
            startService(downloadIntent);
            // Added after the service start. The DOWNLOADING event adds the same key again without
            // effect, because the set holds each URI only once.
            addDownloading(uri);
            return true;
        }
        return false;
    }

    @Override
    public final String getCachePath() {
        // Returns an empty string once onDestroy has cleared currentCache.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    // Starts AudioCacheLoader for the named file and records it as loading, so a second request
    // for the same name is dropped until a LOADED, CANCELLED, FILE_NOT_FOUND or ERROR result
    // clears loadingFileName. Starting the load also clears pendingFileName when it names this
    // same file.
    final void loadCache(final String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0)
            return;
        if (cacheFileName.equals(loadingFileName))
            return;
        Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
        serviceIntent.putExtra("com.britero.ProverbiosArabes.extra.FILENAME", cacheFileName);
        loadingFileName = cacheFileName;
        startService(serviceIntent);
        if (cacheFileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    // Used for both successful delete paths: the map's delete listener and deleteCache's
    // background deletion.
    final void broadcastDeleted(String uri, String fromPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.TO_PATH", fromPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) currentCache.setFlag(key, flag);
    }

    // Carries an empty FILE extra and no message, so listeners learn only that an error happened
    // and not which item it concerned.
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Reports an error for one item with a message that is already localized.
    final void broadcastErrorMessage(String uri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.FILE", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //region *************** AudioCache Interface ***************
    final boolean isDownloading(String uri) {
        // Null-safe: false when nothing is being downloaded or when the uri is null.
        return (downloadingKeys != null && uri != null && downloadingKeys.contains(uri));
    }

    public final boolean downloadFile(String uri) {
        // A plain, unforced download with no autoplay and no play intent.
        return enqueueDownload(uri, false, false, null);
    }

    // Returns false for a null map, an empty URI, no network, or an item without a file record.
    // Otherwise it returns true before any deletion finishes. An existing file is deleted by
    // FileDeleteTask, and its callback clears the flag, resets the status to READY and broadcasts
    // DELETED or an error. A missing file only has its flag and status reset, and an empty path
    // changes nothing at all.
    public final boolean deleteCache(final String uri) {
        if (currentCache == null)
            return false;
        if (uri == null || uri.length() <= 0)
            return false;
        if (!NetworkUtils.isNetworkAvailable())
            return false;
        if (!currentCache.hasFile(uri))
            return false;

        final String path = currentCache.getFilePath(uri);
        if (path != null && path.length() > 0) {
            File cacheFile = new File(path);
            if (cacheFile.exists()) {

                // The callback reads currentCache when it runs, not when the task was started.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            currentCache.setFlag(uri, false);
                            currentCache.setStatus(uri, CacheItem.ItemStatus.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }

                }).execute(path);
            } else {
                currentCache.setFlag(uri, false);
                currentCache.setStatus(uri, CacheItem.ItemStatus.READY);
            }
        }
        return true;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        if (currentCache != null) return currentCache.getItem(uri);
        return CacheItem.empty();
    }

    // True when the map holds an entry for the URI; isReady instead asks whether the entry has a
    // file.
    public final boolean isCached(String uri) {
        if (currentCache != null) return currentCache.contains(uri);
        return false;
    }

    public final boolean isReady(String uri) {
        if (currentCache != null)
            return currentCache.hasFile(uri);
        return false;
    }

    @Override
    public final String getFilePath(String uri) {
        if (currentCache != null)
            return currentCache.getFilePath(uri);
        return "";
    }

    @Override
    public final String getLocalUri(String uri) {
        if (currentCache != null) return currentCache.getLocalUri(uri);
        return "";
    }

    // Sent after a normal load of the current file, and after a merge, in which case it carries
    // the merged file's name.
    final void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.britero.ProverbiosArabes.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    // Shared by the loader and saver receivers, so listeners cannot tell a cancelled load from a
    // cancelled save by the action alone.
    final void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.britero.ProverbiosArabes.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }
    //endregion

    //region *************** Lifecycle Events ***************

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.init(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }

        // A missing map, or one that is AudioCacheMap.EMPTY_MAP, is replaced by a fresh map so
        // that status changes are never recorded on EMPTY_MAP.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(DEFAULT_SIZE, mapDeleteListener);
        }
        currentCache.statusCallback = statusListener;

        // Each receiver is registered only if it is not already set, so a repeated onCreate on the
        // same instance does not register a receiver twice.
        if (downloaderReceiver == null) {

            // Download events
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.britero.ProverbiosArabes.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.britero.ProverbiosArabes.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.britero.ProverbiosArabes.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.britero.ProverbiosArabes.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.britero.ProverbiosArabes.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            // Save events
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Registering the saver receiver resets the saving guard, so a name left over from
                // a save whose result can no longer arrive does not block new saves.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // Load events
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // The loading guard is reset on the same terms as the saving guard.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            // Update events
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.britero.ProverbiosArabes.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.britero.ProverbiosArabes.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.britero.ProverbiosArabes.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FILENAME");
            // An empty FILENAME falls back to currentFileName. If both are empty, startSaver
            // receives an empty or null name and drops the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save.
            final boolean ifChanged = intent.getBooleanExtra("com.britero.ProverbiosArabes.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.britero.ProverbiosArabes.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FILENAME");
            // The same fallback to currentFileName as for SAVE_CACHE. An empty result is ignored
            // by loadCache.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadCache(fileName);
        } else if (action.equals("com.britero.ProverbiosArabes.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.britero.ProverbiosArabes.AudioCache.action.DOWNLOAD")) {
            // Download a specific file
            final String uri = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FROM_URI");
            // OVERWRITE in the request becomes forceDownload, which skips the check for a file
            // already on disk.
            final boolean forceDownload = intent.getBooleanExtra("com.britero.ProverbiosArabes.extra.OVERWRITE", false);
            final boolean autoPlay = intent.getBooleanExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY", false);
            final PendingIntent playIntent = intent.getParcelableExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY_INTENT");
            // The result is ignored; a refused download produces no broadcast from here.
            enqueueDownload(uri, forceDownload, autoPlay, playIntent);
        } else if (action.equals("com.britero.ProverbiosArabes.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FROM_URI");
            deleteCache(uri);
        }

        // START_NOT_STICKY: the system does not recreate the service with these intents if its
        // process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind again, when clients
        // bind once more.
        return true;
    }

    @Override
    public void onDestroy() {
        //Ensure receivers are unregistered
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        //Save any pending changes here
        saveIfChanged();

        if (currentCache != null) {
            // A map registered in the static table can outlive this service, so its callbacks are
            // cut here to stop it calling into a destroyed service.
            currentCache.statusCallback = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    //endregion

    //region *************** Broadcast Receivers ***************

    //Receives events from AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results for downloads that belonged to a cache file other than the current one.
         * FileDownloaderReceiver leaves such a download's key tracked and its count held, and this
         * receiver releases them. For example, a download queued for "a" finishes after the
         * current file became "b"; the key and count are freed only when the updater reports
         * SAVED, CANCELLED or ERROR for it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // if AudioCacheUpdater has saved the file successfully
            if ("com.britero.ProverbiosArabes.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.britero.ProverbiosArabes.extra.KEY");
                // The key is required, since it identifies both the item and the tracked download.
                if (key == null || key.length() <= 0) return;
                final String path = intent.getStringExtra("com.britero.ProverbiosArabes.extra.PATH");
                final boolean autoPlay = intent.getBooleanExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY", false);
                // The updater receives every original download extra, so the autoplay flag and
                // play intent queued with the download arrive back here.
                if (autoPlay) {
                    PendingIntent playIntent = intent.getParcelableExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY_INTENT");
                    if (playIntent != null) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // The autoplay target is gone; nothing to play
                        }
                    }
                }

                // Only a tracked key returns a count. An untracked key still gets its DOWNLOADED
                // broadcast but leaves activeDownloadCount untouched.
                if (isDownloading(key)) {
                    downloadingKeys.remove(key);
                    if (downloadingKeys.isEmpty()) downloadingKeys = null;
                    broadcastDownloaded(key, path);

                    activeDownloadCount--;
                    // Clamped at zero, so an extra end event cannot drive the count negative.
                    // stopForeground(true) also removes the notification.
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }

            // Or if was some reason the update was cancelled
            } else if ("com.britero.ProverbiosArabes.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.britero.ProverbiosArabes.extra.KEY");
                // A cancelled or failed update releases only a tracked key. No broadcast is sent
                // for it, and the item's status in the current map is not changed.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    downloadingKeys.remove(key);
                    if (downloadingKeys.isEmpty()) downloadingKeys = null;

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            // Or if there was an error updating the file
            } else if ("com.britero.ProverbiosArabes.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.britero.ProverbiosArabes.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    downloadingKeys.remove(key);
                    if (downloadingKeys.isEmpty()) downloadingKeys = null;

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    //Receives events from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles every FileDownloader event. An event is treated as belonging to this cache
         * either when its cache file tag equals currentFileName or when the current map holds the
         * URI. currentCache is used without a null check, which holds because the receiver is
         * unregistered before onDestroy clears it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String eventCacheFileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.AUDIO_CACHE_FILENAME");
            // False when the tag is missing; events without a tag then count only through the
            // current map's contents.
            final boolean isActiveDownload = (eventCacheFileName != null && eventCacheFileName.equals(currentFileName));

            if ("com.britero.ProverbiosArabes.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (!isActiveDownload && !currentCache.contains(uri))
                    return;
                final String toPath = intent.getStringExtra("com.britero.ProverbiosArabes.extra.TO_PATH");

                currentCache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
                // A download started outside enqueueDownload is tracked from this point on, but it
                // never incremented activeDownloadCount.
                addDownloading(uri);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.FROM_URI", uri);
                broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcastIntent);

            } else if ("com.britero.ProverbiosArabes.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) return;

                // A file that belongs to the current cache gets its flag set and its status set to
                // DOWNLOADED, and that status change stamps lastChangeTime.
                if (isActiveDownload || currentCache.contains(fromUri)) {

                    final String toPath = intent.getStringExtra("com.britero.ProverbiosArabes.extra.TO_PATH");

                    currentCache.setFlag(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                    final boolean autoPlay = intent.getBooleanExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.britero.ProverbiosArabes.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone; nothing to play
                            }
                        }
                    }

                    // Read before the key is removed below, because isDownloading(fromUri) would
                    // be false after the removal.
                    boolean isDownloading = isActiveDownload || isDownloading(fromUri);
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(fromUri);
                        if (downloadingKeys.isEmpty()) downloadingKeys = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Leave the foreground once no downloads remain
                    if (isDownloading) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Downloads that belong to another cache file are recorded by AudioCacheUpdater
                if (!isActiveDownload) {
                    final String toPath = intent.getStringExtra("com.britero.ProverbiosArabes.extra.TO_PATH");
                    // All three values are needed to start an update. Without them the record for
                    // the other cache file is not updated, and a tracked key for this URI stays
                    // tracked.
                    if (eventCacheFileName != null && !eventCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updateDownloadIntent = new Intent("com.britero.ProverbiosArabes.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copies all of the download's extras, so AUTOPLAY and AUTOPLAY_INTENT
                        // travel to AudioCacheUpdater along with the key and path.
                        if (intent != null) updateDownloadIntent.putExtras(intent.getExtras());
                        updateDownloadIntent.putExtra("com.britero.ProverbiosArabes.extra.AUDIO_CACHE_FILENAME", eventCacheFileName);
                        updateDownloadIntent.putExtra("com.britero.ProverbiosArabes.extra.KEY", fromUri);
                        updateDownloadIntent.putExtra("com.britero.ProverbiosArabes.extra.PATH", toPath);
                        // Started as a foreground service, like AudioCacheSaver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateDownloadIntent);
                    }
                }

            } else if ("com.britero.ProverbiosArabes.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (!isActiveDownload && !currentCache.contains(uri))
                    return;
                // Both counts default to 0 when absent, and both are cast to int for setProgress.
                long progressBytes = intent.getLongExtra("com.britero.ProverbiosArabes.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.britero.ProverbiosArabes.extra.TOTAL_BYTES", 0);
                final String toPath = intent.getStringExtra("com.britero.ProverbiosArabes.extra.TO_PATH");
                String fileName = "";
                // Keeps only the last path segment, trying '/' first and then '\\'. For example,
                // "/data/files/abc.mp3" gives "abc.mp3"; a path with neither separator is shown
                // whole.
                if (toPath != null) {
                    fileName = toPath;
                    int sep = fileName.lastIndexOf('/');
                    if (sep < 0) sep = fileName.lastIndexOf('\\');
                    if (sep >= 0) fileName = fileName.substring(sep + 1);
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Uses the foreground notification's id, so the progress replaces that
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if ("com.britero.ProverbiosArabes.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                // A tracked download queued for a cache file no longer current is still released
                // below, though the current map is left alone.
                final boolean forCurrentCache = isActiveDownload || currentCache.contains(uri);
                // Ignores events that neither belong to the current cache nor match a tracked key.
                if (!forCurrentCache && !isDownloading(uri))
                    return;

                // The CANCELLED status reaches statusListener, which stamps lastChangeTime, so the
                // next zero count leads to a save.
                if (forCurrentCache) currentCache.setStatus(uri, CacheItem.ItemStatus.CANCELLED);

                // An event tagged for the current file is released even if its key was never
                // tracked, so its count is taken back too.
                boolean isDownloading = isActiveDownload || isDownloading(uri);
                if (isDownloading) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(uri);
                        if (downloadingKeys.isEmpty()) downloadingKeys = null;
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.britero.ProverbiosArabes.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                // As for CANCELLED: a tracked download of another cache file is reported and released.
                final boolean forCurrentCache = isActiveDownload || currentCache.contains(uri);
                if (!forCurrentCache && !isDownloading(uri))
                    return;
                // The ERROR status is recorded only on the current map; a tracked download of
                // another cache is still reported and released below.
                if (forCurrentCache) currentCache.setStatus(uri, CacheItem.ItemStatus.ERROR);

                final String errorMessage = intent.getStringExtra("com.britero.ProverbiosArabes.extra.ERROR_MESSAGE");
                // The downloader's own message is passed on when present; otherwise only the
                // generic error without a file is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.ERROR_MESSAGE", errorMessage);
                    broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.FILE", uri);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    broadcastError();
                }

                boolean isDownloading = isActiveDownload || isDownloading(uri);
                if (isDownloading) {
                    if (downloadingKeys != null) {
                        downloadingKeys.remove(uri);
                        if (downloadingKeys.isEmpty()) downloadingKeys = null;
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Receives events from AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * Handles load results. The normal mode installs a loaded file that is still current. The
         * merge mode folds the current map into another loaded file's map and retires that file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.britero.ProverbiosArabes.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String loadedFileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FILENAME");
                // A result without a file name cannot be matched and is ignored.
                if (loadedFileName == null || loadedFileName.length() <= 0) return;

                final boolean mergeAndDelete = intent.getBooleanExtra("com.britero.ProverbiosArabes.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean mergeCompleted = false;
                    // Merging needs a file other than the current one and a map already registered
                    // under its name. If either is missing, nothing changes and no LOADED
                    // broadcast is sent.
                    if (loadedFileName.length() > 0 && !loadedFileName.equals(currentFileName)) {
                        AudioCacheMap loadedCache = getCache(loadedFileName);
                        if (loadedCache != null) {
                            // Merge the current entries into the loaded cache, which then stands under the current file name
                            loadedCache.deleteListener = mapDeleteListener;
                            loadedCache.statusCallback = statusListener;
                            if (loadedCache != currentCache && currentCache != null) {
                                loadedCache.mergeFrom(currentCache);
                            }
                            currentCache = loadedCache;
                            // The merged map is registered under the current name while the loaded
                            // name's entry is removed below. With current "b" and loaded "a", the
                            // entries of "a" plus those of "b" end up stored under "b", and "a" is
                            // deleted and marked not found.
                            putCache(currentFileName, currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the loaded file was read from.
                            final File cacheFile = getFileStreamPath(loadedFileName);
                            final String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // Nothing to do once the merged file is deleted
                                    }

                                }).execute(cacheFilePath);
                            }
                            // Marking the merged name not found makes later isNotFoundMarked
                            // checks for it return true.
                            markNotFound(AudioCacheService.this, loadedFileName);
                            if (caches != null) {
                                caches.remove(loadedFileName);
                            }
                            mergeCompleted = true;
                        }
                    }

                    if (mergeCompleted) {
                        // Mark the cache as changed so it gets saved
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFileName);
                    }
                } else {
                    // A load for a file that is no longer current is not installed.
                    // setCurrentCache then finds the loaded map in the table and merges the map
                    // used in the meantime into it.
                    if (loadedFileName.equals(currentFileName)) {
                        setCurrentCache(loadedFileName, true);
                        if (loadedFileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Mark the cache as changed so it gets saved
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFileName);
                    }
                    // Cleared last, also when the current file changed meanwhile, so a new load of
                    // this name can start.
                    if (loadedFileName.equals(loadingFileName)) loadingFileName = "";
                }

            } else if ("com.britero.ProverbiosArabes.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String cancelledFileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FILENAME");
                // Only the load being tracked is reported, and clearing the guard allows the same
                // name to be loaded again.
                if (cancelledFileName != null && cancelledFileName.equals(loadingFileName)) {
                    broadcastCancelled(cancelledFileName);
                    loadingFileName = "";
                }

            } else if ("com.britero.ProverbiosArabes.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String errorFileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.britero.ProverbiosArabes.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file only earns the not-found mark; markNotFound ignores
                // a null name. Otherwise the error is reported only for the load being tracked.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, errorFileName);
                } else {
                    if (errorFileName != null && errorFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if ("com.britero.ProverbiosArabes.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String errorFileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.britero.ProverbiosArabes.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are ignored, and the loading guard is not cleared for
                // them.
                if (!mergeAndDelete && errorFileName != null && errorFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Receives events from AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * A result is accepted only if its name matches savingFileName. Every accepted result
         * clears that guard and then starts any pending load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.britero.ProverbiosArabes.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String savedFileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FILENAME");
                if (savedFileName != null && savedFileName.equals(savingFileName)) {

                    // Stamps the time the save started, so a status change made while it ran still
                    // counts as unsaved for hasUnsavedChanges.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.britero.ProverbiosArabes.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.britero.ProverbiosArabes.extra.FILENAME", savedFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before the pending load starts, so a save requested while that load
                    // runs is not blocked.
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // Also cleared here for the case where loadCache returned early because
                        // this name was already loading; in that case loadCache leaves
                        // pendingFileName set.
                        pendingFileName = "";
                    }
                }

            } else if ("com.britero.ProverbiosArabes.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String cancelledFileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved and the next saveIfChanged tries again.
                if (cancelledFileName != null && cancelledFileName.equals(savingFileName)) {
                    broadcastCancelled(cancelledFileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.britero.ProverbiosArabes.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String errorFileName = intent.getStringExtra("com.britero.ProverbiosArabes.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged. Only the generic error is
                // broadcast, without the file name.
                if (errorFileName != null && errorFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    //endregion
}
