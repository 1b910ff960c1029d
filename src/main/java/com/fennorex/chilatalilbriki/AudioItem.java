package com.fennorex.chilatalilbriki;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For an asset the uri is relative to the playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    /**
     * One shared instance; its fields are public and mutable, so a change to it is seen by every
     * caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlayerType.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /**
     * May be null: the parcel code writes and reads a null type as a null string.
     */
    public PlayerType type;

    /**
     * Only these four fields are set; artist, album and year stay null until assigned.
     */
    public AudioItem(String uri, String title, String description, PlayerType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    public boolean isDownloadable() {
        return type == PlayerType.FILE && hasShareableUri();
    }

    public boolean hasShareableUri() {
        if (uri == null) {
            return false;
        }
        String u = uri.trim().toLowerCase(java.util.Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean sameAs(AudioItem other) {
        // Title, description and metadata are ignored, and two null uris match.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null paired with a non-null never is, in either order.
        return a == b || (a != null && a.sameAs(b));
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String type = in.readString();
            // A null type string stays null; any other string must be a PlayerType constant name
            // for valueOf.
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : PlayerType.valueOf(type));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
