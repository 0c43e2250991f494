package com.mivorio.dev137436.app343878;

/**
 * Hears what becomes known of the tracks: the status of their cached copies, and the metadata that
 * the track info fetchers find. A listener that wants only one kind leaves the other as it is.
 */
public interface CacheListener {

    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.CacheStatus status);
    }

    /**
     * A fetcher found no metadata for the item.
     */
    default void noMetadata(AudioItem item) {
    }

    /**
     * A fetcher found the stream's listener stats, or a file's metadata, for the item.
     */
    default void processRadio7Stats(AudioItem item, ListenerStats stats) {
    }
}
