/*
 * Plays a single audio item handed to the screen by a view intent, with a play/pause button,
 * elapsed and total time labels and a percentage slider. onCreate checks the intent and builds the
 * views, then preparePlayer creates a MediaPlayer for dataUri; onPrepared starts playback, shows
 * the duration and begins a one-second progress loop on handler. mediaPlayer is the shared state:
 * completion, errors and onDestroy all go through releasePlayer, which cancels the loop and nulls
 * the player, so the next play tap builds a new one. The screen closes on back, on the home arrow,
 * on a rejected intent or when preparation throws.
 */
package com.obtetec.music;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtetec.music.theme.view.SliderView;

import java.io.IOException;

import unnamed.AppLogger;
import unnamed.StringUtils;

public class SmartPlayLocalActivity extends SmartFragmentActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnClickListener,
        SmartFragmentActivity.ConnectivityListener {

    public static final String logTag = SmartPlayLocalActivity.class.getSimpleName();

    /**
     * Created during activity construction, so it posts to the main thread; releasePlayer clears
     * every pending message on it.
     */
    private Handler handler = new Handler();
    private Button playButton;
    private SliderView seekBar;
    private MediaPlayer mediaPlayer;
    /**
     * Data string of the incoming intent; it stays null when the action is not a view action, and
     * then no player is ever built.
     */
    private String dataUri;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView durationView;

    private ShapeDrawable playBackground;
    private RelativeLayout playLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_local_track);
        musicManager.attach(this);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);

        initBackground();
        currentScreen = "PlayerViaBrowserScreen";

        final Intent incomeIntent = getIntent();
        if (incomeIntent != null) {
            String action = incomeIntent.getAction();
            String type = incomeIntent.getType();
            // Only a view action is checked: its MIME type must begin with audio/ and it must
            // carry a non-empty data string, or the screen closes. Any other action falls through
            // with dataUri null, so the views are still built, showTitle shows the unknown title
            // and preparePlayer does nothing.
            if (Intent.ACTION_VIEW.equals(action)) {
                if (type == null || !type.startsWith("audio/")) {
                    // The return is needed because finish only schedules closing; without it the
                    // view setup below would still run.
                    this.finish();
                    return;
                }

                dataUri = incomeIntent.getDataString();
                AppLogger.debug(logTag, "===========>mUriData=" + dataUri);
                if (StringUtils.isEmpty(dataUri)) {
                    this.finish();
                    return;
                }
            }

            currentTimeView = (TextView) findViewById(R.id.tv_current_time);
            currentTimeView.setTypeface(lightTypeface);
            currentTimeView.setText("00:00");
            currentTimeView.setTextColor(textHeadlineColor);

            playLayout = (RelativeLayout) findViewById(R.id.layout_play);
            // The play button sits on an accent-coloured circle whose intrinsic size and bounds
            // all come from one dimension, e.g. 64 px gives a 64 by 64 oval.
            int bgSize = getResources().getDimensionPixelOffset(R.dimen.height_button_play);
            playBackground = new ShapeDrawable(new OvalShape());
            playBackground.setIntrinsicHeight(bgSize);
            playBackground.setIntrinsicWidth(bgSize);
            playBackground.setBounds(new Rect(0, 0, bgSize, bgSize));
            playBackground.getPaint().setColor(accentColor);
            playLayout.setBackgroundDrawable(playBackground);

            durationView = (TextView) findViewById(R.id.tv_duration);
            durationView.setTypeface(lightTypeface);
            durationView.setText("00:00");
            durationView.setTextColor(textHeadlineColor);

            titleView = (TextView) findViewById(R.id.tv_songs);
            titleView.setTypeface(boldTypeface);
            titleView.setTextColor(textHeadlineColor);

            playButton = (Button) findViewById(R.id.btn_play);
            playButton.setOnClickListener(this);

            seekBar = (SliderView) findViewById(R.id.seekBar1);
            seekBar = (SliderView) findViewById(R.id.seekBar1);
            seekBar.setProcessColor(SmartPlayLocalActivity.this.accentColor);
            seekBar.setBackgroundColor(SmartPlayLocalActivity.this.textBodyColor);
            seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {
                @Override
                public void onValueChanged(int value) {
                    // The slider reports a percentage that becomes a position in milliseconds:
                    // with a 200000 ms track, 25 gives 200000 * 25 / 100.0 = 50000 ms. Moves while
                    // no player exists, or after it was released, are ignored.
                    if (mediaPlayer != null) {
                        int newPos = (int) (mediaPlayer.getDuration() * value / 100.0f);
                        mediaPlayer.seekTo(newPos);
                    }
                }
            });

            // preparePlayer comes after the views are set up because the listeners it registers
            // write to playButton, the time labels and the slider.
            showTitle();
            loadFacebookBanner();
            preparePlayer();
            registerNetworkListener(this);
        } else {
            this.finish();
        }
    }

    /**
     * Takes the file-name part of dataUri, turns it into a display name and also puts it in the
     * toolbar; an empty name or any exception sets only the unknown-title text, leaving the
     * toolbar title as it was.
     */
    private void showTitle() {
        if (StringUtils.isEmpty(dataUri)) {
            titleView.setText(R.string.title_unknown);
        } else {
            try {
                String fileName = StringUtils.getFileName(dataUri);
                if (!StringUtils.isEmpty(fileName)) {
                    titleView.setText(StringUtils.toDisplayName(fileName));
                    getSupportActionBar().setTitle(titleView.getText());
                } else {
                    titleView.setText(R.string.title_unknown);
                }
            } catch (Exception e) {
                e.printStackTrace();
                titleView.setText(R.string.title_unknown);
            }
        }
    }

    /**
     * Builds and prepares a new MediaPlayer for dataUri, after sending the stop action. Any of the
     * listed failures shows the error toast and closes the screen. Without dataUri nothing is
     * played and the screen keeps the unknown title.
     */
    private void preparePlayer() {
        if (dataUri == null) {
            return;
        }
        sendAction(".action.STOP");
        try {
            mediaPlayer = new MediaPlayer();
            // A partial wake lock keeps the CPU running while audio plays with the screen off.
            mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setDataSource(dataUri);
            // The listeners are registered before the source is set and prepared, so no callback
            // from this player is missed.
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            showToastRes(R.string.info_play_song_error);
            // finish does not stop the caller: the rest of onCreate still runs, and mediaPlayer
            // keeps the unprepared player until onDestroy releases it.
            finish();
        } catch (SecurityException e) {
            e.printStackTrace();
            showToastRes(R.string.info_play_song_error);
            finish();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            showToastRes(R.string.info_play_song_error);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
            showToastRes(R.string.info_play_song_error);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back is consumed (true) and closes the screen; every other key gets the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleExitPress();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow closes the screen, and the item is still passed on to the base
                // class.
                handleExitPress();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleExitPress() {
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here ends the progress loop and frees the player together with the screen.
        releasePlayer();
        this.playBackground = null;
    }

    private void releasePlayer() {
        // A null token removes every pending callback and message, which ends the one-second
        // progress loop.
        handler.removeCallbacksAndMessages(null);
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Released even when stop throws, as it does for a player that never prepared or failed.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // A null player means none was built yet, or the last one finished or failed; a
                // tap then prepares a new one from dataUri, which starts itself in onPrepared.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        // The button shows the next action: play while paused, pause while
                        // playing.
                        playButton.setBackgroundResource(R.drawable.ic_play_arrow_white_36dp);
                    } else {
                        playButton.setBackgroundResource(R.drawable.ic_pause_white_36dp);
                        mediaPlayer.start();
                    }
                } else {
                    preparePlayer();
                }
                break;
        }

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the track ends the player is released and nulled, so the next tap plays again from
        // the start through preparePlayer.
        playButton.setBackgroundResource(R.drawable.ic_play_arrow_white_36dp);
        releasePlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Releasing leaves mediaPlayer null so a later tap retries preparation; returning false
        // reports the error as not handled.
        showToastRes(R.string.info_play_song_error);
        releasePlayer();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback begins as soon as preparation ends, without a tap, and the button switches to
        // the pause icon to match.
        mediaPlayer.start();
        playButton.setBackgroundResource(R.drawable.ic_pause_white_36dp);

        showDuration();
        scheduleProgressUpdate();
    }

    private void showDuration() {
        // Milliseconds become whole seconds, then minutes and seconds padded to two digits: 185000
        // ms gives 185 s, 3 and 5, shown as 03:05. Minutes above 99 keep all their digits, e.g.
        // 125:00.
        long duration = mediaPlayer.getDuration() / 1000;

        String minutes = String.valueOf((int) (duration / 60));
        String seconds = String.valueOf((int) (duration % 60));

        if (minutes.length() < 2) {
            minutes = "0" + minutes;
        }
        if (seconds.length() < 2) {
            seconds = "0" + seconds;
        }
        durationView.setText(minutes + ":" + seconds);
        currentTimeView.setText("00:00");
    }

    private void scheduleProgressUpdate() {
        // Each run posts the next one a second later while the position is still below the
        // duration; reaching the end, or a null player after releasePlayer, ends the chain.
        // onPrepared starts it.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (mediaPlayer != null) {
                    int currentPosition = mediaPlayer.getCurrentPosition();
                    if (currentPosition < mediaPlayer.getDuration()) {
                        updateProgress(currentPosition);
                        scheduleProgressUpdate();
                    }
                }
            }
        }, 1000);
    }

    private void updateProgress(int position) {
        // A position of 0 is skipped, so the labels and slider keep their previous values until
        // playback has moved.
        if (position > 0) {
            long currentSeconds = position / 1000;

            String minutes = String.valueOf((int) (currentSeconds / 60));
            String seconds = String.valueOf((int) (currentSeconds % 60));

            if (minutes.length() < 2) {
                minutes = "0" + minutes;
            }
            if (seconds.length() < 2) {
                seconds = "0" + seconds;
            }
            currentTimeView.setText(minutes + ":" + seconds);

            // Float division keeps the fraction: 50000 of 200000 ms gives 0.25, times 100 is 25;
            // integer division would give 0.
            int percent = (int) ((((float) position) / mediaPlayer.getDuration()) * 100);
            seekBar.setValue(percent);
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // The banner is only requested again once the connection is back.
        if (connected) {
            loadFacebookBanner();
        }
    }
}
