package com.soldeno.lagudidikempot;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/** One track of a {@link Playlist}. Parcelable, so it can travel in intents and bundles. */
public class AudioItem implements Parcelable {

    /** Track types; the names are those of the resource array Audio574089_track_types. */
    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM,
        /** a remote .m3u or .pls file that {@link Playlist.PlaylistExpander#expand} replaces by its entries */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", null, Type.FILE);

    public String uri, title, description, album, artist, year;
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return true when the uri starts with http:// or https:// (any case) */
    public boolean isUrl() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** @return true when the item is fetched over the network */
    public boolean isRemote() {
        return isUrl() || type == Type.URL || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** @return true when a and b are the same object, or both non-null and equal */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /** @return one shared empty item (uri "", title "", type FILE) */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** @return the part of uri after its last '/' or '\\'; "" for null */
    public static String getFileName(String uri) {
        if (uri == null)
            return "";
        int slash = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
        return uri.substring(slash + 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, album, artist, year, type);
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
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type != null ? Type.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
