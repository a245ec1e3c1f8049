/*
 * Keeps the process-wide playback state in a lazily created singleton: the song list, the current
 * song, the shared MediaPlayer and its loading and ready flags. The position is never stored; it
 * is recomputed from the current song's id by a linear scan, so after the queue is replaced or
 * reordered the index follows the song. All navigation ends in setCurrentIndex, which checks
 * bounds. After release() the queue is null and navigation returns false until setQueue is called
 * again; only getInstance is synchronized.
 */
package unnamed;

import android.media.MediaPlayer;

import java.util.ArrayList;

/**
 * The play queue of the process: the songs to play, the current one and the MediaPlayer that the
 * playback service (MusicService) owns and hands over here, with its loading and ready state.
 * Songs are matched by id.
 */
public class PlayQueueManager {

    private static PlayQueueManager instance;

    private ArrayList<Song> queue;
    private Song currentSong;
    private MediaPlayer mediaPlayer;
    private boolean loading;
    private boolean ready;

    /**
     * Synchronized so that two threads asking first at the same time share one instance.
     */
    public static synchronized PlayQueueManager getInstance() {
        if (instance == null) {
            instance = new PlayQueueManager();
        }
        return instance;
    }

    public ArrayList<Song> getQueue() {
        return queue;
    }

    /**
     * Replaces the queue. The current song stays current, so a song that keeps playing is still
     * found when it is in the new queue.
     */
    public void setQueue(ArrayList<Song> queue) {
        this.queue = queue;
    }

    public Song getCurrentSong() {
        return currentSong;
    }

    /**
     * Makes the queue's song with this id current. Returns false (and changes nothing) when the
     * queue has no such song.
     */
    public boolean setCurrentSong(Song song) {
        // Matches by id and stores the queue's own object, not the argument, so any Song carrying
        // a queued id works; a null song returns false.
        int index = song == null ? -1 : indexOf(song.getId());
        if (index < 0) {
            return false;
        }
        currentSong = queue.get(index);
        return true;
    }

    /** The current song's position in the queue, -1 when there is none or it is not queued. */
    public int getCurrentIndex() {
        // A current song missing from a newly set queue gives -1.
        return currentSong == null ? -1 : indexOf(currentSong.getId());
    }

    /** Makes the song at this position current; false when the position is outside the queue. */
    public boolean setCurrentIndex(int index) {
        if (queue == null || index < 0 || index >= queue.size()) {
            return false;
        }
        currentSong = queue.get(index);
        return true;
    }

    /**
     * Moves to the next song. After the last one it goes back to the first when wrap is true,
     * otherwise it stays and returns false.
     */
    public boolean moveToNext(boolean wrap) {
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        // With 3 songs and the current at index 2 this gives 3, which wraps to 0 or fails; a
        // current song that is not queued gives -1 + 1 = 0, the first song.
        int index = getCurrentIndex() + 1;
        if (index >= queue.size()) {
            if (!wrap) {
                return false;
            }
            index = 0;
        }
        return setCurrentIndex(index);
    }

    /** Moves to the previous song; before the first one it goes to the last. */
    public boolean moveToPrevious() {
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        // From index 0, or from a current song that is not queued, this gives -1 and so the last
        // song: index 2 with 3 songs.
        int index = getCurrentIndex() - 1;
        return setCurrentIndex(index < 0 ? queue.size() - 1 : index);
    }

    /**
     * Moves the queued song with this id to the second position, as the queue page does: only a
     * song at index 2 or later moves.
     */
    public void moveSongToTop(Song song) {
        // The song must not be null; a null queue yields -1 and nothing moves. With [a, b, c, d],
        // moving d gives [a, d, b, c], and songs at index 0 or 1 stay where they are.
        int index = indexOf(song.getId());
        if (index >= 2) {
            queue.add(1, queue.remove(index));
        }
    }

    private int indexOf(long id) {
        if (queue != null) {
            // The first song with the id wins when ids repeat.
            for (int i = 0, size = queue.size(); i < size; i++) {
                if (queue.get(i).getId() == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** True while the prepared player plays (false while paused, preparing or stopped). */
    public boolean isPlaying() {
        // The ready flag gates the call, so the player is asked only once it is prepared.
        return mediaPlayer != null && ready && mediaPlayer.isPlaying();
    }

    /** True while the current song is being prepared. */
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /** True once the player is prepared (playing or paused). */
    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /** The service's player, or null when nothing is loaded. */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /** Releases the player, if any, and forgets the queue and the current song. */
    public void release() {
        if (mediaPlayer != null) {
            // A released player cannot be reused, so the field is cleared and the next
            // setMediaPlayer must bring a new one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        loading = false;
        ready = false;
        queue = null;
        currentSong = null;
    }
}
