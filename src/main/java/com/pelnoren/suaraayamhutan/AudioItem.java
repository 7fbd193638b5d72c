package com.pelnoren.suaraayamhutan;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items are made by Playlist.PlaylistBuilder and Playlist.PlaylistStorage;
 * they travel in bundles and intent extras as Parcelables.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, named in a screen's track types array by constant name. */
    public enum TrackType {
        /** Bundled with the app, under the playlist's folder in the assets. */
        ASSET,
        /** A file at a remote uri; it can be downloaded to the cache. */
        REMOTE,
        /** A live stream at a remote uri; it is never downloaded. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                (TrackType) in.readSerializable());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /** Where the track is: an asset path relative to the playlist's folder, or a remote uri. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The placeholder that stands for "no track"; it matches no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls, or one item twice, are the same; otherwise as in matches. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** Whether other is the same track, told by its uri. Null and empty() match nothing. */
    public boolean matches(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote tracks can be downloaded; callers leave out live streams themselves. */
    public boolean isDownloadable() {
        return type != TrackType.ASSET;
    }

    /** A remote track's uri is worth sharing, as it points at something the receiver can open. */
    public boolean isShareable() {
        return type != TrackType.ASSET;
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
        out.writeSerializable(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
    }
}
