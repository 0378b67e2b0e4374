package com.Raltatra.BTS.airplanepartOffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path under the playlist folder, an http address of a
 * remote file or live stream, or the address of a playlist (M3U or PLS) still to be expanded.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track type strings of the track_types arrays name them.
     */
    public enum Source {
        ASSET, REMOTE_FILE, LIVE_STREAM, PLAYLIST_URL;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * "asset", "remote", "live" or "playlist"; anything else is read as a remote file.
         */
        public static Source fromTrackType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            }
            if ("live".equals(type)) {
                return LIVE_STREAM;
            }
            if ("playlist".equals(type)) {
                return PLAYLIST_URL;
            }
            return REMOTE_FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Only remote files over http or https can be kept offline.
     */
    public boolean isDownloadable() {
        return source == Source.REMOTE_FILE && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Live streams report what is playing now, so shares name their address.
     */
    public boolean isNowPlayingSource() {
        return source == Source.LIVE_STREAM;
    }

    public boolean matches(AudioItem other) {
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(uri);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(source.name());
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
                    Source.valueOf(parcel.readString()));
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
