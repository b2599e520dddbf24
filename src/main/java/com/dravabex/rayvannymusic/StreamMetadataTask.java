/*
 * An AsyncTask that opens a MediaMetadataRetriever on the given path or URL in the background,
 * reads the four tags through readTags and always releases the retriever. onPostExecute then
 * passes the result, which may be null, to the InfoCallback. readTags and release are static and
 * package-level, so any task holding a retriever can use the same reading and cleanup.
 */
package com.dravabex.rayvannymusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file path or an http(s) URL. The result goes to the callback on the
 * main thread (null when nothing was found), and not at all after cancel(true).
 */
final class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {

    private final InfoCallback callback;

    StreamMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first argument is read, so execute must be given at least one URL.
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // Network URLs use the two-argument form, here with no extra request headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    // Shared with AssetMetadataTask. Null when the source has none of the four tags.
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A source with only a year, for example, still returns a TrackInfo with the other three
        // fields null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Exceptions from release are swallowed so the cleanup in a finally block never
            // replaces the task's result.
            retriever.release();
        } catch (Exception e) {
            // Nothing more to do with it.
        }
    }
}
