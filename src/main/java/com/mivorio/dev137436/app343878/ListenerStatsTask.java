package com.mivorio.dev137436.app343878;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTCAST stats page /7.html of a live stream's server and hands the stats of
 * item, or the lack of them, to the listener.
 */
public class ListenerStatsTask extends PendingTask<String> {

    public ListenerStatsTask(CacheListener listener) {
        super(listener);
    }

    /**
     * The stats page is at the root of the stream's server.
     */
    static String statsUrl(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").toString();
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(statsUrl(urls[0])).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTCAST servers answer the stats page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1 && body.size() < 16384) {
                    body.write(buffer, 0, count);
                }
            }
            return ListenerStats.parse(body.toString("UTF-8"));
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
