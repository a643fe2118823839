package com.solvovel.weymouthNT;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a local file, a remote file (e.g. a podcast episode) or a live
 * stream. The feed fields (pubDate, artist, album, duration) are filled for episodes taken from a podcast feed.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track. The names are also the track-type strings of the R.array.PodcastNNNN_track_types
     * arrays; PODCAST_FEED names a feed that expands into one item per episode and is never an item's type.
     */
    public enum TrackType {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }
    }

    /**
     * The asset path (relative to the playlist's folder), file path or URL of the audio.
     */
    public String uri;
    public String title;
    public String description;
    public TrackType type = TrackType.REMOTE_FILE;
    /**
     * The publication date as the feed gives it (RFC 822), or null.
     */
    public String pubDate;
    /**
     * Who made the track; for an episode, the feed item's author.
     */
    public String artist;
    /**
     * The collection the track belongs to; for an episode, the feed's title.
     */
    public String album;
    /**
     * Length in seconds; 0 when unknown.
     */
    public int duration;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Same uri and type. The empty item (null uri) is the same as no item.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.isSameAs(b);
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        type = TrackType.valueOf(in.readString());
        pubDate = in.readString();
        artist = in.readString();
        album = in.readString();
        duration = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(pubDate);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(duration);
    }

    @Override
    public int describeContents() {
        return 0;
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
