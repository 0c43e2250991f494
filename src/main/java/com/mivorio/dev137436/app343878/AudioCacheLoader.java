/*
 * Loads a saved cache map on the IntentService worker thread and registers it with
 * AudioCacheService so it can be looked up by file name. The outcome goes back to listeners as a
 * local broadcast.
 */
package com.mivorio.dev137436.app343878;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME, registers the map it holds under that name, and
 * replies LOADED, FILE_NOT_FOUND or ERROR with the name and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Also used by AudioCacheUpdater. The try-with-resources closes the stream even when parsing
     * throws; the map gets no delete listener.
     */
    static AudioCacheMap read(Service service, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(service.openFileInput(filename)))) {
            return AudioCacheMap.read(in, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no file name, so nothing is read and no reply is sent.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
        String reply;
        try {
            // registerCache is reached only when the whole read succeeds.
            AudioCacheService.registerCache(filename, read(this, filename));
            reply = "com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            reply = "com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            reply = "com.mivorio.dev137436.app343878.AudioCacheLoader.broadcast.ERROR";
        }
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra("com.mivorio.dev137436.app343878.extra.FILENAME", filename);
        // The flag is echoed back unchanged, false when absent, so the receiver knows what to do
        // with the loaded map.
        replyIntent.putExtra("com.mivorio.dev137436.app343878.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev137436.app343878.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
