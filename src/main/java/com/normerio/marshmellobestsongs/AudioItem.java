package com.normerio.marshmellobestsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Parcelable, so a track survives rotation in the saved state.
 */
public class AudioItem implements Parcelable {

    // where the track comes from; the names match the values of the track_types arrays
    public enum Source {
        ASSET, URL, STREAM;

        boolean isStream() {
            return this == STREAM;
        }

        static Source fromType(String type) {
            return valueOf(type.toUpperCase(Locale.ROOT));
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Source source;

    AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    // the item that stands for "no track"
    static AudioItem empty() {
        return new AudioItem("", "", "", Source.ASSET);
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    // a remote file, which can be downloaded
    boolean isDownloadable() {
        return source == Source.URL;
    }

    // a live stream, which has a "now playing" text
    boolean hasNowPlaying() {
        return source == Source.STREAM;
    }

    // the same track entry: same address, title and source
    boolean isSameAs(AudioItem o) {
        return o != null && Objects.equals(uri, o.uri) && Objects.equals(title, o.title) && source == o.source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
