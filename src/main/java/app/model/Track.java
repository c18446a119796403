/*
 * Holds one row of the albums list, its id, title, thumbnail and song count, filled in through
 * setters by the code that builds the list.
 */
package app.model;

/**
 * A row of the albums list: id, title, thumbnail and song count.
 */
public class Track {

    private long id;
    private String title;
    private String thumbnail;
    private int songCount;

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getSongCount() {
        return songCount;
    }

    /**
     * AlbumAdapter shows this value through the song_count string.
     */
    public void setSongCount(int songCount) {
        this.songCount = songCount;
    }
}
