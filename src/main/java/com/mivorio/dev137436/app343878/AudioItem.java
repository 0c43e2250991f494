package com.mivorio.dev137436.app343878;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file or an audio file among the app's assets.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track. The names are the values of the track types resource array.
     */
    public enum Type {
        LIVE_STREAM,
        REMOTE_FILE,
        ASSET_FILE;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String file;
        public String title;
        public String description;
        public Type type = Type.REMOTE_FILE;

        public AudioItem build() {
            return new AudioItem(file, title, null, null, null, description, type);
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, null, null, null, Type.REMOTE_FILE);

    public final String file;
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String description;
    public final Type type;

    public AudioItem(String file, String title, String artist, String album, String year, String description, Type type) {
        this.file = file;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.type = (type != null) ? type : Type.REMOTE_FILE;
    }

    /**
     * The placeholder for "no item": it has no file, so it matches no track.
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Trims the URL and drops trailing slashes, so that two spellings of one address compare
     * equal with equalsIgnoreCase.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String s = url.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * True when both items are there and are equal, or name the same file.
     */
    public static boolean matches(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b) || (a.hasFile() && b.hasFile() && normalizeUrl(a.file).equalsIgnoreCase(normalizeUrl(b.file)));
    }

    public boolean hasFile() {
        return file != null && file.length() > 0;
    }

    /**
     * Only a remote file can be downloaded: a live stream never ends, and an asset is already here.
     */
    public boolean isCacheable() {
        return hasFile() && type == Type.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET_FILE;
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
        return ObjectUtils.equals(file, other.file) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(year, other.year) && ObjectUtils.equals(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return (file != null) ? file.hashCode() : 0;
    }

    @Override
    public String toString() {
        return (title != null) ? title : String.valueOf(file);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(file);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
