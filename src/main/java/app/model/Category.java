package app.model;

/**
 * A row of the artists list: name and track count.
 */
public class Category {

    private String name;
    /**
     * Number of tracks, shown through the song_count string.
     */
    private int count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
