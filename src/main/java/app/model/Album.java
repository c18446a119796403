package app.model;

/**
 * A row of the folders list: name, path, thumbnail and whether it is a folder.
 */
public class Album {

    private String name;
    private String path;
    /**
     * Album art for song rows, shown only while art is turned on.
     */
    private String thumbnail;
    /**
     * True for subfolder rows; FolderAdapter then shows the folder label and the logo instead of
     * art.
     */
    private boolean folder;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }
}
