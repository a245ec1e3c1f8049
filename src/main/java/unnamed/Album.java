/*
 * Album group of the library, built by MusicManager.group with the album id as the key.
 */
package unnamed;

/**
 * An album of the library: the songs that share MediaStore's album_id.
 */
public class Album extends Playlist {

    public Album(long id, String name) {
        super(id, name);
    }

    /**
     * The cover file of the first song, or null when it has none (local songs show their album
     * art through Song.getAlbumArtUri instead).
     */
    public String getThumbPath() {
        // Only the first song is read, and an empty album returns null without indexing the list.
        return getSongs().isEmpty() ? null : getSongs().get(0).getImagePath();
    }
}
