/*
 * A plain mutable holder filled by the tag readers; readTags sets all fields except description.
 */
package com.dravabex.rayvannymusic;

/**
 * Tag data read from an audio file; a field is null when the file has no such tag.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
    String description;
}
