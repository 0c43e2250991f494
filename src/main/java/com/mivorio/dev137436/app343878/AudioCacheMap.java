package com.mivorio.dev137436.app343878;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of the tracks, by track file. The downloaded copies live in one directory of
 * the external storage. A map is written to and read from an app-private file.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String id, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FORMAT_VERSION = 1;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public volatile CacheListener.StatusCallback statusCallback;
    public volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String id) {
        return id != null && items.containsKey(id);
    }

    /**
     * The record of the track, or an empty one when it has none.
     */
    public CacheItem getItem(String id) {
        CacheItem item = (id != null) ? items.get(id) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem itemFor(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem(id);
            items.put(id, item);
        }
        return item;
    }

    public CacheItem.CacheStatus statusOf(String id) {
        return getItem(id).status;
    }

    /**
     * Sets the status, making the record when there is none, and reports it to statusCallback.
     */
    public void setStatus(String id, CacheItem.CacheStatus status) {
        if (id == null) {
            return;
        }
        itemFor(id).status = status;
        CacheListener.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(id, status);
        }
    }

    public void setDownloaded(String id, boolean downloaded) {
        if (id != null) {
            itemFor(id).flagged = downloaded;
        }
    }

    public boolean isDownloaded(String id) {
        return getItem(id).flagged;
    }

    public void setProgress(String id, int progress) {
        if (id != null) {
            itemFor(id).progress = progress;
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getAbsolutePath();
    }

    /**
     * The full path of the track's downloaded copy, or "" when it has none.
     */
    public String getFilePath(String id) {
        String name = getItem(id).fileName;
        return (name != null && name.length() > 0) ? new File(getDirectory(), name).getAbsolutePath() : "";
    }

    /**
     * A file name for the copy of a URL: its last path segment, made safe, after a hash of the
     * whole URL so that two tracks of the same name don't share a file.
     */
    public String createFileName(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + (name.length() > 0 ? name : "track");
    }

    public void setFileName(String id, String fileName) {
        if (id != null) {
            itemFor(id).fileName = (fileName != null) ? fileName : "";
        }
    }

    /**
     * Takes the records of another map that this one lacks, and the downloaded copies it has
     * where this one has none.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (!mine.flagged && entry.getValue().flagged)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.file);
            out.writeUTF(item.fileName);
            out.writeBoolean(item.flagged);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads a map written by write. Anything else throws IOException.
     */
    public static AudioCacheMap read(DataInputStream in, DeleteListener deleteListener) throws IOException {
        if (in.readInt() != FORMAT_VERSION) {
            throw new IOException("Unknown cache format");
        }
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        int count = in.readInt();
        try {
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.fileName = in.readUTF();
                item.flagged = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(item.file, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown cache status", e);
        }
        return map;
    }
}
