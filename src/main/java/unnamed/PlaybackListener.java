/*
 * Callbacks for playback state, one method per event: play or pause, stop, error, position ticks,
 * buffering start and end, mode changes.
 */
package unnamed;

/**
 * Player state events from the playback service, delivered through
 * SmartFragmentActivity.registerPlayerReceiver.
 */
public interface PlaybackListener {
    void onPlayStateChanged(boolean playing);

    void onPlaybackStopped();

    void onPlaybackError();

    /** The playing position in ms, about once a second. */
    void onPositionChanged(int positionMs);

    void onBufferingStarted();

    void onBufferingFinished();

    /** Shuffle or repeat changed. */
    void onModeChanged();
}
