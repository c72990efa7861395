package com.dalvitix.dev21.urhoboaudiobible;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: the file name or URL, its title and description, its kind, and the
 * optional artist, album and year.
 */
public class AudioItem implements Parcelable {

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;
    private final String artist;
    private final String album;
    private final String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this(uri, title, description, type, "", "", "");
    }

    AudioItem(String uri, String title, String description, TrackType type,
              String artist, String album, String year) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : TrackType.ASSET;
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /** A placeholder that is the same as no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public TrackType getType() {
        return type;
    }

    /** A file packaged under assets/&lt;playlist folder&gt;/&lt;uri&gt;. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A URL that can be downloaded to the cache (callers also leave out live streams). */
    public boolean isDownloadable() {
        return type != TrackType.ASSET;
    }

    /** A live stream: its URL is shown beside the title in the now-playing and share text. */
    public boolean isStream() {
        return type == TrackType.STREAM;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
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
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
