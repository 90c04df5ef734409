package com.syteto.wardamusic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. A location without a scheme names a file bundled in the playlist's
 * asset folder; an http(s) location is a remote track or stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        AUDIO,
        LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * Reads a name of the track types array ("audio" or "live"); anything else is AUDIO.
         */
        public static Type fromName(String name) {
            // A null or blank name becomes "", which is not "live", so it reads as AUDIO; " Live "
            // counts as LIVE after trimming.
            return "live".equalsIgnoreCase((name == null) ? "" : name.trim()) ? LIVE : AUDIO;
        }
    }

    /**
     * One shared instance is returned by every empty() call, so a change to its public fields is
     * seen by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

    public String title;
    public String album;
    public String artist;
    public String shoutcast;
    public String location;
    public String description;
    public Type type;

    public AudioItem(String location, String title, String description, Type type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * For example, "  a.mp3 " gives "a.mp3" and null gives "".
     */
    public static String normalizeLocation(String location) {
        return (location == null) ? "" : location.trim();
    }

    /**
     * Two items are the same track when both exist and their locations match, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && (a.location != null) && (b.location != null) &&
                normalizeLocation(a.location).equalsIgnoreCase(normalizeLocation(b.location));
    }

    private boolean isHttp() {
        String lower = normalizeLocation(location).toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        // Any colon, as in "http:" or "file:", rules an asset out, and so do null and "";
        // "song.mp3" is an asset.
        return (location != null) && (location.length() > 0) && !location.contains(":");
    }

    public boolean isDownloadable() {
        return isHttp();
    }

    public boolean isLocationShareable() {
        return isHttp();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(title, other.title) && ObjectUtils.equals(album, other.album) &&
                ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(shoutcast, other.shoutcast) &&
                ObjectUtils.equals(location, other.location) &&
                ObjectUtils.equals(description, other.description) && (type == other.type);
    }

    @Override
    public int hashCode() {
        // Equal items have equal locations and so equal hashes; case is not folded here.
        return normalizeLocation(location).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order title, album, artist, shoutcast, location, description, type must match
        // createFromParcel; type cannot be null, since name() is called on it.
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(shoutcast);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String shoutcast = in.readString();
            // Arguments are evaluated left to right, so location is read before description,
            // matching the write order.
            AudioItem item = new AudioItem(in.readString(), title, in.readString(), Type.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.shoutcast = shoutcast;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
