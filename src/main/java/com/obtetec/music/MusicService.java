/*
 * Plays the songs of the shared PlayQueueManager queue as a started service that cannot be bound.
 * Each command intent is handled in onStartCommand, and the results go back to the screens as
 * local broadcasts built by eventIntent. playCurrentSong always releases the old player first and
 * then prepares a new one asynchronously. onPrepared starts the new player, and onCompletion picks
 * the next song from the repeat and shuffle settings. The player, its loading and ready flags and
 * the current index all live in PlayQueueManager, so the screens read the same state the service
 * changes, and releasePlayer ends the equalizer and the position task together with the player.
 */
package com.obtetec.music;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Random;

import unnamed.AppSettings;
import unnamed.MusicManager;
import unnamed.PlayQueueManager;
import unnamed.Song;

/**
 * Plays the songs of PlayQueueManager. The screens send commands as started intents
 * (SmartFragmentActivity.sendAction and its variants); the service answers with
 * ACTION_PLAYER_EVENT local broadcasts carrying an "event" and its "value".
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String ACTION_PLAYER_EVENT = "com.obtetec.music.PLAYER_EVENT";
    /**
     * The seek command; its target position in ms comes in the int extra "value".
     */
    public static final String ACTION_SEEK = ".action.SEEK";

    /** Playing (true) or paused (false); boolean value. */
    public static final int EVENT_PLAY_STATE = 1;
    /**
     * Sent when playCurrentSong begins preparing; EVENT_BUFFERING_FINISHED follows once the player
     * is prepared, or when it fails while still loading.
     */
    public static final int EVENT_BUFFERING_STARTED = 2;
    public static final int EVENT_BUFFERING_FINISHED = 3;
    /** The position in ms, about once a second while playing; int value. */
    public static final int EVENT_POSITION = 4;
    /**
     * Sent by stopPlayback, after an explicit stop command or when onCompletion finds no next
     * song.
     */
    public static final int EVENT_STOPPED = 5;
    /**
     * Sent by reportError, for a failing setDataSource or prepareAsync or an error callback of the
     * current player.
     */
    public static final int EVENT_ERROR = 6;
    /** Shuffle or repeat changed. */
    public static final int EVENT_MODE_CHANGED = 7;
    /** A play command found no current song. */
    public static final int EVENT_IDLE = 8;

    /**
     * Bound to the main looper, so both tasks run on the same thread as the service's lifecycle
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    /**
     * Belongs to the current player: it is set in applyEqualizerPreset and released with the
     * player in releasePlayer.
     */
    private Equalizer equalizer;

    private final Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            // The task stops rescheduling itself once the queue is not playing, so a pause ends
            // the loop even without removeCallbacks.
            if (PlayQueueManager.getInstance().isPlaying()) {
                sendEvent(eventIntent(EVENT_POSITION).putExtra("value",
                        PlayQueueManager.getInstance().getMediaPlayer().getCurrentPosition()));
                // Reposts itself, so a single post from togglePlayback or onPrepared keeps the
                // updates going.
                handler.postDelayed(this, 1000);
            }
        }
    };

    // The sleep timer: playback pauses when it runs, and the timer is off again.
    private final Runnable sleepTask = new Runnable() {
        @Override
        public void run() {
            // The setting is cleared first, so the timer is off even when nothing is playing to
            // pause.
            AppSettings.setSleepMinutes(MusicService.this, 0);
            if (PlayQueueManager.getInstance().isPlaying()) {
                // Pausing through togglePlayback also stops the position updates and sends
                // EVENT_PLAY_STATE with false.
                togglePlayback();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        MusicManager.getInstance().setServiceRunning(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch; each constant comes first in
        // its equals call, so null is never dereferenced.
        String action = intent == null ? null : intent.getAction();
        if (".action.PLAY".equals(action)) {
            playCurrentSong();
        } else if (".action.TOGGLE_PLAYBACK".equals(action)) {
            togglePlayback();
        } else if (".action.NEXT".equals(action)) {
            // With shuffle on, a random other song is picked; otherwise moveToNext(true) is asked.
            // A new song is prepared only when the move succeeded.
            if (AppSettings.isShuffleOn(this) ? moveToRandomSong() : PlayQueueManager.getInstance().moveToNext(true)) {
                playCurrentSong();
            }
        } else if (".action.PREVIOUS".equals(action)) {
            // Nothing is played when there is no earlier song to move to.
            if (PlayQueueManager.getInstance().moveToPrevious()) {
                playCurrentSong();
            }
        } else if (".action.STOP".equals(action)) {
            stopPlayback();
        } else if (ACTION_SEEK.equals(action)) {
            // Seeks that arrive while the player is still preparing are dropped, because the
            // player is not ready yet.
            if (PlayQueueManager.getInstance().isReady()) {
                PlayQueueManager.getInstance().getMediaPlayer().seekTo(intent.getIntExtra("value", 0));
            }
        } else if (".action.SHUFFLE".equals(action)) {
            // Without a "value" extra the current setting is kept, but EVENT_MODE_CHANGED is still
            // sent.
            AppSettings.setShuffleOn(this, intent.getBooleanExtra("value", AppSettings.isShuffleOn(this)));
            sendEvent(eventIntent(EVENT_MODE_CHANGED));
        } else if (".action.REPEAT".equals(action)) {
            AppSettings.setRepeatMode(this, intent.getIntExtra("value", AppSettings.getRepeatMode(this)));
            sendEvent(eventIntent(EVENT_MODE_CHANGED));
        } else if (".action.ACTION_UPDATE_SLEEP_MODE".equals(action)) {
            // Any pending timer is cancelled first, so a new setting replaces the old one instead
            // of scheduling a second pause.
            handler.removeCallbacks(sleepTask);
            int minutes = AppSettings.getSleepMinutes(this);
            if (minutes > 0) {
                // The long literal keeps the product in long; for example, 45 minutes gives
                // 2,700,000 ms.
                handler.postDelayed(sleepTask, minutes * 60000L);
            }
        }
        // After its process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY;
    }

    /**
     * Prepares the queue's current song on a new player; onPrepared then starts it.
     */
    private void playCurrentSong() {
        // The previous player, its equalizer and the position task go before a new player is made,
        // so only one player is ever referenced.
        releasePlayer();
        PlayQueueManager queue = PlayQueueManager.getInstance();
        Song song = queue.getCurrentSong();
        if (song == null) {
            // No player is created; screens receive this event as onServiceIdle through
            // registerPlayerReceiver.
            sendEvent(eventIntent(EVENT_IDLE));
            return;
        }
        MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The player is stored before preparing, so onPrepared and onCompletion can tell it apart
        // from players that were replaced.
        queue.setMediaPlayer(player);
        // While loading is set, togglePlayback does not start a second prepare.
        queue.setLoading(true);
        // The equalizer is attached before the data source is set, using the new player's audio
        // session.
        applyEqualizerPreset(player);
        sendEvent(eventIntent(EVENT_BUFFERING_STARTED));
        try {
            // a local file path, or the stream URL of an online song
            player.setDataSource(song.getPath());
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A bad path or a state error ends in the same error event as a failed prepare.
            reportError();
        }
    }

    /** Pauses or resumes; with no prepared player it plays the current song. */
    private void togglePlayback() {
        PlayQueueManager queue = PlayQueueManager.getInstance();
        // Ready is set only by onPrepared, so a player that is still preparing is never paused or
        // started here.
        if (queue.isReady()) {
            MediaPlayer player = queue.getMediaPlayer();
            if (player.isPlaying()) {
                player.pause();
                handler.removeCallbacks(positionTask);
                sendEvent(eventIntent(EVENT_PLAY_STATE).putExtra("value", false));
            } else {
                player.start();
                sendEvent(eventIntent(EVENT_PLAY_STATE).putExtra("value", true));
                handler.post(positionTask);
            }
        } else if (!queue.isLoading()) {
            // With no prepared player and no prepare under way, for example after a stop or an
            // error, the current song is prepared again.
            playCurrentSong();
        }
    }

    private void stopPlayback() {
        releasePlayer();
        sendEvent(eventIntent(EVENT_STOPPED));
    }

    /** Picks another song of the queue at random (the same one only when it is alone). */
    private boolean moveToRandomSong() {
        PlayQueueManager queue = PlayQueueManager.getInstance();
        // A null queue counts as empty, so nothing is picked.
        int size = queue.getQueue() == null ? 0 : queue.getQueue().size();
        if (size == 0) {
            return false;
        }
        int current = queue.getCurrentIndex();
        // This pick is used as it is when there is only one song or no song is current.
        int index = random.nextInt(size);
        if (size > 1 && current >= 0) {
            // one of the size - 1 others
            index = (current + 1 + random.nextInt(size - 1)) % size;
        }
        // The result of setCurrentIndex decides whether the caller plays.
        return queue.setCurrentIndex(index);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        PlayQueueManager queue = PlayQueueManager.getInstance();
        // A callback from a player that a newer playCurrentSong already replaced is ignored.
        if (mp != queue.getMediaPlayer()) {
            return;
        }
        queue.setLoading(false);
        // The flags change before start, so commands that arrive next see a ready player.
        queue.setReady(true);
        sendEvent(eventIntent(EVENT_BUFFERING_FINISHED));
        mp.start();
        sendEvent(eventIntent(EVENT_PLAY_STATE).putExtra("value", true));
        handler.post(positionTask);
        Song song = queue.getCurrentSong();
        // The last track and the history are saved only after the song has really started.
        AppSettings.setLastTrackId(this, song.getId());
        MusicManager.getInstance().addToHistory(this, song);
        // The null param reaches onPlayerActionReceived of every registered screen.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(".action.ACTION_HISTORY").putExtra("param", (String) null));
    }

    /**
     * The next song by the modes: repeat one replays, shuffle picks another song, repeat all wraps
     * after the last, and repeat off stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completions of replaced players are ignored, as in onPrepared.
        if (mp != PlayQueueManager.getInstance().getMediaPlayer()) {
            return;
        }
        int repeatMode = AppSettings.getRepeatMode(this);
        boolean moved;
        // Mode 1 keeps the index, so the same song is prepared again.
        if (repeatMode == 1) {
            moved = true;
        } else if (AppSettings.isShuffleOn(this)) {
            moved = moveToRandomSong();
        } else {
            // true is passed only for mode 2; every other mode gives moveToNext false.
            moved = PlayQueueManager.getInstance().moveToNext(repeatMode == 2);
        }
        if (moved) {
            playCurrentSong();
        } else {
            // Releases the player and sends EVENT_STOPPED.
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors of players that were already replaced are ignored.
        if (mp == PlayQueueManager.getInstance().getMediaPlayer()) {
            reportError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** Drops the player; buffering ends if it was under way, then the error is sent. */
    private void reportError() {
        // Read before releasePlayer, because releasePlayer clears the loading flag.
        boolean loading = PlayQueueManager.getInstance().isLoading();
        releasePlayer();
        if (loading) {
            // Pairs with the EVENT_BUFFERING_STARTED sent when the prepare began.
            sendEvent(eventIntent(EVENT_BUFFERING_FINISHED));
        }
        sendEvent(eventIntent(EVENT_ERROR));
    }

    /**
     * Attaches an equalizer to the new player's audio session and applies the saved preset (-1 =
     * none). The service keeps it for the player's life, so a preset chosen on the equalizer
     * screen stays in effect after that screen closes.
     */
    private void applyEqualizerPreset(MediaPlayer player) {
        try {
            // Priority 0 on the player's own session; this can throw on devices without effect
            // support, which the catch absorbs.
            equalizer = new Equalizer(0, player.getAudioSessionId());
            int preset = AppSettings.getEqualizerPreset(this);
            // A saved -1, or an index past the device's preset count, leaves the equalizer
            // attached but not enabled.
            if (preset >= 0 && preset < equalizer.getNumberOfPresets()) {
                equalizer.usePreset((short) preset);
                equalizer.setEnabled(true);
            }
        } catch (Exception e) {
            // the device has no equalizer for this session
            e.printStackTrace();
        }
    }

    private void releasePlayer() {
        // The task is removed first, so it never reads a released player.
        handler.removeCallbacks(positionTask);
        PlayQueueManager queue = PlayQueueManager.getInstance();
        MediaPlayer player = queue.getMediaPlayer();
        if (player != null) {
            player.release();
            queue.setMediaPlayer(null);
        }
        // The flags are cleared even when no player existed.
        queue.setLoading(false);
        queue.setReady(false);
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
    }

    private Intent eventIntent(int event) {
        return new Intent(ACTION_PLAYER_EVENT).putExtra("event", event);
    }

    private void sendEvent(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Also cancels a pending sleep timer.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        MusicManager.getInstance().setServiceRunning(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Commands arrive only as started intents, so binding returns no binder.
        return null;
    }
}
