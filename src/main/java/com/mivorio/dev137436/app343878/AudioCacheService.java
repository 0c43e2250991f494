/*
 * Keeps a map of cached audio downloads for one current cache file, runs the download, save and
 * load work in other services, and relays each outcome as a local broadcast. Commands arrive
 * through onStartCommand or through direct calls on the bound instance. Downloads go to
 * FileDownloader, saves to AudioCacheSaver and loads to AudioCacheLoader, while a finished
 * download tagged with another cache file goes to AudioCacheUpdater. Four inner receivers,
 * registered in onCreate and removed in onDestroy, take those services' replies; they update the
 * current map, the pending-download set and the foreground count, then rebroadcast under
 * AudioCache actions. Maps are shared by filename through a static registry that startSaver fills
 * before each save, and the saving and loading names block repeat requests until a reply clears
 * them. Each status change stamps a change time, and saveIfChanged writes only when that time is
 * later than the start of the last successful save.
 */
package com.mivorio.dev137436.app343878;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the map in use, cacheMap, and the name of the file it is saved under,
 * currentFilename. The map can be swapped at runtime by selectCache or mergeCache, so code that
 * keeps a map across an asynchronous step must capture it first.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Every outgoing broadcast and all four receivers go through this in-process manager, which
     * onCreate sets before anything can use it.
     */
    android.support.v4.content.LocalBroadcastManager	localBroadcastManager;
    private NotificationManager		notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update only changes
     * the content text and progress of the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file the current map belongs to. It stays empty until selectCache sets it.
     * Each download carries it in its intent, and FileDownloaderReceiver compares it with the name
     * that comes back to decide whether a reply belongs to the current map.
     */
    String currentFilename = "";
    /**
     * When non-empty, names a load to run after the save in flight; any SAVED, CANCELLED or ERROR
     * reply for that save starts the load and clears this name.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of the same name
     * while it is set, and saver replies for any other name are dropped. It is cleared by the
     * matching reply.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. startLoader refuses to reload the same name while it
     * is set, and loader CANCELLED, FILE_NOT_FOUND and ERROR replies only count when they match
     * it.
     */
    private String loadingFilename;

    /**
     * Ids with a download in flight. addPendingDownload creates the set lazily and
     * removePendingDownload drops it to null once it is empty, so every reader must accept null,
     * as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads queued by startDownload and not yet finished; it decides when
     * onDownloadFinished may leave the foreground.
     */
    private int activeDownloadCount;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener; itemCallback forwards each status change to it after broadcasting.
     */
    private CacheListener.StatusCallback statusCallback;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Stamped by startSaver when a save begins. The SAVED reply copies it into lastSaveTime, so
     * changes made while the save ran still count as unsaved. Example: a save starts at 1500, a
     * change comes at 1600 and SAVED arrives at 1800; lastSaveTime becomes 1500, which is less
     * than 1600, so hasUnsavedChanges stays true.
     */
    private long saveStartTime;

    /**
     * Static registry of maps keyed by cache filename, shared by every instance of this service
     * for the life of the process. It is null until registerCache first stores an entry and then
     * creates it as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Handed to every map this service adopts. It turns a map's file-delete result into a DELETED
     * broadcast, or into an ERROR broadcast carrying the localized unable-to-delete message with
     * the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String anId, final String aPath, boolean aResult) {
            if (aResult) {
                AudioCacheService.this.broadcastDeleted(anId, aPath);
            } else {
                AudioCacheService.this.broadcastFileError(anId, AudioCacheService.this.getString(R.string.unable_to_delete_file, aPath));
            }
        }
    };
    /**
     * Created by the field initializer before onCreate runs, so the delete listener is attached
     * from the start; onCreate replaces it only when it is null or EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(this.deleteListener);
    /**
     * Installed as the status callback on each map this service adopts. It records when the change
     * happened, broadcasts STATUS_CHANGE with the status name and the item id, then forwards the
     * change to statusCallback if one is set.
     */
    private CacheListener.StatusCallback itemCallback = new CacheListener.StatusCallback() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            // hasUnsavedChanges compares this stamp with lastSaveTime, so every status change
            // marks the map as needing a save.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory("android.intent.category.DEFAULT");
            statusIntent.putExtra("com.mivorio.dev137436.app343878.extra.STATUS",status.name());
            statusIntent.putExtra("com.mivorio.dev137436.app343878.extra.FILE",filename);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(statusIntent);
            if (AudioCacheService.this.statusCallback != null)
                AudioCacheService.this.statusCallback.onStatusChanged(filename, status);
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // startDownload later asks NetworkCheck.isAvailable, which comes after this init.
        NetworkCheck.init(this);
        this.notificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
        // Notification channels exist only from Android O on, so the channel is created only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one in getNotificationBuilder. IMPORTANCE_LOW makes
            // no sound.
            NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides the notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // No badge, lights or vibration, so repeated progress updates stay quiet.
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A map still present from the field initializer is kept, so only a missing or EMPTY map
        // is replaced here.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.deleteListener);
        }
        // Without this callback, status changes on the first map would be neither broadcast nor
        // timestamped, and saveIfChanged would never see them.
        this.cacheMap.statusCallback = this.itemCallback;
        if (this.downloaderReceiver == null) {
            // Listens for all five outcomes of a download; FileDownloaderReceiver handles
            // DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR separately.
            IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev137436.app343878.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.mivorio.dev137436.app343878.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.mivorio.dev137436.app343878.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.mivorio.dev137436.app343878.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.mivorio.dev137436.app343878.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app343878.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app343878.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app343878.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starts empty rather than null, so the equals check in startSaver compares
                // against a real string from the first save on.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Starts empty for the same reason, for the check in startLoader.
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev137436.app343878.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev137436.app343878.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev137436.app343878.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the saving name here also lets the saveIfChanged below start even when a
            // save of the same file was still running.
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run while cacheMap is still set, because startSaver reads it through saveIfChanged.
        this.saveIfChanged();
        // The map can stay in the static registry after this service is gone, so the listeners
        // that point back to this instance are removed.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    public static void registerCache(String aFilename, AudioCacheMap aCache) {
        // A null or empty name is ignored. A null map removes the entry, and a new map replaces
        // any map already stored under the same name.
        if (aFilename != null && aFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (aCache != null) {
                    cacheMaps.put(aFilename, aCache);
                } else {
                    cacheMaps.remove(aFilename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String aFilename) {
        // Returns null for a null or empty name, before any registration, or when nothing is
        // stored under the name.
        if (aFilename != null && aFilename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(aFilename);
        }
        return null;
    }

    // Remembers that the given cache file no longer exists.
    private static void markNotFound(Context aContext, String aFilename) {
        if (aFilename != null && aFilename.length() > 0) {
            SharedPreferences preferences = aContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Stored as a boolean in the private preferences file "AudioCacheService"; for
                    // the name "a.cache" the key is "notfound_a.cache". apply writes it in the
                    // background.
                    editor.putBoolean("notfound_" + aFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Keeps aCache under aFilename, where closeCache and the saver find it.
     */
    public static void saveCacheMap(String aFilename, AudioCacheMap aCache) {
        // Registering alone starts no save; only startSaver sends the map to the saver.
        registerCache(aFilename, aCache);
    }

    /**
     * Writes the map kept under aFilename to its file and detaches it from this service, which
     * goes on with another cache file.
     */
    final void closeCache(String aFilename) {
        // The map stays registered under the name after its listeners are detached. startSaver
        // skips the save if a save of that name is already running, but the listeners are detached
        // either way.
        AudioCacheMap map = getCacheMap(aFilename);
        if (map != null) {
            this.startSaver(aFilename, map);
            map.statusCallback = null;
            map.deleteListener = null;
        }
    }

    final void saveCache(String aFilename) {
        // startSaver also registers the current map under aFilename, so getCacheMap(aFilename)
        // returns this map afterwards, even when the name is not currentFilename.
        this.startSaver(aFilename, this.cacheMap);
    }

    private void saveIfChanged() {
        // Saves under currentFilename only when there are unsaved changes; an empty
        // currentFilename makes startSaver skip the save.
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    final void selectCache(String aFilename, boolean aMerge) {
        // Adopts the map registered under the name, optionally merging the current map into it. If
        // no map is registered, it creates an empty one, registers it and starts a loader. When
        // LOADED later arrives for currentFilename, the loader receiver calls this again with
        // aMerge true, so the map then registered under the name is adopted, and the interim map
        // is passed to its merge if it is a different object.
        AudioCacheMap map = getCacheMap(aFilename);
        if (map != null) {
            map.deleteListener = this.deleteListener;
            map.statusCallback = this.itemCallback;
            // No merge when the registered map is the current map itself, for example when the
            // loader left the map created below in the registry.
            if (aMerge && this.cacheMap != null && map != this.cacheMap) {
                map.merge(this.cacheMap);
            }
            this.cacheMap = map;
        } else {
            // Items can be added to this empty map before the loader replies; the merge on the
            // LOADED path above brings them into whatever map is then registered under the name.
            this.cacheMap = new AudioCacheMap(this.deleteListener);
            this.cacheMap.statusCallback = this.itemCallback;
            registerCache(aFilename, this.cacheMap);
            this.startLoader(aFilename);
        }
        // Set in both branches, so downloads started from now on carry the new cache name.
        this.currentFilename = aFilename;
    }

    /**
     * Returns false when there is no map; otherwise the answer comes from the map.
     */
    public final boolean containsItem(String anId) {
        boolean result = true;
        if (this.cacheMap != null) {
            result = this.cacheMap.contains(anId);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Without a map, returns CacheItem.empty() rather than null; with a map, returns whatever the
     * map returns for the id.
     */
    public final CacheItem getItem(String anId) {
        CacheItem result = null;
        if (this.cacheMap != null) {
            result = this.cacheMap.getItem(anId);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    public final void setItemStatus(String anId, CacheItem.CacheStatus aStatus) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(anId, aStatus);
        }
    }

    /**
     * Sets the item's downloaded flag in the current map; it does nothing when there is no map.
     */
    public final void setItemFlag(String anId, boolean aFlag) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(anId, aFlag);
        }
    }

    public final void setDownloadProgress(String anId, int aProgress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(anId, aProgress);
        }
    }

    public final boolean isDownloaded(String anId) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.isDownloaded(anId);
        }
        return result;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String anId) {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getFilePath(anId);
        }
        return result;
    }

    public final boolean queueDownload(String anId) {
        // A plain download: it does not overwrite, does not autoplay and sends no pending intent.
        return this.startDownload(anId, false, false, null);
    }

    /**
     * False for a null id or when no download is pending, because the set is null in that case.
     */
    final boolean isPending(String anId) {
        boolean result;
        if (this.pendingDownloads != null && anId != null && this.pendingDownloads.contains(anId)) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns true in three cases: the id is already pending, so nothing new starts; a cached file
     * still exists, which sets the item to READY and broadcasts ALREADY_IN_CACHE; or a download
     * was queued. Returns false when there is no map, the uri is null or empty, or the network is
     * unavailable. Example: calling it twice for the same uri queues one download, and the second
     * call returns true at once because of isPending.
     */
    public final boolean startDownload(final String fromUri, boolean anOverwrite, final boolean anAutoplay, PendingIntent aPendingIntent) {
        boolean result = true;
        if ( !this.isPending(fromUri)) {
            result = false;
            if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
                File file = null;
                // A cached copy is reused only when overwriting was not asked for, the map marks
                // the item downloaded and the file still exists on disk. A downloaded item whose
                // file has gone falls through to a fresh download.
                if ( !anOverwrite && this.cacheMap.isDownloaded(fromUri)) {
                    String cachedPath = this.cacheMap.getFilePath(fromUri);
                    file = new File(cachedPath);
                    if (file.exists()) {
                        this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        Intent cachedIntent = new Intent();
                        cachedIntent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.ALREADY_IN_CACHE");
                        cachedIntent.addCategory("android.intent.category.DEFAULT");
                        cachedIntent.putExtra("com.mivorio.dev137436.app343878.extra.FROM_URI", fromUri);
                        cachedIntent.putExtra("com.mivorio.dev137436.app343878.extra.TO_PATH", cachedPath);
                        this.localBroadcastManager.sendBroadcast(cachedIntent);
                        return true;
                    }
                }
                // With no network the method returns false and leaves the item's status unchanged.
                if (NetworkCheck.isAvailable()) {
                    // Every download that is queued raises activeDownloadCount and enters the
                    // foreground. onDownloadFinished lowers the count, and only leaves the
                    // foreground at zero.
                    Notification notification = this.getNotificationBuilder().setContentText("").build();
                    this.activeDownloadCount++;
                    // Every queued download reuses the same notification id, so one notification
                    // represents all active downloads.
                    this.startForeground(R.id.audio_download_notification, notification);
                    this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    // The cache directory is created before the downloader is told to write into
                    // it.
                    file = new File(this.cacheMap.getDirectory());
                    file.mkdirs();
                    // The new name is stored in the map and then read back for TO_PATH, so the
                    // downloader's target is exactly the path the map holds.
                    String path = this.cacheMap.createFileName(fromUri);
                    this.cacheMap.setFileName(fromUri, path);

                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev137436.app343878.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.mivorio.dev137436.app343878.extra.TO_PATH", this.cacheMap.getFilePath(fromUri));
                    downloadIntent.putExtra("com.mivorio.dev137436.app343878.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY", anAutoplay);
                    // The current cache name goes with the download and comes back in each
                    // downloader broadcast, where FileDownloaderReceiver compares it with
                    // currentFilename.
                    downloadIntent.putExtra("com.mivorio.dev137436.app343878.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                    downloadIntent.putExtra("com.mivorio.dev137436.app343878.extra.TIMESTAMP", System.currentTimeMillis());
                    if (aPendingIntent != null)
                        downloadIntent.putExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY_INTENT", aPendingIntent);
                    // The downloader always gets false here; anOverwrite only decides above
                    // whether an existing cached copy is reused.
                    downloadIntent.putExtra("com.mivorio.dev137436.app343878.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app343878.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(downloadIntent);

                    // The uri is marked pending only after the downloader has been started; the
                    // DOWNLOADING reply adds it again, which the set ignores.
                    this.addPendingDownload(fromUri);
                    result = true;
                }
            }
        }
        return result;
    }

    final void broadcastDownloaded(String anId, String aPath) {
        final Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory("android.intent.category.DEFAULT");
        downloadedIntent.putExtra("com.mivorio.dev137436.app343878.extra.FROM_URI", anId);
        downloadedIntent.putExtra("com.mivorio.dev137436.app343878.extra.TO_PATH", aPath);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Generic error: the FILE extra is empty and there is no message, which tells it apart from
     * broadcastFileError on the same action.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.mivorio.dev137436.app343878.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Same ERROR action as broadcastError, but with the item id in FILE and a readable message.
     */
    final void broadcastFileError(final String aFilename, final String aMessage) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.mivorio.dev137436.app343878.extra.ERROR_MESSAGE", aMessage);
        errorIntent.putExtra("com.mivorio.dev137436.app343878.extra.FILE", aFilename);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(final String anId, final String aPath) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory("android.intent.category.DEFAULT");
        deletedIntent.putExtra("com.mivorio.dev137436.app343878.extra.FROM_URI", anId);
        deletedIntent.putExtra("com.mivorio.dev137436.app343878.extra.TO_PATH", aPath);
        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Returns false unless there is a map, a non-empty id, and the item is marked downloaded.
     * Returns true in all other cases, including an empty stored path, where nothing changes.
     */
    public final boolean deleteCached(final String anId) {
        if (this.cacheMap != null && anId != null && anId.length() > 0 && this.cacheMap.isDownloaded(anId)) {
            String path = this.cacheMap.getFilePath(anId);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {

                    // The callback updates the map the file was deleted from, even when the
                    // service is gone or on another map by then.
                    final AudioCacheMap map = this.cacheMap;
                    // The delete runs as a task with the path as its one argument, and the
                    // callback reports its result later.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean aResult) {
                            if (aResult) {
                                map.setDownloaded(anId, false);
                                map.setStatus(anId, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(anId, path);
                            } else {
                                AudioCacheService.this.broadcastFileError(anId, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(new String[] {path});
                    // Returns as soon as the delete has been started, before its result is known.
                    return true;
                }
                // The file is already gone, so only the flag and status are reset; no DELETED
                // broadcast is sent on this path.
                this.cacheMap.setDownloaded(anId, false);
                this.cacheMap.setStatus(anId, CacheItem.CacheStatus.READY);
            }
            return true;
        }
        return false;
    }

    private void startSaver(String aFilename, AudioCacheMap aCache) {
        // Skips the save when the name is null or empty, when there is no map, or when a save of
        // the same name is running. Otherwise it registers the map under the name, since the
        // intent carries only the filename, and records the name and start time before starting
        // the saver as a foreground service. Starting a save of another name replaces
        // savingFilename, so the first save's reply is then ignored and does not advance
        // lastSaveTime.
        if (aFilename != null && aFilename.length() > 0 && aCache != null && ! aFilename.equals(this.savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(aFilename, aCache);
            saverIntent.putExtra("com.mivorio.dev137436.app343878.extra.FILENAME", aFilename);
            this.savingFilename = aFilename;
            this.saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    final void startLoader(String aFilename) {
        // Skips a load of the name already loading. It starts the loader as an ordinary service
        // and clears pendingFilename when it names the same file, so the saver receiver does not
        // start that load a second time.
        if (aFilename != null && aFilename.length() > 0 && ! aFilename.equals(this.loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev137436.app343878.extra.FILENAME", aFilename);
            this.loadingFilename = aFilename;
            this.startService(loaderIntent);
            if (aFilename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Used for both cancelled saves and cancelled loads; receivers tell the two apart by the
     * filename only.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app343878.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app343878.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    // Merges a loaded cache into the current one, then deletes its file and forgets it.
    private boolean mergeCache(String filename) {
        // The current file cannot be merged into itself, and a name with no registered map makes
        // this return false.
        if ( filename != null && filename.length() > 0 && ! filename.equals(this.currentFilename)) {

            AudioCacheMap loadedMap = AudioCacheService.getCacheMap(filename);
            if (loadedMap != null) {

                loadedMap.deleteListener = this.deleteListener;
                loadedMap.statusCallback = this.itemCallback;
                // The loaded map receives the current map through merge and then becomes the
                // current map, registered under currentFilename. Example: with current "main" and
                // loaded "old", the map from "old" is afterwards stored under "main".
                if (loadedMap != this.cacheMap && this.cacheMap != null) {
                    loadedMap.merge(this.cacheMap);
                }
                this.cacheMap = loadedMap;
                registerCache(this.currentFilename, this.cacheMap);

                // The loaded file lives in the app's private files directory; it is deleted in the
                // background, and the result is ignored.
                File cacheFile = getFileStreamPath(filename);
                final String cachePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean aResult) { }
                    }).execute(new String[]{cachePath});
                }
                // The merged file is recorded as not found and removed from the registry, so the
                // loaded map remains reachable only under currentFilename.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An emptied set is dropped to null; isPending and addPendingDownload both handle null.
     */
    private void removePendingDownload(String id) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(id);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    private void addPendingDownload(String id) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        this.pendingDownloads.add(id);
    }

    /**
     * Each finished download lowers the count. Only at zero does the service save if anything
     * changed and leave the foreground, removing the notification. Example: with two downloads
     * queued the count is 2; the first finish leaves 1 and the notification stays, the second
     * reaches 0 and stops it. A stray extra finish would give -1, which is clamped to 0.
     */
    private void onDownloadFinished() {
        this.activeDownloadCount--;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // The channel id matches the one created in onCreate. With only-alert-once and ongoing
            // set, repeated progress notifications neither alert again nor can be swiped away.
            this.notificationBuilder =  new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(this.getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds. Every status change stamps lastChangeTime and
        // only a SAVED reply sets lastSaveTime, to when its save started. For example, a change at
        // 1000 and a save at 1500 give false, and a later change at 2000 gives true. A change in
        // the same millisecond as the save counts as saved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Returns the part after the last '/', or after the last '\\' only when there is no '/', or
     * the whole string when there is neither; null gives "". Examples: "/a/b/c.mp3" gives "c.mp3",
     * "dir\\x.mp3" gives "x.mp3", and "a\\b/c" gives "c".
     */
    private static String fileNameOf(String path) {
        String s;
        if (path != null) {
            int i = path.lastIndexOf('/');
            if (i < 0) {
                i = path.lastIndexOf('\\');
            }
            if (i >= 0) {
                s = path.substring(i + 1);
            } else {
                s = path;
            }
        } else {
            s = "";
        }
        return s;
    }

    // Records a download that belongs to another cache file than the current one.
    private void startUpdater(String aFileName, String anId, String aPath, Intent anIntent) {
        // All three values must be non-empty, or nothing is started.
        if (aFileName != null && aFileName.length() > 0 && anId != null && anId.length() > 0 && aPath != null && aPath.length() > 0) {
            final Intent intent = new Intent("com.mivorio.dev137436.app343878.AudioCacheUpdater.action.SET_DOWNLOADED", null, this.getApplicationContext(), AudioCacheUpdater.class);
            if (anIntent != null) {
                // All the downloader's extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT
                // reach the updater; the updater receiver reads those same keys from its SAVED
                // reply. The explicit extras below are put afterwards and replace any copies under
                // the same keys.
                intent.putExtras(anIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev137436.app343878.extra.AUDIO_CACHE_FILENAME", aFileName);
            intent.putExtra("com.mivorio.dev137436.app343878.extra.KEY", anId);
            intent.putExtra("com.mivorio.dev137436.app343878.extra.PATH", aPath);
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app343878.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev137436.app343878.AudioCache.action.SAVE_CACHE")) {

            String filename = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename; when both are empty, startSaver
            // skips the save.
            if ( (filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0) ) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save runs only when there are unsaved changes; when
            // the extra is missing it defaults to false, so the save always runs.
            if ( !intent.getBooleanExtra("com.mivorio.dev137436.app343878.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges() ) {
                this.saveCache(filename);
            }

        } else if (action.equals("com.mivorio.dev137436.app343878.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
            // Same fallback to currentFilename as for saving; startLoader skips the load if the
            // name is empty or already loading.
            if ( (filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0) ) {
                filename = this.currentFilename;
            }
            this.startLoader(filename);

        } else if (action.equals("com.mivorio.dev137436.app343878.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.mivorio.dev137436.app343878.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app343878.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY", false);
            // The pending intent, if any, is passed through to the downloader and sent once the
            // download completes.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY_INTENT");
            this.startDownload(fromUri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev137436.app343878.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.FROM_URI");
            // The result of deleteCached is not passed back to the caller here.
            this.deleteCached(fromUri);

        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent anIntent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public IBinder onBind(Intent anIntent) {
        // Each bind returns a new LocalBinder wrapping this service instance.
        return new LocalBinder<AudioCacheService>(this);
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles the saver's replies. Only a reply naming the save in flight counts. Each such reply
     * clears savingFilename and then starts any load queued in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            if ("com.mivorio.dev137436.app343878.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
                // Replies for a name other than savingFilename belong to an older save and are
                // ignored. Only SAVED advances lastSaveTime, to the time the save started.
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev137436.app343878.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    // A load queued behind the save runs only now, once the save's reply has
                    // arrived.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app343878.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save is relayed with its filename, and lastSaveTime is left
                    // unchanged, so the changes still count as unsaved.
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app343878.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save is relayed as a generic error without a filename or message.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Handles the loader's replies. Plain loads count only for the current or loading file. Loads
     * marked MERGE_AND_DELETE are handled by mergeCache alone, without comparing against
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            if ("com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load folds the loaded file into the current map instead of replacing
                    // it, and it broadcasts LOADED only when mergeCache accepted the file.
                    if (aIntent.getBooleanExtra("com.mivorio.dev137436.app343878.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.this.mergeCache(filename)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheService.this.selectCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }
                        // The loaded map may differ from the file on disk after merging, so it is
                        // stamped as changed and the next saveIfChanged writes it.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
                // A missing file during a merge load is only recorded; otherwise a missing file
                // fails the current load with a generic error.
                if (aIntent.getBooleanExtra("com.mivorio.dev137436.app343878.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
                // Errors from merge loads are not reported; only an error for the load in flight
                // is broadcast.
                if (!aIntent.getBooleanExtra("com.mivorio.dev137436.app343878.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded into another cache file. SAVED sends any autoplay
     * intent, because FileDownloaderReceiver sends it only for the current file, and then
     * broadcasts DOWNLOADED. SAVED, CANCELLED and ERROR finish the foreground count only for ids
     * that are still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            if ("com.mivorio.dev137436.app343878.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.PATH");
                    if (aIntent.getBooleanExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY", false)) {
                        PendingIntent intent = aIntent.getParcelableExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY_INTENT");
                        if (intent != null) {
                            try {
                                intent.send();
                            } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    // A key that is no longer pending was already counted as finished in
                    // FileDownloaderReceiver, so only the DOWNLOADED broadcast is sent for it.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingDownload(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.onDownloadFinished();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev137436.app343878.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            } else if ("com.mivorio.dev137436.app343878.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePendingDownload(key);
                    AudioCacheService.this.onDownloadFinished();
                }
            }
        }
    }

    /**
     * Handles the downloader's replies. A reply is acted on when its cache name equals
     * currentFilename, or when the current map already holds the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent aIntent) {
            String action = aIntent.getAction();
            // true when the download was started for the cache file currently in use
            boolean isCurrent = false;
            // The cache name comes back from the download intent built in startDownload; a missing
            // name counts as not current.
            String filename = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(AudioCacheService.this.currentFilename)) {
                isCurrent = true;
            }
            String fromUri;
            String toPath;
            // Marks the item DOWNLOADING, makes sure it is pending and relays the start with the
            // target path.
            if ("com.mivorio.dev137436.app343878.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    toPath = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.mivorio.dev137436.app343878.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev137436.app343878.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.mivorio.dev137436.app343878.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean pending = false;
                    // The current map is updated when the download belongs to it, or when it holds
                    // the same uri even though the download was tagged with another cache file.
                    if (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        toPath = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // The item is marked DOWNLOADED before the autoplay intent is sent, so the
                        // receiver of that intent sees the new state. For another cache file, the
                        // updater's SAVED reply sends it.
                        if (isCurrent && aIntent.getBooleanExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY", false)) {
                            PendingIntent intent = aIntent.getParcelableExtra("com.mivorio.dev137436.app343878.extra.AUTOPLAY_INTENT");
                            if (intent != null) {
                                try {
                                    intent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // Downloads for the current file always finish the foreground count;
                        // others finish it only if still pending. Example: a current-file download
                        // finishes the count even when its id was already taken off the pending
                        // set.
                        if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                            pending = true;
                        }
                        // The id is removed whether or not it was pending; removing an absent id
                        // changes nothing.
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            AudioCacheService.this.onDownloadFinished();
                        }
                    }
                    // A download tagged with another cache file is also handed to the updater,
                    // whether or not the current map was updated above.
                    if (!isCurrent) {
                        toPath = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(filename, fromUri, toPath, aIntent);
                    }
                }
            } else if ("com.mivorio.dev137436.app343878.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // Byte counts arrive as longs and are cast to int for the progress bar.
                    // Example: 512 of 2048 bytes shows a quarter-full bar; a missing total gives 0
                    // as the maximum.
                    long progress = aIntent.getLongExtra("com.mivorio.dev137436.app343878.extra.PROGRESS_BYTES", 0);
                    long limit = aIntent.getLongExtra("com.mivorio.dev137436.app343878.extra.TOTAL_BYTES", 0);
                    toPath = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.TO_PATH");
                    toPath = toPath != null ? AudioCacheService.fileNameOf(toPath) : "";
                    // The content text shows only the file's name, so "/dir/song.mp3" shows
                    // "song.mp3".
                    Notification progressNotification = AudioCacheService.this.getNotificationBuilder().setContentText(toPath).setProgress((int) limit, (int) progress, false).build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding another.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            } else if ("com.mivorio.dev137436.app343878.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // Marks the item CANCELLED and finishes the count under the same rule as a
                    // completed download.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            } else if ("com.mivorio.dev137436.app343878.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // Marks the item ERROR and relays the downloader's message when there is one,
                    // otherwise a generic error; the count then finishes under the same rule as a
                    // completed download.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = aIntent.getStringExtra("com.mivorio.dev137436.app343878.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev137436.app343878.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.mivorio.dev137436.app343878.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.mivorio.dev137436.app343878.extra.FILE", fromUri);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrent || AudioCacheService.this.isPending(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }

        }
    }
}
