/*
 * doInBackground derives the server root from the stream URL, fetches its 7.html with a browser
 * user agent, and parses the body's comma-separated fields into a TrackResult. url and errorCode
 * are fields so that onPostExecute can report which stream failed and why. On failure onError is
 * called first, and onResult is then still called with the shared empty result, so onResult runs
 * once for every completed run.
 */
package com.dravabex.rayvannymusic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches the status page (7.html) of a SHOUTcast v1 server for a stream URL. Callbacks run on
 * the main thread and not at all after cancel(true).
 */
final class StreamStatusTask extends TrackInfoTask<String, TrackResult> {

    interface Callback {
        void onResult(TrackResult r);

        // code -1: the page could not be parsed; -3: the page could not be read.
        void onError(String url, int code);
    }

    static final int BAD_PAGE = -1;
    static final int IO_ERROR = -3;

    private final Callback callback;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes these writes
     * visible there without locking.
     */
    private String url;
    /**
     * Stays 0 on success and is meaningful only when the result is null.
     */
    private int errorCode;

    StreamStatusTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            errorCode = IO_ERROR;
            return null;
        }
        TrackResult result = parse(page);
        // parse returns null for any page that does not fit the format, and that is reported as
        // BAD_PAGE.
        if (result == null) {
            errorCode = BAD_PAGE;
        }
        return result;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            callback.onError(url, errorCode);
            // Besides onError, callers can detect the failure by comparing the result with
            // TrackResult.empty().
            result = TrackResult.empty();
        }
        callback.onResult(result);
    }

    // The page lives at the server root: "http://host:8000/;stream" -> "http://host:8000/7.html".
    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        String base = stream.getProtocol() + "://" + stream.getHost()
                + (stream.getPort() != -1 ? ":" + stream.getPort() : "");
        HttpURLConnection connection =
                (HttpURLConnection) new URL(base + "/7.html").openConnection();
        try {
            // The server answers 7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // 15 s to connect and 15 s per read; a timeout is an IOException and becomes IO_ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs after the stream is closed, and also when getInputStream threw, for example on
            // an HTTP error status.
            connection.disconnect();
        }
    }

    // Body: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,
    // songtitle (the song title may itself contain commas). Returns null for any other page.
    private static TrackResult parse(String page) {
        // Tags are searched in a lower-cased copy so "<BODY>" also matches; the positions found
        // there are then applied to the original page.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        if (start < 0 || end < start) {
            return null;
        }
        // The limit 7 keeps the song title's commas in the last field: "12,1,40,100,30,128,A, B"
        // gives the title "A, B".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        // "12,1,40,100,30,128" has only six fields and is rejected, while a trailing comma yields
        // a seventh, empty, title.
        if (fields.length != 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Whitespace around each number is trimmed; a single non-integer field rejects the
                // whole page.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackResult(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6].trim());
    }
}
