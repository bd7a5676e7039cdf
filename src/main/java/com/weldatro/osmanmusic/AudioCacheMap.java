package com.weldatro.osmanmusic;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's items by URI key. It holds at most a given number of items: one more
 * drops the least recently used one and deletes its file.
 */
public class AudioCacheMap {
    /**
     * Told when the file of an item dropped from the cache has been deleted.
     */
    public interface DeleteCallback {
        /**
         * @param fromURI key of the dropped item
         * @param toPath path of its file
         * @param success whether the file went
         */
        void onDeleted(String fromURI, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    AudioCacheController.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * @param maxSize most items held
     * @param deleteCallback told when a dropped item's file is deleted
     */
    public AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached) {
                    File file = new File(getDirectory(), item.fileName);
                    boolean success = file.delete() || !file.exists();
                    DeleteCallback callback = AudioCacheMap.this.deleteCallback;
                    if (callback != null) {
                        callback.onDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * @param key item key
     * @return whether the map holds the item
     */
    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * @param key item key
     * @return the item, or an empty one
     */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * @param key item key
     * @return whether the item's cached flag is on
     */
    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    /**
     * @param key item key
     * @return the name of the item's file, or ""
     */
    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * @param key item key
     * @return the path of the item's file, or "" when it has none
     */
    public String getPath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * @return the app's folder for cached audio on external storage
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.weldatro.osmanmusic/audio").getPath();
    }

    /**
     * @param uri item URI
     * @return a file name unique to the URI
     */
    public String createFileName(String uri) {
        return UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Sets an item's status, telling the status listener when it changes.
     *
     * @param key item key
     * @param status new status
     */
    public void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * @param key item key
     * @param flag whether the item is cached
     */
    public void setFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    /**
     * @param key item key
     * @param fileName name of the item's file in the cache directory
     */
    public void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * @param key item key
     * @param value progress
     */
    public void setProgress(String key, int value) {
        item(key).progress = value;
    }

    /**
     * @param key item key
     * @param value progress
     * @param status new status
     */
    public void setProgress(String key, int value, CacheItem.Status status) {
        setProgress(key, value);
        setStatus(key, status);
    }

    /**
     * Puts the other map's items into this one.
     *
     * @param other map to merge from
     */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /**
     * Writes the items as JSON, least recently used first.
     *
     * @param out stream to write to
     * @throws IOException when the stream fails
     */
    public void write(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads items written by {@link #write(OutputStream)} into this map.
     *
     * @param in stream to read from
     * @throws IOException when the stream fails or holds no such items
     */
    public void read(InputStream in) throws IOException {
        try {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.cached = object.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                items.put(object.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
