/*
 * Lists the presets of an Equalizer in a drop-down menu and applies the chosen one at once. The
 * screen builds itself in onSettingsLoaded, once the theme is loaded. The equalizer is created on
 * the current player's audio session, or on session 0 when there is no player. Each choice is
 * saved in AppSettings, where MusicService reads it for the next player it creates. This screen's
 * own Equalizer is released when a new choice replaces it and when the screen is destroyed.
 */
package com.obtetec.music;

import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import unnamed.AppSettings;
import unnamed.PlayQueueManager;
import unnamed.PresetAdapter;

/**
 * Equalizer screen: a drop-down of the equalizer's presets. The chosen preset is applied to the
 * playing session and saved, and the playback service applies the saved one to every new player.
 */
public class SmartEqualizerActivity extends SmartFragmentActivity implements PresetAdapter.PresetListener {
    /**
     * This screen's own equalizer, separate from the one MusicService keeps for its player.
     */
    private Equalizer equalizer;
    private Spinner presetSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equalizer);
        currentScreen = "EqualizerScreen";
        loadSettings();
    }

    @Override
    public void onSettingsLoaded() {
        super.onSettingsLoaded();
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        setActionBarTitleRes(R.string.title_equalizer);
        initBackground();

        // Starts empty, so a failing createEqualizer leaves an empty drop-down and the "no preset"
        // text.
        String[] presets = new String[0];
        try {
            equalizer = createEqualizer();
            presets = new String[equalizer.getNumberOfPresets()];
            // A short index, matching the parameter type of getPresetName; for example, 5 presets
            // give names 0 to 4.
            for (short i = 0; i < presets.length; i++) {
                presets[i] = equalizer.getPresetName(i);
            }
        } catch (Exception e) {
            // no equalizer on this device: the list stays empty
            e.printStackTrace();
        }
        TextView infoView = (TextView) findViewById(R.id.tv_info);
        infoView.setTypeface(regularTypeface);
        infoView.setTextColor(textHeadlineColor);
        // The message tells the user to choose a preset, or that none exist.
        infoView.setText(presets.length > 0 ? R.string.info_choose_preset : R.string.info_no_preset);

        PresetAdapter adapter = new PresetAdapter(this, R.layout.item_preset_name, presets, regularTypeface);
        adapter.setListener(this);
        presetSpinner = (Spinner) findViewById(R.id.spinner_preset);
        presetSpinner.setAdapter(adapter);
        // the saved preset is the one shown
        int saved = AppSettings.getEqualizerPreset(this);
        // A saved -1, or an index beyond this device's presets, leaves the spinner at its first
        // entry.
        if (saved >= 0 && saved < presets.length) {
            presetSpinner.setSelection(saved);
        }
        // With no presets, only the info text stays visible.
        presetSpinner.setVisibility(presets.length > 0 ? View.VISIBLE : View.GONE);
    }

    /** An equalizer on the playing player's audio session, or on the output mix (0) without one. */
    private Equalizer createEqualizer() {
        MediaPlayer player = PlayQueueManager.getInstance().getMediaPlayer();
        // Without a player the equalizer goes on session 0; this can throw, and both callers catch
        // it.
        return new Equalizer(0, player != null ? player.getAudioSessionId() : 0);
    }

    @Override
    public void onItemSelected(int position) {
        // Keeps the spinner showing the entry the adapter reported.
        presetSpinner.setSelection(position);
        // Saved before the try, so the choice holds for the next player even when applying it here
        // fails.
        AppSettings.setEqualizerPreset(this, position);
        try {
            // the song may have changed since the screen opened, so the current session is taken
            releaseEqualizer();
            equalizer = createEqualizer();
            // The position doubles as the preset index, because the list was filled in preset
            // order.
            equalizer.usePreset((short) position);
            equalizer.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void releaseEqualizer() {
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only closes this screen; the saved preset stays in effect.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing here does not touch the equalizer MusicService holds for its player.
        releaseEqualizer();
    }
}
