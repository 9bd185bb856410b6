package com.britero.ProverbiosArabes;

import android.os.Parcel;
import android.os.Parcelable;

/** SKELETON (to be filled): one track of a playlist. */
public class AudioItem implements Parcelable {

    /** The kinds of track the code tells apart; R.array.Audio458334_track_types holds the names. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String year;
    TrackType type;

    static AudioItem empty() {
        throw new UnsupportedOperationException();
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        throw new UnsupportedOperationException();
    }

    static String normalizeUri(String uri) {
        throw new UnsupportedOperationException();
    }

    boolean isAsset() {
        throw new UnsupportedOperationException();
    }

    boolean isDownloadable() {
        throw new UnsupportedOperationException();
    }

    boolean hasWebLink() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        throw new UnsupportedOperationException();
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            throw new UnsupportedOperationException();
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
            throw new UnsupportedOperationException();
        }
    }
}
