/*
 * Holds the cache records of downloaded tracks in an access-ordered LinkedHashMap capped at a
 * size, and saves and restores them as JSON. Callers name a track by its uri. Writes create a
 * record through obtain, while reads of an unknown key return defaults and create nothing. A
 * record's file sits in the public podcasts folder under a name toFileName derives from the uri.
 * Status changes go to statusListener, and deletions of evicted files go to entryListener.
 */
package com.lanlevan.podcast;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track uri, least recently used first. The
 * service changes it on the main thread while the loader, saver and updater read or fill it on
 * their own threads, so every access holds the map's lock.
 */
public class AudioCacheMap {
    /** Told when a file was deleted because its record fell out of a full map. */
    public interface CacheEntryListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** A shared placeholder that is never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called while the map's lock is held, on whatever thread changed the status.
     */
    public CacheBinding.CacheStatusListener statusListener;
    /**
     * May be null. deleteFile reads it into a local when the delete finishes, so a listener set or
     * cleared in the meantime is honoured.
     */
    public CacheEntryListener entryListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * Past maxSize records the least recently used one is dropped, and its file, if it has one,
     * is deleted with it.
     */
    public AudioCacheMap(final int maxSize, CacheEntryListener entryListener) {
        this.entryListener = entryListener;
        // The third argument, true, orders entries by access, so a get moves a record to the
        // newest end while containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with maxSize 2 holding A and B, a get of A followed by a put of C
                // evicts B, the record used least recently.
                if (size() <= maxSize) return false;
                // Only a saved record has a finished file to remove; the record itself is dropped
                // either way.
                if (eldest.getValue().saved) {
                    deleteFile(eldest.getKey(), getFilePath(eldest.getValue().fileName));
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // The delete goes through FileDeleter, and its outcome reaches entryListener through the
        // callback, not the caller whose put caused the eviction.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                CacheEntryListener listener = entryListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /** The public podcasts folder, so downloaded episodes stay where the user looks for them. */
    public String getCacheDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * A uri becomes a name made of its hash and its last path segment, for example
     * "http://host/files/ep1.mp3" gives "1a2b3c4d_ep1.mp3". A name without '/' is already a file
     * name and is kept, so pages may pass either a key or a record's fileName.
     */
    static String toFileName(String keyOrName) {
        if (keyOrName.indexOf('/') < 0) return keyOrName;
        String name = keyOrName;
        int end = name.length();
        // The name ends before a query or a fragment, whichever comes first.
        int query = name.indexOf('?');
        if (query >= 0) end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        // The last path segment is taken, and every character other than a letter, digit, dot,
        // underscore or dash becomes an underscore, so "my ep.mp3" becomes "my_ep.mp3".
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        // An address ending in '/' leaves an empty segment, so a fixed name is used instead.
        if (name.length() == 0) {
            name = "audio";
        }
        // The hash of the whole uri keeps apart two addresses with the same last segment. %08x
        // always gives eight hex digits, and a negative hash prints as its unsigned value.
        return String.format(Locale.US, "%08x_%s", keyOrName.hashCode(), name);
    }

    public String getFilePath(String keyOrName) {
        return new File(getCacheDirectory(), toFileName(keyOrName)).getAbsolutePath();
    }

    public String createPartialFilePath(String uri) {
        // The partial path is derived from the final path by FileDownloader, so both name the same
        // track.
        return FileDownloader.getPartialPath(getFilePath(uri));
    }

    /**
     * Creates the record on first write, with its file name fixed from the key. The put may evict
     * the oldest record.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = toFileName(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * containsKey does not count as an access, so it leaves the order alone.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasCachedFile(String key) {
        // get counts as an access and moves the key to the newest end.
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /** Never null: a key with no record gives an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Setting a state the record already has tells nobody. */
    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        // Setting a status on a key with no record creates the record.
        CacheItem item = obtain(key);
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        obtain(key).progress = progress;
        setStatus(key, state);
    }

    public synchronized void setPartialFilePath(String key, String path) {
        obtain(key).partialFilePath = path;
    }

    public synchronized String getPartialFilePath(String key) {
        CacheItem item = items.get(key);
        // Empty rather than null for a key with no record.
        return item != null ? item.partialFilePath : "";
    }

    /** The other map's records replace this map's records of the same keys. */
    public synchronized void merge(AudioCacheMap other) {
        // The other map's entries are snapshotted under its own lock. Each put counts as an
        // access, so merged records become the newest in the other map's order, and a put may
        // evict this map's oldest records.
        for (Map.Entry<String, CacheItem> entry : other.entries()) {
            items.put(entry.getKey(), entry.getValue());
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> entries() {
        // A copy, so the caller can walk the entries after the lock is released.
        return new ArrayList<>(items.entrySet());
    }

    /** Written beside the file first and then renamed over it, so a failed save keeps the old file. */
    public synchronized void write(File file) throws IOException, JSONException {
        JSONArray list = new JSONArray();
        // Walks from least recently used, so read puts records back in the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("fileName", item.fileName);
            json.put("state", item.state.name());
            json.put("saved", item.saved);
            json.put("progress", item.progress);
            json.put("partialFilePath", item.partialFilePath);
            list.put(json);
        }
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(new JSONObject().put("items", list).toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Cannot replace " + file);
        }
    }

    /** Reads a file written by write, oldest records first as they were saved. */
    public static AudioCacheMap read(File file, int maxSize) throws IOException, JSONException {
        // The whole file is read at once. The loop covers reads that return fewer bytes and stops
        // early if the file shrank.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int count = 0;
            while (count < data.length) {
                int read = in.read(data, count, data.length - count);
                if (read < 0) break;
                count += read;
            }
        } finally {
            in.close();
        }
        // A missing field throws JSONException, and an unknown state name throws
        // IllegalArgumentException; the callers catch both.
        JSONArray list = new JSONObject(new String(data, StandardCharsets.UTF_8)).getJSONArray("items");
        // The map starts with no listeners.
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = json.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.saved = json.getBoolean("saved");
            item.progress = json.getInt("progress");
            item.partialFilePath = json.getString("partialFilePath");
            // Puts follow the file's order, so with more records than maxSize the oldest are
            // evicted as they are read, like any other put.
            map.items.put(json.getString("key"), item);
        }
        return map;
    }
}
