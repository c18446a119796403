/*
 * Carries the fields of one song: title, path, album, artist, duration text, thumbnail, audio id,
 * album id and uri. It flattens them into a Parcel so song lists can be passed between components.
 * The Parcel constructor must read the values in exactly the order writeToParcel writes them, so a
 * new field has to go at the same place in both.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song of a list; parcelable so whole lists travel in intent extras.
 */
public class SongInfo implements Parcelable {

    private String title;
    private String path;
    private String album;
    private String artist;
    private String duration;
    private String thumbnail;
    private int audioId;
    private Long albumId;
    private Uri uri;

    public SongInfo() {
    }

    /**
     * Mirrors writeToParcel field by field; reading in any other order would shift every later
     * value into the wrong field.
     */
    protected SongInfo(Parcel in) {
        title = in.readString();
        path = in.readString();
        album = in.readString();
        artist = in.readString();
        duration = in.readString();
        thumbnail = in.readString();
        audioId = in.readInt();
        // readValue pairs with writeValue, which records a type tag, so a null album id survives
        // the round trip where a primitive long could not.
        albumId = (Long) in.readValue(Long.class.getClassLoader());
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Android looks this field up by the name CREATOR to rebuild SongInfo objects and arrays from
     * a Parcel.
     */
    public static final Creator<SongInfo> CREATOR = new Creator<SongInfo>() {
        @Override
        public SongInfo createFromParcel(Parcel in) {
            return new SongInfo(in);
        }

        @Override
        public SongInfo[] newArray(int size) {
            return new SongInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(path);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(duration);
        dest.writeString(thumbnail);
        dest.writeInt(audioId);
        dest.writeValue(albumId);
        dest.writeParcelable(uri, flags);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getAudioId() {
        return audioId;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    public void setAlbumId(Long albumId) {
        this.albumId = albumId;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
