/*
 * Singleton over MusicManager that sends a favourite toggle to the add path or the remove path,
 * based on the song's own flag. Adding loads the library and stored lists first. Removing relies
 * on MusicManager to load them itself. Both paths save through MusicManager before the callback
 * runs.
 */
package unnamed;

import android.content.Context;

/**
 * Adds songs to and removes them from a playlist of MusicManager (the song rows use playlist 1,
 * the favourites); each change is saved before the callback runs.
 */
public class FavoritesManager {
    private static FavoritesManager instance;

    public static synchronized FavoritesManager getInstance() {
        if (instance == null) {
            instance = new FavoritesManager();
        }
        return instance;
    }

    public void addFavorite(Context context, Song song, int playlistId, ActionCallback callback) {
        MusicManager manager = MusicManager.getInstance();
        // Type 1 needs both the library and the stored playlists, so both are loaded before the
        // lookup, whatever playlistId is.
        manager.loadTracksByType(context, 1);
        Playlist2 playlist = manager.getPlaylist(playlistId);
        // When no playlist has that id, nothing is added or saved and the callback does not run.
        if (playlist != null) {
            manager.addSongToPlaylist(context, song, playlist);
            callback.onComplete();
        }
    }

    public void removeFavorite(Context context, Song song, int playlistId, ActionCallback callback) {
        MusicManager.getInstance().removeSongFromPlaylist(context, song, playlistId, callback);
    }

    /**
     * Removes a favourite song, adds any other.
     */
    public void toggleFavorite(Context context, Song song, int playlistId, ActionCallback callback) {
        // Decided by the flag on the object passed in; MusicManager marks both this object and the
        // library's copy, which keeps them in step.
        if (song.isFavorite()) {
            removeFavorite(context, song, playlistId, callback);
        } else {
            addFavorite(context, song, playlistId, callback);
        }
    }

    /**
     * Drops the instance at the app's exit.
     */
    public void release() {
        // Locks the class, the same lock the static synchronized getInstance takes.
        synchronized (FavoritesManager.class) {
            instance = null;
        }
    }
}
