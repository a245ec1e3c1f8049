/*
 * Lets the user pick a sleep-timer length in minutes through a counter, a tap-anywhere root view,
 * up and down icons, a reset icon and a typed-entry dialog. onCreate only loads settings, and the
 * views are wired in onSettingsLoaded, which puts the saved minutes into the counter and the info
 * label. Every path that changes the value reads the counter back and passes it to
 * setSleepMinutes. That method formats the label and, when asked, stores the minutes and sends an
 * update action. The banner is loaded at setup and again whenever connectivity returns.
 */
package com.obtetec.music;

import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fatihturker.materialdialogs.MaterialDialog;
import com.qklabs.counter.view.CounterView;
import com.obtetec.music.theme.view.MaterialDesignIconView;

import unnamed.AppSettings;
import unnamed.StringUtils;

/**
 * Acts as its own click and connectivity listener; onClick tells the click sources apart by view
 * id.
 */
public class SmartSleepModeActivity extends SmartFragmentActivity implements View.OnClickListener,
        SmartFragmentActivity.ConnectivityListener {
    public static final String TAG = SmartSleepModeActivity.class.getSimpleName();
    // Counter View
    private CounterView counterView;
    /**
     * Written only by setSleepMinutes and assigned in onSettingsLoaded, so setSleepMinutes must
     * not run before that setup.
     */
    private TextView infoView;
    private MaterialDesignIconView resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_mode);
        // Setup current screen
        currentScreen = "SleepModeScreen";
        // Views are bound in onSettingsLoaded, not here, so fields such as counterView and
        // infoView stay null until that runs.
        loadSettings();
    }

    @Override
    public void onSettingsLoaded() {
        // Everything below relies on the typefaces, colors and themeSettings held by the base
        // class.
        super.onSettingsLoaded();
        // Setup toolbar
        setupToolbar();
        // Setup back operation
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        // Setup toolbar title
        setActionBarTitleRes(R.string.title_sleep_mode);

        // Init background
        initBackground();

        // Setup sleep description
        TextView guideLabel = (TextView) findViewById(R.id.tv_guide_sleep);
        guideLabel.setTypeface(regularTypeface);
        guideLabel.setSelected(true);
        guideLabel.setTextColor(textHeadlineColor);

        // Setup info sleep view
        infoView = (TextView) findViewById(R.id.tv_info_sleep);
        infoView.setTypeface(regularTypeface);
        infoView.setSelected(true);
        infoView.setTextColor(themeSettings.getInfoTextColor());
        infoView.setBackgroundColor(themeSettings.getInfoBackgroundColor());

        // Setup edit setting sleep time button
        MaterialDesignIconView editButton = (MaterialDesignIconView) findViewById(R.id.edit);
        editButton.setTextColor(textHeadlineColor);
        editButton.setOnClickListener(this);

        // Setup reset button
        resetButton = (MaterialDesignIconView) findViewById(R.id.reset);
        resetButton.setTextColor(textHeadlineColor);
        resetButton.setOnClickListener(this);

        // Set icon direction up
        setIconTintById(R.id.direction_up, textHeadlineColor, R.drawable.ic_add_circle_white_36dp, false);
        // Set icon direction down
        setIconTintById(R.id.direction_down, textHeadlineColor, R.drawable.ic_remove_circle_white_36dp, false);

        // Get counter view instance
        counterView = (CounterView) findViewById(R.id.counter);
        // Init counter
        counterView.setCount(AppSettings.getSleepMinutes(this), true);
        // Set label color
        counterView.setTextColor(textHeadlineColor);
        // Set max count
        counterView.setMaxCount(120);
        // The 120 maximum set just above also appears as separate literals in showEditDialog's
        // hint and range check, so change them together.
        counterView.setStepCount(5);

        // Set on click listener to root view to handle increase sleep time
        findViewById(R.id.layout_root).setOnClickListener(this);
        // Show saved sleep time
        setSleepMinutes(AppSettings.getSleepMinutes(this), false);
        // Load banner
        loadFacebookBanner();
        // Set connectivity changed listener
        registerNetworkListener(this);
    }

    // Show sleep time in minutes and optionally save it to settings
    private void setSleepMinutes(int minutes, boolean save) {
        // Zero means the timer is off, so the label shows the off title in upper case instead of a
        // duration.
        if (minutes == 0) {
            infoView.setText(getString(R.string.title_off).toUpperCase());
        } else {
            String minute;
            // Values up to 1 take the singular template; e.g. 45 goes through format_minutes as
            // "45", and that text is then placed into format_info_sleep_mode.
            if (minutes <= 1) {
                // Set template for a minute
                minute = String.format(getString(R.string.format_minute), String.valueOf(minutes));
            } else {
                // Set template for minutes
                minute = String.format(getString(R.string.format_minutes), String.valueOf(minutes));
            }
            infoView.setText(String.format(getString(R.string.format_info_sleep_mode), minute));
        }
        // Setup passes false, so showing the stored value neither rewrites it nor sends the
        // action; every user change passes true.
        if (save) {
            // The setting is written before the action is sent, so code that reacts to the action
            // and reads the setting gets the new minutes.
            AppSettings.setSleepMinutes(this, minutes);
            // Notify that the sleep mode setting changed
            sendAction(".action.ACTION_UPDATE_SLEEP_MODE");
        }
    }

    // Close activity
    private void closeActivity() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still falls through to the base handler, whose result is
        // returned.
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Close activity when user click back icon in action bar
                closeActivity();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handle back key event here
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                closeActivity();
                // Returning true consumes the back key, so the base class does not handle it as
                // well.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Each branch that changes the counter reads getCount back afterwards and saves that, so
        // the label and setting follow what the counter holds rather than a number computed here.
        switch (v.getId()) {
            case R.id.layout_root: {
                counterView.handleTouch(true);
                // Set sleep minutes
                setSleepMinutes(counterView.getCount(), true);
            }
            break;
            case R.id.edit: {
                // Opens the dialog for typing the minutes directly.
                showEditDialog();
            }
            break;
            case R.id.reset: {
                // Resetting to 0 makes setSleepMinutes show the off title and store 0.
                counterView.setCount(0, true);
                setSleepMinutes(counterView.getCount(), true);
            }
            break;
            case R.id.direction_up: {
                counterView.setDirection(CounterView.Direction.UP);
                counterView.handleTouch(false);
                // Set sleep minutes
                setSleepMinutes(counterView.getCount(), true);
            }
            break;
            case R.id.direction_down: {
                counterView.setDirection(CounterView.Direction.DOWN);
                counterView.handleTouch(false);
                // Set sleep minutes
                setSleepMinutes(counterView.getCount(), true);
            }
            break;
            default:
                break;
        }
    }

    // Show dialog to enter the sleep time
    public void showEditDialog() {
        // Inflated with a null parent because the view is handed to the dialog builder below.
        View editLayout = LayoutInflater.from(this).inflate(R.layout.dialog_edit_text, null);
        View dialogDivider = editLayout.findViewById(R.id.divider);
        final EditText editText = (EditText) editLayout.findViewById(R.id.ed_name);
        editText.setTextColor(textHeadlineColor);
        editText.setHint(String.format(getString(R.string.format_max_time), String.valueOf(120)));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Pre-filled with the current count, so saving the text unchanged keeps the same value.
        editText.setText(String.valueOf(counterView.getCount()));
        dialogDivider.setBackgroundColor(accentColor);
        MaterialDialog.a builder = new MaterialDialog.a(this);
        // A zero color is treated as unset and is not passed to the builder.
        if (primaryDarkColor != 0) {
            builder.k(primaryDarkColor);
        }
        builder.a(R.string.title_sleep_mode);
        builder.b(textHeadlineColor);
        builder.e(textBodyColor);
        builder.a(editLayout, false);
        builder.i(accentColor);
        builder.g(R.string.title_save);
        builder.a(true);
        builder.a(regularTypeface, regularTypeface);
        builder.a(new MaterialDialog.b() {
            @Override
            public void a(MaterialDialog dialog) {
                super.a(dialog);
                String text = editText.getText().toString();
                // Checks run in order: empty text, then text isNumber rejects, then the 120 bound;
                // e.g. "150" shows the max-time toast and leaves the counter alone, while "90"
                // sets the counter to 90 and saves it.
                if (StringUtils.isEmpty(text)) {
                    showToastRes(R.string.info_empty);
                } else if (!StringUtils.isNumber(text)) {
                    showToastRes(R.string.info_number_incorrect);
                } else {
                    try {
                        int number = Integer.parseInt(text);
                        if (number > 120) {
                            showToast(String.format(getString(R.string.format_max_time), String.valueOf(120)));
                        } else {
                            counterView.setCount(number, true);
                            // Set sleep minutes
                            setSleepMinutes(counterView.getCount(), true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Only digits get here, so a number too long for an int is over the limit.
                        showToast(String.format(getString(R.string.format_max_time), String.valueOf(120)));
                    }
                }
            }
        });
        MaterialDialog md = builder.a();
        // Asks for the soft keyboard to be shown when the dialog window gets focus, so typing can
        // start at once.
        md.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        md.show();
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Only a regained connection reloads the banner; losing it changes nothing.
        if (connected) {
            loadFacebookBanner();
        }
    }
}
