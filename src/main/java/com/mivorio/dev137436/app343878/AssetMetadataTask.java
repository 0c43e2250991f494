/*
 * Pulls tags from one asset through MediaMetadataRetriever on the task's background step and packs
 * a now-playing line and a bitrate into a ListenerStats whose other fields are zero. A null result
 * means the file gave nothing usable or could not be read.
 */
package com.mivorio.dev137436.app343878;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset file's own metadata (artist, title, bitrate) and hands it to the listener. A
 * file without any gives noMetadata.
 */
public class AssetMetadataTask extends PendingTask<AssetFileDescriptor> {

    public AssetMetadataTask(CacheListener listener) {
        super(listener);
    }

    @Override
    protected ListenerStats doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's slice of the file it is
            // stored in.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // Artist "A" and title "T" give "A - T"; only a title gives "T"; only an artist gives
            // "A"; neither gives "".
            String nowPlaying = (artist != null && title != null) ? artist + " - " + title
                    : (title != null) ? title : (artist != null) ? artist : "";
            // The bitrate is in bits per second, so "128000" becomes 128 kbps; a non-numeric value
            // throws NumberFormatException, caught below as null.
            int kbps = (bitrate != null) ? Integer.parseInt(bitrate.trim()) / 1000 : 0;
            if (nowPlaying.length() == 0 && kbps == 0) {
                return null;
            }
            return new ListenerStats(0, 0, 0, 0, 0, kbps, nowPlaying);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and descriptor are closed on every path; an IOException from close is
            // dropped.
            try {
                retriever.release();
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
