package com.mivorio.dev137436.app343878;

/**
 * Something that follows the offline cache for a screen. The screen only keeps a reference, and
 * drops it when the cache service goes away.
 */
public interface CacheWatcher {
}
