/*
 * Saves a map already registered in AudioCacheService to private storage on a worker thread,
 * reporting the result by local broadcast. The startForeground and write helpers are also used by
 * AudioCacheUpdater, which saves to its own file name. startForeground must run before the work so
 * a service launched with startForegroundService meets the Android O rule.
 */
package com.mivorio.dev137436.app343878;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name, and replies
 * SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService has to show itself at once on Android O and
     * later. The notification goes with the service when it stops.
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification is posted to the audio_cache channel, which must exist for it to
            // show on O and later.
            service.startForeground(NotificationIdGenerator.next(),
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build());
        }
    }

    static void write(Service service, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file instead of appending.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(service.openFileOutput(filename, MODE_PRIVATE)));
        try {
            map.write(out);
        } finally {
            // Closing flushes the buffered stream; without it the last bytes may never reach the
            // file.
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        startForeground(this);
        String filename = intent.getStringExtra("com.mivorio.dev137436.app343878.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The reply starts as ERROR and changes to SAVED only after write returns, so a missing
        // map or an IOException both report ERROR.
        String reply = "com.mivorio.dev137436.app343878.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                reply = "com.mivorio.dev137436.app343878.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name lets receivers tell which cache file the reply is about.
        replyIntent.putExtra("com.mivorio.dev137436.app343878.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
