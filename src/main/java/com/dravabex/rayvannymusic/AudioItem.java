/*
 * A plain holder of track fields, in which the type decides how a track is played or used.
 * isAsset, isCacheable and hasShareableUrl test type and url, and isSameTrack compares by url and
 * type only. writeToParcel and CREATOR must keep the same field order, and the type travels as its
 * enum name.
 */
package com.dravabex.rayvannymusic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Passed in intents and saved instance state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, parsed from the *_track_types arrays ("asset", "url", "stream", "podcast").
     */
    public enum Type {
        /** A file under the APK's assets, in the playlist's folder. */
        ASSET,
        /** A remote or local audio file. */
        URL,
        /** A live stream. */
        STREAM,
        /** The URL of an RSS feed; replaced by its episodes when the playlist is expanded. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Parses a track type string, ignoring case. Null or unknown text gives ASSET.
         */
        static Type fromString(String text) {
            // Example: " Stream " is trimmed and matches STREAM; "video" matches nothing and gives
            // ASSET.
            if (text != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(text.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    /**
     * Leaves every field null, type included; CREATOR fills them in from the parcel.
     */
    AudioItem() {
    }

    AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that is no track: it is the same track as nothing.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.ASSET);
    }

    /**
     * True when the url is a web address that may be added to share text.
     */
    public boolean hasShareableUrl() {
        // Example: a STREAM with url "" gives false, as do ASSET and PODCAST items whatever their
        // url.
        return (type == Type.URL || type == Type.STREAM) && url != null && !"".equals(url);
    }

    /**
     * True for audio files that can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return type == Type.URL && url != null && !"".equals(url);
    }

    /**
     * True when the url names a file inside the APK's assets.
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Same url and type. An item without url (as empty()) is the same as nothing.
     */
    public boolean isSameTrack(AudioItem other) {
        // Title, description and the other fields play no part, so two items with the same url and
        // type count as one track.
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a gives false, and a null b gives false through isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // A null type is written as a null string and read back as null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf needs an exact enum name, which writeToParcel always writes.
            item.type = (type != null) ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
