package com.pelnoren.suaraayamhutan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL with an HTTP GET into a file.
 */
public class Downloader {

    public interface ProgressListener {
        /** Called each time another interval of bytes has arrived; returning true stops the download. */
        boolean onProgress(long bytes);

        /** The length the server announced, or 0 when it did not. */
        void setTotalBytes(long total);

        /** In bytes. */
        int getProgressInterval();
    }

    /**
     * Throws IOException for a response other than 200 and for a content type in
     * unacceptableMimeTypes (compared without parameters such as the charset). A stopped download
     * leaves what arrived so far in the file, for the caller to delete.
     */
    public static void download(String fromUri, File destination, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if ((type != null) && (unacceptableMimeTypes != null)
                && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = listener.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        if (listener.onProgress(bytes)) return;
                        nextReport = bytes + listener.getProgressInterval();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
