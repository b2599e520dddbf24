/*
 * Streams one URL response into a file on the calling thread. download opens the connection with
 * fixed timeouts and rejects non-2xx statuses and listed content types before touching the file.
 * It then reports the length and copies the body, throttling progress callbacks, and the listener
 * may cancel at any report. The finally block releases the streams and the connection on every
 * path.
 */
package com.dravabex.rayvannymusic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Blocking download of one URL into a file, for FileDownloader's worker thread.
 */
final class Downloader {

    /**
     * All callbacks run on the downloading thread, between reads.
     */
    interface DownloadListener {
        /**
         * Progress is reported each time this many more bytes have been written.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytesSoFar);

        /**
         * Called once before the body is read, with -1 when the length is unknown.
         */
        void setTotalBytes(long total);
    }

    /**
     * A read that stalls past 30 s throws SocketTimeoutException, an IOException, so the download
     * ends as a failure.
     */
    private static final int CONNECT_TIMEOUT = 15000; // millis
    private static final int READ_TIMEOUT = 30000; // millis

    private Downloader() {
    }

    /**
     * GETs fromUri into target. A response whose Content-Type is one of unacceptableMimeTypes, an
     * HTTP error status or any I/O failure throws IOException. Returns target when the body was
     * written whole, or null when the listener stopped the download. In both cases without a whole
     * body, the partial file is deleted.
     */
    static File download(final String fromUri, final File target, final String acceptHeader,
                         final Collection<String> unacceptableMimeTypes, final DownloadListener listener) throws IOException {
        final URLConnection connection = new URL(fromUri).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // A null or empty header leaves the platform's default Accept.
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        boolean opened = false;
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Status is checked only for HTTP connections; other schemes go straight to the
            // content type check.
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("GET");
                final int code = http.getResponseCode();
                // Any code outside 200–299 fails, including a redirect the connection did not
                // follow itself.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType;
                // Parameters are dropped and case is folded, so "Text/HTML; charset=UTF-8" becomes
                // "text/html" before the comparison.
                final int semicolon = mimeType.indexOf(';');
                if (semicolon >= 0)
                    mimeType = mimeType.substring(0, semicolon);
                mimeType = mimeType.trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    // Null entries are skipped, and each entry is trimmed and lower-cased the same
                    // way.
                    if (unacceptable != null && mimeType.equals(unacceptable.trim().toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                    }
                }
            }

            // getContentLength returns -1 when the length is absent and also when it exceeds
            // Integer.MAX_VALUE; nothing has been written yet, so a failure up to here leaves no
            // file.
            listener.setTotalBytes(connection.getContentLength());

            in = connection.getInputStream();
            out = new FileOutputStream(target);
            // Set only after FileOutputStream succeeded, so a failure to open target never deletes
            // a file this call did not write.
            opened = true;
            // Clamped to at least 1, and independent of the 64 KB read buffer: with full 65
            // 536-byte reads and a report size of 100 000, the first report comes at 131 072
            // bytes.
            final int reportEvery = Math.max(1, listener.getBufferSize());
            final byte[] buffer = new byte[64 * 1024];
            long bytesSoFar = 0;
            long reportedAt = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                bytesSoFar += n;
                if (bytesSoFar - reportedAt >= reportEvery) {
                    // The threshold counts bytes since the last report, not multiples of
                    // reportEvery.
                    reportedAt = bytesSoFar;
                    if (listener.onProgress(bytesSoFar))
                        return null;
                }
            }
            // Closing before the final report flushes the file, and a close failure throws, which
            // deletes it.
            out.close();
            out = null;
            // A final report is sent only if bytes arrived after the last one; an empty body sends
            // none and returns an empty file, and a cancel here still returns null and deletes the
            // whole file.
            if (bytesSoFar != reportedAt && listener.onProgress(bytesSoFar))
                return null;
            // Set only on the success return, so every other exit, exceptions included, reaches
            // the delete.
            complete = true;
            return target;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ex) {
                }
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // Only a file this call began to write is removed.
            if (opened && !complete) {
                target.delete();
            }
        }
    }
}
