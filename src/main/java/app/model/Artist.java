package app.model;

/**
 * An item of the navigation drawer: its name.
 */
public class Artist {

    /**
     * Text NavDrawerAdapter puts in the drawer row.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
