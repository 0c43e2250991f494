package com.mivorio.dev137436.app343878;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * one the cache service has open, and replies SAVED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioCacheSaver.startForeground(this);
        String filename = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.PATH");
        String reply = "com.mivorio.dev137436.app343878.AudioCacheUpdater.broadcast.SAVED";
        try {
            // The map in memory is updated when there is one, else the one in the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = "com.mivorio.dev137436.app343878.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
