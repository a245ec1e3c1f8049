/*
 * Directory group created by MusicManager.group; it adds no behaviour to Playlist.
 */
package unnamed;

/**
 * A folder of the library: the songs whose files lie in the same directory. The name is the
 * directory's own name.
 */
public class Folder extends Playlist {

    public Folder(long id, String name) {
        super(id, name);
    }
}
