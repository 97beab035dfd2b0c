package com.elrizo.GarrySandhuSongs;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of an audio cache keyed by their source URI, at most capacity of them. Past that the
 * least recently used item leaves the map and its cached file is deleted. The service and the
 * workers that save and load the map use it from different threads, so every access locks it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * Holds nothing: every item put into it is evicted at once.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public CacheListener.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // In access order, so the eldest entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached) {
                    String path = getPath(item);
                    File file = new File(path);
                    boolean deleted = !file.exists() || file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(item.key, path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFilename(String key) {
        return getItem(key).filename;
    }

    public synchronized void setFilename(String key, String filename) {
        item(key).filename = filename;
    }

    /**
     * A name of its own for each key, with the extension of the URI's last segment.
     */
    public String generateFilename(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = (name != null) ? name.lastIndexOf('.') : -1;
        return UUID.nameUUIDFromBytes(key.getBytes()) + (dot >= 0 ? name.substring(dot) : "");
    }

    public synchronized String getPath(String key) {
        return getPath(getItem(key));
    }

    private String getPath(CacheItem item) {
        return (item.filename.length() > 0) ? getDirectory() + "/" + item.filename : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * Takes in every item of other, replacing an item of the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Writes the items, least recently used first, in the form that read takes.
     */
    public synchronized void write(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.filename);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeBoolean(item.cached);
            }
        }
    }

    public static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; --count) {
                CacheItem item = new CacheItem(in.readUTF());
                item.filename = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.cached = in.readBoolean();
                map.items.put(item.key, item);
            }
        }
        return map;
    }
}
