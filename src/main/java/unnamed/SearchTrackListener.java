/*
 * Callbacks for one song row: a tap, its menu button, or its heart.
 */
package unnamed;

import android.view.View;

/**
 * Row events of SongAdapter.
 */
public interface SearchTrackListener {
    void onTrackClick(Song song);

    void onMenuClick(View view, Song song);

    void onFavoriteChanged(Song song, boolean isFavorite);
}
