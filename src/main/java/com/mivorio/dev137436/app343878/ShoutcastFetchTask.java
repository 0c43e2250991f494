package com.mivorio.dev137436.app343878;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a remote file's server for ICY metadata and hands what it sends (the title now playing and
 * the bitrate) to the listener. A server that sends none gives noMetadata.
 */
public class ShoutcastFetchTask extends PendingTask<String> {

    public ShoutcastFetchTask(CacheListener listener) {
        super(listener);
    }

    /**
     * The StreamTitle of an ICY metadata block such as "StreamTitle='Song';StreamUrl='';".
     */
    static String streamTitle(String metadata) {
        int start = metadata.indexOf("StreamTitle='");
        if (start < 0) {
            return "";
        }
        start += "StreamTitle='".length();
        int end = metadata.indexOf("';", start);
        return metadata.substring(start, (end >= 0) ? end : metadata.length()).trim();
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Icy-MetaData", "1");
            int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
            int bitrate = connection.getHeaderFieldInt("icy-br", 0);
            String title = "";
            if (metaInt > 0) {
                // The first metadata block follows metaInt bytes of audio.
                DataInputStream in = new DataInputStream(connection.getInputStream());
                in.skipBytes(metaInt);
                byte[] block = new byte[in.readUnsignedByte() * 16];
                in.readFully(block);
                title = streamTitle(new String(block, "UTF-8"));
            } else if (connection.getHeaderField("icy-name") != null) {
                title = connection.getHeaderField("icy-name");
            }
            if (title.length() == 0 && bitrate == 0) {
                return null;
            }
            return new ListenerStats(1, 0, 0, 0, 0, bitrate, title);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
