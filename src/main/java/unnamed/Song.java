/*
 * Holds one song's metadata and derives its folder and MediaStore album-art URI from the stored
 * path and album id. The constructor sets the core fields; image path, album id, date added and
 * the online flag come later through setters. copy() builds a separate Song carrying every field,
 * the transient flags included.
 */
package unnamed;

import android.content.ContentUris;
import android.net.Uri;

import java.io.File;

/**
 * A song of the library (MediaStore) or an online song (a stream). Gson writes it into the app's
 * storage (see MusicManager); the favourite and art-failure flags are runtime state and are not
 * written.
 */
public class Song {
    /**
     * Base URI that getAlbumArtUri appends the album id to.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    private long id;
    private String title;
    private String artist;
    private String album;
    /** Length in ms. */
    private long duration;
    /** The file path, or the stream URL of an online song. */
    private String path;
    /** A cover file path or an http URL; empty for a library song, whose cover is its album art. */
    private String imagePath;
    private long albumId;
    /** MediaStore's date_added, in seconds. */
    private long dateAdded;
    private boolean online;
    /**
     * Gson skips transient fields, so a song read back from storage starts with this false until
     * it is set again.
     */
    private transient boolean favorite;
    private transient boolean artLoadFailed;

    public Song(long id, String title, String artist, String album, long duration, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.path = path;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public long getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    /**
     * The directory that holds the song's file, or null for a path without one.
     */
    public String getFolder() {
        // File.getParent gives null for a bare name such as "a.mp3"; "/sdcard/Music/a.mp3" gives
        // "/sdcard/Music".
        return path == null ? null : new File(path).getParent();
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * MediaStore's album art of the song's album, or null when the song has no album id (online
     * songs).
     */
    public Uri getAlbumArtUri() {
        return albumId > 0 ? ContentUris.withAppendedId(ALBUM_ART_URI, albumId) : null;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    /**
     * True for a song that plays from the network.
     */
    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * True while the song is in the favourites (playlist 1); MusicManager keeps it up to date.
     */
    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isArtLoadFailed() {
        return artLoadFailed;
    }

    public void setArtLoadFailed(boolean artLoadFailed) {
        this.artLoadFailed = artLoadFailed;
    }

    /**
     * A new object, so calling setters on the copy leaves this song unchanged.
     */
    public Song copy() {
        Song song = new Song(id, title, artist, album, duration, path);
        song.imagePath = imagePath;
        song.albumId = albumId;
        song.dateAdded = dateAdded;
        song.online = online;
        song.favorite = favorite;
        song.artLoadFailed = artLoadFailed;
        return song;
    }
}
