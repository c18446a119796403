package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song of a list; parcelable so whole lists travel in intent extras.
 */
public class SongInfo implements Parcelable {

    private String title;
    private String artist;
    private String album;
    private String path;
    private String genre;
    private String thumbnail;
    private int trackNumber;
    private Long id;
    private Uri uri;

    public SongInfo() {
    }

    protected SongInfo(Parcel in) {
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        path = in.readString();
        genre = in.readString();
        thumbnail = in.readString();
        trackNumber = in.readInt();
        id = (Long) in.readValue(Long.class.getClassLoader());
        uri = in.readParcelable(Uri.class.getClassLoader());
    }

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
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(path);
        dest.writeString(genre);
        dest.writeString(thumbnail);
        dest.writeInt(trackNumber);
        dest.writeValue(id);
        dest.writeParcelable(uri, flags);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
