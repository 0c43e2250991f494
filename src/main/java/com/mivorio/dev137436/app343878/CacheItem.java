package com.mivorio.dev137436.app343878;

/**
 * The cache record of one track, kept under the track's file (its URL).
 */
public class CacheItem {

    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * The track's file, which is also the key of the record.
     */
    public final String file;
    /**
     * The name of the downloaded copy in the cache directory.
     */
    public volatile String fileName = "";
    /**
     * Set while a downloaded copy is there to play.
     */
    public volatile boolean flagged;
    public volatile CacheStatus status = CacheStatus.NONE;
    public volatile int progress;

    public CacheItem(String file) {
        this.file = file;
    }

    /**
     * A record of no track: not downloaded, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
