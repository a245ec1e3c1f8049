/*
 * A media collection that keeps its own song list, unique by song id, and a count label built on
 * first request.
 */
package unnamed;

import android.content.Context;

import com.obtetec.music.R;

import java.util.ArrayList;
import java.util.Iterator;

public class Playlist extends MediaCollection{
    private String label;
	private ArrayList<Song> songs;

	/**
	 * Leaves songs null, so addSong does nothing and getSongs returns null for such a playlist.
	 */
	public Playlist() {
	}

	public Playlist(long id, String name) {
		super(id, name);
		songs = new ArrayList<Song>();
	}

	/**
	 * Scans the list linearly by id; a song whose id is already present is ignored.
	 */
	public void addSong(Song song) {
		if (songs != null) {
			boolean noDup = true;
			for (Song s : songs) {
				if (s.getId() == song.getId()) {
					noDup = false;
					break;
				}
			}

			if (noDup) {

				songs.add(song);
			}
		}
	}

	public boolean removeSong(Song song) {
		if (songs == null || songs.size() <= 0)
			return false;
		Iterator<Song> iterator = songs.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getId() == song.getId()) {
				iterator.remove();
				return true;
			}
		}
		return false;
	}

	public ArrayList<Song> getSongs() {
		return songs;
	}

    public String getCountText(Context context) {

        // The label is computed once and then cached, so later addSong or removeSong calls don't
        // refresh it unless setLabel clears it; counts 0 and 1 use the singular format, while 3
        // uses format_number_musics.
        if(StringUtils.isEmpty(label)){
            int number = (songs != null) ? songs.size() : 0;
            if(number <= 1){
                label = String.format(context.getString(R.string.format_number_music), String.valueOf(number));
            } else {
                label = String.format(context.getString(R.string.format_number_musics), String.valueOf(number));
            }
        }
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
