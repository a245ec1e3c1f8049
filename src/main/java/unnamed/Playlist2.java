/*
 * A MediaCollection whose songs are unique by id, with a colour cover derived from the id. addSong
 * and removeSong lock on the list object itself, and getSongs hands out that live list rather than
 * a copy. After setSongs the lock follows the new list.
 */
package unnamed;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * A playlist of the user, kept in the app's storage by MusicManager. Playlist 1 is the favourites.
 */
public class Playlist2 extends MediaCollection {
    /** Cover colours; a playlist takes the one its id picks, so neighbours differ. */
    private static final int[] COVER_COLORS = {0xFF5C6BC0, 0xFF26A69A, 0xFFEF5350, 0xFFFFA726, 0xFFAB47BC, 0xFF66BB6A};

    private ArrayList<Song> songs = new ArrayList<>();

    public Playlist2(long id, String name) {
        super(id, name);
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    void setSongs(ArrayList<Song> songs) {
        this.songs = songs;
    }

    /**
     * A solid square in the playlist's colour.
     */
    public Drawable getCover() {
        // The index is id % 6, so id 8 picks index 2, and ids six apart share a colour.
        return new ColorDrawable(COVER_COLORS[(int) (getId() % COVER_COLORS.length)]);
    }

    /**
     * Adds the song unless a song with its id is already in; returns whether it was added.
     */
    public boolean addSong(Song song) {
        // The duplicate check and the add happen under one lock, so two threads cannot both add
        // the same id.
        synchronized (songs) {
            for (Song s : songs) {
                if (s.getId() == song.getId()) {
                    return false;
                }
            }
            return songs.add(song);
        }
    }

    /**
     * Removes the song with the given id; returns whether one was there.
     */
    public boolean removeSong(long songId) {
        synchronized (songs) {
            for (int i = 0; i < songs.size(); i++) {
                if (songs.get(i).getId() == songId) {
                    // Only the first match goes, and addSong keeps ids unique, so there is at most
                    // one.
                    songs.remove(i);
                    return true;
                }
            }
            return false;
        }
    }
}
