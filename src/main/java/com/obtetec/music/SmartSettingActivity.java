/*
 * A settings screen that shows and changes the app language, shows the sleep time, and opens the
 * theme and sleep-mode screens. onCreate attaches to musicManager and calls loadSettings; the
 * views are found, styled and filled in onSettingsLoaded. languageIndex is shared by
 * showCurrentSettings, the language dialog and applyLanguage, and indexes both the list_languages
 * array and LANGUAGE_CODES. Back and the home arrow go to the main screen instead of just
 * finishing, and onResume refreshes the sleep time when the screen comes back to the front.
 */
package com.obtetec.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fatihturker.materialdialogs.MaterialDialog;

import unnamed.ActionCallback;
import unnamed.ActivityTransition;
import unnamed.AppSettings;
import unnamed.MenuConfig;

public class SmartSettingActivity extends SmartFragmentActivity implements View.OnClickListener,
        MenuConfig, SmartFragmentActivity.ConnectivityListener {

    public static final String logTag = SmartSettingActivity.class.getSimpleName();
    private TextView languageValueView;
    private TextView themeNameView;
    private TextView themeLabel;
    private TextView languageLabel;
    private TextView sleepModeLabel;
    private TextView sleepTimerView;

    private int languageIndex;

    /**
     * Set in onPause so onResume can tell a later return from the first resume after onCreate,
     * which does nothing here.
     */
    private boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        musicManager.attach(this);
        currentScreen = "SettingScreen";
        loadSettings();

    }

    @Override
    public void onSettingsLoaded() {
        super.onSettingsLoaded();

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        setActionBarTitleRes(R.string.title_settings);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        initBackground();
        findViewById(R.id.divider).setBackgroundColor(themeSettings.getDividerColor());
        findViewById(R.id.divider1).setBackgroundColor(themeSettings.getDividerColor());
        findViewById(R.id.divider2).setBackgroundColor(themeSettings.getDividerColor());
        
        languageValueView = (TextView) findViewById(R.id.tv_language);
        languageValueView.setTypeface(boldTypeface);
        languageValueView.setTextColor(textHeadlineColor);

        sleepTimerView = (TextView) findViewById(R.id.tv_video);
        sleepTimerView.setTypeface(boldTypeface);
        sleepTimerView.setTextColor(textHeadlineColor);

        themeNameView = (TextView) findViewById(R.id.tv_theme);
        themeNameView.setTypeface(boldTypeface);
        themeNameView.setTextColor(textHeadlineColor);

        themeLabel = (TextView) findViewById(R.id.btn_change_theme);
        themeLabel.setTypeface(regularTypeface);
        themeLabel.setTextColor(textHeadlineColor);

        languageLabel = (TextView) findViewById(R.id.btn_language);
        languageLabel.setTypeface(regularTypeface);
        languageLabel.setTextColor(textHeadlineColor);

        sleepModeLabel = (TextView) findViewById(R.id.btn_sleep_mode);
        sleepModeLabel.setTypeface(regularTypeface);
        sleepModeLabel.setTextColor(textHeadlineColor);

        setRippleClickListener(R.id.layout_ripple_language, SmartSettingActivity.this);
        setRippleClickListener(R.id.layout_ripple_theme, SmartSettingActivity.this);
        setRippleClickListener(R.id.layout_ripple_sleep_mode, SmartSettingActivity.this);

        showCurrentSettings();
        loadFacebookBanner();
        registerNetworkListener(this);
    }

    private void showCurrentSettings() {
        // getLanguageIndex maps the stored language code to a position, and the same position
        // picks the label from list_languages.
        languageIndex = getLanguageIndex(AppSettings.getLanguage(this));
        languageValueView.setText(getResources().getStringArray(R.array.list_languages)[languageIndex]);
        if (themeSettings != null) {
            themeNameView.setText(themeSettings.getName());
        }

        showSleepTime(AppSettings.getSleepMinutes(this));
    }

    public void showSleepTime(int time) {
        // 0 shows off; 1, and any other value up to 1, uses the singular format; larger values use
        // the plural one, e.g. 30 fills format_minutes with 30.
        if (time == 0) {
            sleepTimerView.setText(R.string.title_off);
        } else if (time <= 1) {
            sleepTimerView.setText(String.format(getString(R.string.format_minute), String.valueOf(time)));
        } else {
            sleepTimerView.setText(String.format(getString(R.string.format_minutes), String.valueOf(time)));
        }
    }

    public void applyLanguage() {
        // The comparison must run before setLanguage stores the new code; afterwards the two
        // always match and musicManager would never hear of the change.
        if (!LANGUAGE_CODES[languageIndex].equalsIgnoreCase(AppSettings.getLanguage(this))) {
            if (musicManager != null) {
                musicManager.onLanguageChanged();
            }
        }
        
        // After the code is stored and setLocale runs, the labels already on screen and the
        // sleep-time text are set again from their string resources.
        languageValueView.setText(getResources().getStringArray(R.array.list_languages)[languageIndex]);
        AppSettings.setLanguage(this, LANGUAGE_CODES[languageIndex]);
        setLocale(LANGUAGE_CODES[languageIndex]);
        setActionBarTitleRes(R.string.title_settings);

        themeLabel.setText(R.string.title_skin);
        languageLabel.setText(R.string.title_languages);
        sleepModeLabel.setText(R.string.title_sleep_mode);

        showSleepTime(AppSettings.getSleepMinutes(this));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleExitPress();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void handleExitPress() {
        // Back and the home arrow both lead here, opening the main screen with type false and the
        // left-slide animation.
        Intent intent = new Intent(this, SmartMainActivity.class);
        intent.putExtra("type", false);
        ActivityTransition.start(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true, intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a later resume: with settings and views ready only the sleep time is refreshed; with
        // settings but no views the screen is built; with no settings they are loaded again.
        if (paused) {
            paused = false;
            if (themeSettings != null) {
                if (sleepTimerView != null) {
                    showSleepTime(AppSettings.getSleepMinutes(this));
                } else {
                    onSettingsLoaded();
                }
            } else {
                loadSettings();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleExitPress();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each entry opens its target screen or dialog; the theme and sleep-mode screens first
            // go through showInterstitialEvery5.
            case R.id.layout_theme:
                openThemeScreen();
                break;
            case R.id.layout_language:
                showLanguageDialog();
                break;
            case R.id.layout_sleep_mode:
                openSleepModeScreen();
                break;
        }
    }

    private void openThemeScreen() {
        // Navigation waits until showInterstitialEvery5 calls onComplete; the theme screen gets
        // startFrom 17 and true as the transition flag, where the sleep-mode screen gets false.
        showInterstitialEvery5(new ActionCallback() {

            @Override
            public void onComplete() {
                Intent intent = new Intent(SmartSettingActivity.this, SmartThemeActivity.class);
                intent.putExtra("startFrom", 17);
                ActivityTransition.start(SmartSettingActivity.this, R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left, true, intent);
            }

        });
    }

    private void openSleepModeScreen() {
        showInterstitialEvery5(new ActionCallback() {

            @Override
            public void onComplete() {
                Intent intent = new Intent(SmartSettingActivity.this, SmartSleepModeActivity.class);
                ActivityTransition.start(SmartSettingActivity.this, R.anim.slide_in_from_right,
                        R.anim.slide_out_to_left, false, intent);
            }

        });
    }

    private void showLanguageDialog() {
        // The builder gets the same list_languages array that showCurrentSettings and
        // applyLanguage index, so list_languages and LANGUAGE_CODES must stay in the same order
        // for a chosen position to map to the right code.
        MaterialDialog.a builder = new MaterialDialog.a(this);
        builder.k(primaryDarkColor);
        builder.a(R.string.title_languages);
        builder.b(textHeadlineColor);
        builder.f(R.array.list_languages);
        builder.a(true);
        builder.l(textHeadlineColor);
        builder.c(accentColor);
        builder.a(languageIndex, new MaterialDialog.c() {

                    // Called with the index of the chosen language
                    @Override
                    public void a(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The chosen index must be stored before applyLanguage, which reads
                        // languageIndex.
                        languageIndex = which;
                        dialog.dismiss();
                        applyLanguage();
                    }

                });
        builder.a().show();
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // The banner is only requested again once the connection is back.
        if (connected) {
            loadFacebookBanner();
        }
    }
}
