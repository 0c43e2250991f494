package com.mivorio.dev137436.app343878;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads.
 */
public final class DownloadHelper {

    /**
     * Gets told the size of a download and how far it is, and can stop it.
     */
    public interface DownloadCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadHelper() {
    }

    /**
     * Opens a GET connection. The accept header and the user agent are sent when given.
     */
    public static HttpURLConnection openConnection(String uri, String acceptHeader, String userAgent,
                                                   int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        connection.connect();
        return connection;
    }

    /**
     * True when the content type of the answer, without its parameters, is one of the given ones.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return mimeTypes.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the answer's body to the file. An HTTP error throws FileNotFoundException or
     * IOException. A download that fails or that the callback stops leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
            throw new FileNotFoundException("HTTP " + code + ": " + connection.getURL());
        }
        if (code >= 400) {
            throw new IOException("HTTP " + code + ": " + connection.getURL());
        }
        callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[callback.getBufferSize()];
            long progress = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progress += count;
                if (callback.onProgress(progress)) {
                    return;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
    }
}
