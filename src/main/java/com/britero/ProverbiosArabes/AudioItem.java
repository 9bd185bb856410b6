/*
 * Carries one playlist track. Builder collects the fields, and the private constructor turns a
 * null uri into "". The Parcelable code writes and reads the same seven strings in one fixed
 * order. equals and hashCode cover all seven fields, while isSameTrack compares only type and
 * normalized uri, so two entries for one track with different texts still match.
 */
package com.britero.ProverbiosArabes;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: its uri (asset file name or URL), texts and kind. */
public class AudioItem implements Parcelable {

    /** The kinds of track the code tells apart; R.array.Audio458334_track_types holds the names. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from an empty Builder: uri is "" and every other field, type included, is null.
     */
    private static final AudioItem EMPTY = new Builder().build();

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    TrackType type;

    private AudioItem(Builder builder) {
        // A null uri becomes "", so code reading uri after construction needs no null check.
        uri = builder.uri != null ? builder.uri : "";
        title = builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        year = builder.year;
        type = builder.type;
    }

    /** The shared item that stands for no track. */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Both items given, with the same normalized uri (any case) and the same type. */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type
                && normalizeUri(a.uri) != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The uri trimmed and without trailing slashes, so two spellings of one track compare equal. */
    static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        // Strips every trailing slash: " a/b// " trims to "a/b//" and ends as "a/b", and a uri
        // made only of slashes ends as "".
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * A null type makes isAsset, isDownloadable and hasWebLink all return false.
     */
    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    boolean hasWebLink() {
        return type == TrackType.REMOTE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type travels as its enum name, or null when unset; createFromParcel must read the
        // fields in this same order.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            Builder builder = new Builder();
            builder.uri = source.readString();
            builder.title = source.readString();
            builder.description = source.readString();
            builder.album = source.readString();
            builder.artist = source.readString();
            builder.year = source.readString();
            String type = source.readString();
            // An unknown name makes valueOf throw IllegalArgumentException; build then turns a
            // null uri into "".
            builder.type = type != null ? TrackType.valueOf(type) : null;
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        String uri;
        String title;
        String description;
        String album;
        String artist;
        String year;
        TrackType type;

        AudioItem build() {
            return new AudioItem(this);
        }
    }
}
