/*
 * Immutable value built by StreamStatusTask.parse, with the six counters kept in the order of the
 * page's fields. songTitle is never null, because the constructor maps null to "". empty() always
 * returns the same instance, with zero counters and an empty title.
 */
package com.dravabex.rayvannymusic;

/**
 * Status of a live stream as reported by its server's 7.html page.
 */
final class TrackResult {
    // The one "no data" instance; callers compare with ==.
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
