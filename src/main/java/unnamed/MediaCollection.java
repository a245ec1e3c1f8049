/*
 * Base that holds an id and a display name. The id is fixed after construction, while the name can
 * change through renames.
 */
package unnamed;

/**
 * A named, numbered collection of media: the base of the library groups (Playlist, Album, Folder)
 * and of the user's playlists (Playlist2).
 */
public class MediaCollection {
    /**
     * Stays 0 under the no-argument constructor unless it is set by reflection, as Gson does when
     * reading JSON.
     */
    private long id;
    private String name;

    public MediaCollection() {
    }

    public MediaCollection(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
