package com.britero.ProverbiosArabes;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** LRU map of cache entries keyed by URI, with the folder on external storage that holds their files. */
class AudioCacheMap {

    interface DeleteListener {
        void onDelete(String uri, String filePath, boolean deleted);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    private static final String TEMP_SUFFIX = ".part";
    private static final int MAX_NAME_LENGTH = 120;

    StatusCallback statusCallback;
    DeleteListener deleteListener;

    private final int maxSize;
    // Access order: the least recently used entry comes first and is evicted first.
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    // The evicted entry's file goes with it, and the listener hears whether it could be deleted.
    private void evict(String uri, CacheItem item) {
        if (item.fileName == null || item.fileName.length() <= 0) {
            return;
        }
        File file = new File(getFilePath(item.fileName));
        if (file.exists()) {
            boolean deleted = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(uri, file.getPath(), deleted);
            }
        }
    }

    /** The temp file a download to path goes through before it is renamed. */
    static String tempPathOf(String path) {
        return path + TEMP_SUFFIX;
    }

    /**
     * A file-system safe name for the uri: every other character becomes '_', and a long name keeps
     * its end behind the uri's hash. A name made here comes back unchanged.
     */
    static String getFileName(String uri) {
        String name = uri.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > MAX_NAME_LENGTH) {
            String hash = Integer.toHexString(uri.hashCode()) + "_";
            name = hash + name.substring(name.length() - (MAX_NAME_LENGTH - hash.length()));
        }
        return name;
    }

    private static boolean hasFile(CacheItem item) {
        return (item.saved || item.status == CacheItem.ItemStatus.DOWNLOADED)
                && item.fileName != null && item.fileName.length() > 0;
    }

    // Called with the lock held; a new entry may evict the eldest one.
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.britero.ProverbiosArabes/cache/audio").getPath();
    }

    String getFilePath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getPath();
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    String getLocalUri(String uri) {
        return Uri.fromFile(new File(getFilePath(uri))).toString();
    }

    CacheItem.ItemStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    String getTempFilePath(String uri) {
        return tempPathOf(getFilePath(uri));
    }

    synchronized boolean hasFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && hasFile(item);
    }

    /** Marks the entry's file saved or not; a saved entry gets the file name made from its uri. */
    synchronized void setFlag(String uri, boolean flag) {
        CacheItem item = obtain(uri);
        item.saved = flag;
        if (flag && (item.fileName == null || item.fileName.length() <= 0)) {
            item.fileName = getFileName(uri);
        }
    }

    synchronized void setPriority(String uri, int priority) {
        obtain(uri).priority = priority;
    }

    void setState(String uri, int priority, CacheItem.ItemStatus status) {
        setPriority(uri, priority);
        setStatus(uri, status);
    }

    /** A new entry or a different status goes to statusCallback, outside the lock. */
    void setStatus(String uri, CacheItem.ItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(uri);
            changed = item == null || item.status != status;
            obtain(uri).status = status;
        }
        StatusCallback callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(uri, status);
        }
    }

    synchronized void setTempPath(String uri, String tempPath) {
        obtain(uri).tempPath = tempPath;
    }

    synchronized void setPlaybackPosition(String uri, int millis) {
        obtain(uri).playbackPosition = millis;
    }

    /** Folds the other's entries in: the other's entry wins unless only this one still has a file. */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !hasFile(mine) || hasFile(entry.getValue())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** The entries as JSON, least recently used first. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("status", item.status.name())
                    .put("priority", item.priority)
                    .put("saved", item.saved)
                    .put("fileName", item.fileName)
                    .put("tempPath", item.tempPath)
                    .put("position", item.playbackPosition));
        }
        return new JSONObject().put("items", array).toString();
    }

    /** A map of the given size holding the entries toJson wrote; an unknown status throws IllegalArgumentException. */
    static AudioCacheMap fromJson(String json, int size) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(size, null);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.status = CacheItem.ItemStatus.valueOf(entry.getString("status"));
            item.priority = entry.optInt("priority");
            item.saved = entry.optBoolean("saved");
            item.fileName = entry.optString("fileName", null);
            item.tempPath = entry.optString("tempPath", null);
            item.playbackPosition = entry.optInt("position");
            map.items.put(entry.getString("uri"), item);
        }
        return map;
    }
}
