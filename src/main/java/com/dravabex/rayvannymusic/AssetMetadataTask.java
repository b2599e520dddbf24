/*
 * Background task that reads an asset's tags through MediaMetadataRetriever. It hands the result,
 * or null on failure, to its callback.
 */
package com.dravabex.rayvannymusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file; the descriptor is closed when done. The result goes to the
 * callback on the main thread (null when nothing was found), and not at all after cancel(true).
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final InfoCallback callback;

    AssetMetadataTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor passed to execute is used.
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return StreamMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both success and failure, so the retriever is released and the descriptor
            // closed once per run.
            StreamMetadataTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
