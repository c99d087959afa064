package com.draderen.michaellearnstorockofflinealbums;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of an audio cache by key, the URL of the track. The status listener is told of each
 * status change. A map is saved to and read from a file private to the app.
 */
public class AudioCacheMap {
    /**
     * Told of the result of deleting an item's file.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean result);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The folder of the app's in the public Music directory. */
    private static final String CACHE_FOLDER = "OfflineAlbums";

    DeleteListener deleteListener;
    CacheCallback.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    /** True when the item is downloaded. */
    boolean isCached(String key) {
        return hasItem(key) && items.get(key).downloaded;
    }

    CacheItem getItem(String key) {
        return hasItem(key) ? items.get(key) : CacheItem.empty();
    }

    CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    /** Adds the other map's items that this one lacks. */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), CACHE_FOLDER)
                .getAbsolutePath();
    }

    /**
     * The key's last part (its file name, or the last folder with its '/' for a key that ends in
     * one), encoded, in a folder of the cache directory named from the rest of the key, encoded:
     * each key gets its own file, and a track's file keeps the track's file name.
     */
    String makeFilePath(String key) {
        int start = key.lastIndexOf('/', key.length() - 2) + 1;
        File folder = new File(getCacheDirectory(), Uri.encode(key.substring(0, start)));
        return new File(folder, Uri.encode(key.substring(start))).getAbsolutePath();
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
     * @throws java.io.FileNotFoundException when there is no such file.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("not an audio cache: " + fileName, e);
        }
        return map;
    }

    void write(Context context, String fileName) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            Map<String, CacheItem> snapshot = new HashMap<>(items);
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().downloaded);
                out.writeUTF(entry.getValue().status.name());
            }
        }
    }
}
