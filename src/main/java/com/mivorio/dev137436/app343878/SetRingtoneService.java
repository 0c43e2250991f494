/*
 * Handles each intent on IntentService's worker thread, one at a time. It reads the item, asset
 * folder and sound type from prefixed extras and checks the item. It then copies the item's bytes
 * into the public folder for that type, registers the copy with the media store and sets it as the
 * system default for the type. Each failure along the way becomes an exception caught at the end,
 * so each intent ends in exactly one local broadcast, success or error, which echoes the item and
 * type.
 */
package com.mivorio.dev137436.app343878;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track (an asset of AUDIO_FOLDER, or a remote file) to the public folder of its sound
 * type, and makes it the default ringtone (1), notification sound (2) or alarm sound (4). It
 * replies RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev137436.app343878.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type given, the copy is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            if (item == null || !item.hasFile() || item.type.isLive()) {
                throw new IOException(getString(R.string.error_invalid_parameters));
            }
            // Notification and alarm each get their own folder; any other type value, ringtone
            // included, goes to the ringtones folder.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // Named by the last path segment of the item's file, so "a/b/chime.ogg" becomes
            // chime.ogg; an existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.file).getLastPathSegment());
            InputStream in = item.isAsset()
                    ? getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.file : item.file)
                    : DownloadHelper.openConnection(item.file, "audio/*", null, 30000, 60000).getInputStream();
            // Both streams close here even when the copy fails. The input is also closed if
            // opening the output throws.
            try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = source.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A null uri means the media store added no row. It becomes an IOException carrying
            // the path, so it takes the error reply.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException(file.getAbsolutePath());
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            reply = new Intent(PREFIX + "ERROR");
            reply.putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Only receivers whose filters list the default category match this reply; a filter with
        // no categories does not.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "AUDIO_ITEM", item);
        reply.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
