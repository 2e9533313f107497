/*
 * Describes one playlist track by uri, title, description and TrackType, plus optional artist,
 * album and year that the constructor leaves null. The type alone drives isAsset, isDownloadable
 * and shouldShareUri. isSameAs and areSame compare tracks by uri, title, description and type, and
 * the Parcelable methods carry every field, a null type included.
 */
package com.dradario.musiksholawatoffline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. It is Parcelable because screens keep it in their saved state and
 * hand it to SetRingtoneService, and AudioService sends it with its state broadcasts.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, parsed from the strings of the AudioNNNNNN_track_types arrays ("asset",
     * "file", "url", "stream", "playlist", in any case).
     */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on the web; it can be downloaded into the cache. */
        URL,
        /** A live stream (Shoutcast/Icecast); it has no duration and cannot be downloaded. */
        STREAM,
        /** An M3U or PLS playlist; PlaylistBuilder replaces it by the tracks it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Returns the type named by the given string. A null, empty or unknown name gives ASSET,
         * the kind of every bundled track.
         */
        public static TrackType parse(String name) {
            if (name != null) {
                // Locale.US keeps the upper-casing independent of the device locale, so "file"
                // always becomes FILE. Example: " Url " trims and upper-cases to URL, while "mp3"
                // matches nothing and gives ASSET.
                String upper = name.trim().toUpperCase(Locale.US);
                for (TrackType type : values()) {
                    if (type.name().equals(upper)) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    /** Asset name, file path or URL. AudioCacheService and the track info tasks use it as key. */
    public String uri;
    public String title;
    public String description;
    /**
     * Not set by the constructor; null until assigned, and carried through the parcel.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        // A null type was written as null and is read back as null; any other name must be a
        // current TrackType constant or valueOf throws.
        type = (typeName != null) ? TrackType.valueOf(typeName) : null;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order of the Parcel constructor; the two must change
        // together.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString((type != null) ? type.name() : null);
    }

    /**
     * An item that matches no real track, for comparisons where no track is current.
     */
    public static AudioItem empty() {
        // areSame(empty(), empty()) is false, because isSameAs needs a non-null uri.
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        // A null type, as in empty(), is not an asset.
        return type == TrackType.ASSET;
    }

    /**
     * True for web files, which AudioCacheService can download. Live streams are not.
     */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /**
     * True when the uri means something outside the app (web files and streams), so sharing adds
     * it to the text.
     */
    public boolean shouldShareUri() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /**
     * Same uri, title, description and type. False for null and for the empty() item, which has
     * no uri.
     */
    public boolean isSameAs(AudioItem other) {
        // artist, album and year are not compared, so the same track with different fetched
        // metadata still counts as the same.
        return other != null && uri != null
                && uri.equals(other.uri)
                && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description)
                && type == other.type;
    }

    /**
     * Null-safe isSameAs: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true, while areSame(null, x) and areSame(x, null) are
        // false.
        return (a == null) ? (b == null) : a.isSameAs(b);
    }
}
