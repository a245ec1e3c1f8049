/*
 * Runs the app's startup gate, checking Google Play services, then storage mounting, then the
 * runtime storage permission, and only then playing a logo flip and loading the music data.
 * Control moves on only from the success branches, so each check hands off to the next:
 * checkPlayServices calls checkStorageAndContinue, which may call startWithLogoAnimation directly
 * or leave it to onRequestPermissionsResult. The started flag keeps onResume from repeating the
 * chain, and it is cleared before leaving for a system dialog or the settings screen so the chain
 * runs again on return. Loading runs on a background executor and returns to the UI thread to show
 * an interstitial at most once, then routes to the next screen.
 */
package com.obtetec.music;

import android.Manifest;
import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtetec.music.theme.view.CircularProgressBar;

import java.util.Locale;

import unnamed.ActionCallback;
import unnamed.ActivityTransition;
import unnamed.AppLogger;
import unnamed.AppSettings;
import unnamed.NetworkUtils;
import unnamed.StringUtils;
import unnamed.TaskExecutor;
import unnamed.VersionUtils;

public class SmartSplashActivity extends SmartFragmentActivity {

    public static final String TAG = SmartSplashActivity.class.getSimpleName();

    private boolean started;
    private ImageView logoImage;
    private CircularProgressBar progressBar;
    private GoogleApiAvailability apiAvailability;
    private boolean animationStarted;
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.setEnabled(false);

        // Runs before super.onCreate, so a language is already stored when the base activity's
        // onCreate runs.
        initDefaultLanguage();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        musicManager.attach(this);

        progressBar = (CircularProgressBar) findViewById(R.id.progressBar1);
        progressBar.setColor(textHeadlineColor);

        TextView copyright = (TextView) findViewById(R.id.tv_copyright);
        copyright.setTypeface(boldTypeface);
        copyright.setTextColor(textHeadlineColor);
        logoImage = (ImageView) findViewById(R.id.img_logo);
        setIconTintById(R.id.img_logo, textHeadlineColor, R.drawable.logo_splash, false);
        initBackground();
        Log.d(TAG, "==========>hash=" + NetworkUtils.getSignatureHash(this));

        currentScreen = "SplashScreen";
        AppSettings.setPlayerStarted(this, true);
    }

    private void checkStorageAndContinue() {
        if (!musicManager.isStorageMounted(this)) {
            createConfirmDialog(-1, R.string.title_info, R.string.title_settings, R.string.title_cancel, R.string.info_error_sdcard, new ActionCallback() {
                @Override
                public void onComplete() {
                    // Clearing the flag makes onResume restart the whole chain from the Play
                    // services check after the user comes back from the storage settings.
                    started = false;
                    startActivityForResult(new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS),0);
                }
            }, new ActionCallback() {
                @Override
                public void onComplete() {
                    onAppExit();
                    finish();
                }
            }).show();
        } else {
            // A true result means a permission dialog or request is pending, and
            // onRequestPermissionsResult continues the flow, so the animation must not start here
            // as well.
            if (!requestStoragePermissionIfNeeded()) {
                startWithLogoAnimation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also fires after every dialog or child screen returns, so without this guard
        // the checks and the loading would run again each time.
        if (!started) {
            started = true;
            checkPlayServices();
        }
    }

    /**
     * With a resolvable error the chain stops and waits: the flag is cleared so the next onResume
     * checks again after the Play services dialog (request code 1000) closes. With an unresolvable
     * error the message is shown and startup goes on anyway. An exception is only printed, and the
     * chain then stops.
     */
    private void checkPlayServices() {
        apiAvailability = GoogleApiAvailability.getInstance();
        try {
            int result = apiAvailability.isGooglePlayServicesAvailable(this);
            if (result == ConnectionResult.SUCCESS) {
                checkStorageAndContinue();
            } else {
                if (apiAvailability.isUserResolvableError(result)) {
                    started = false;
                    apiAvailability.showErrorDialogFragment(this, result, 1000);
                } else {
                    showToast(apiAvailability.getErrorString(result));
                    checkStorageAndContinue();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Picks the language matching the device country, or the first one if none matches
    private void initDefaultLanguage() {
        // Does nothing once a language is saved, so a user's choice is never overwritten.
        if (StringUtils.isEmpty(AppSettings.getLanguage(this))) {
            int i = 0;
            int length = LANGUAGE_CODES.length;
            String countryCode = Locale.getDefault().getCountry();
            if (length > 0) {
                // COUNTRY_CODES is read at the same index as LANGUAGE_CODES, so it must have at
                // least as many entries. With three entries and a device country equal to
                // COUNTRY_CODES[1]: i=0 misses and is below 2, so i becomes 1, which matches, and
                // LANGUAGE_CODES[1] is saved. With no match, i reaches 2, so i >= length - 1
                // resets it to 0.
                while (true) {
                    boolean isMatched = countryCode != null && countryCode.equalsIgnoreCase(COUNTRY_CODES[i]);
                    if (isMatched) {
                        break;
                    }
                    if (i >= length - 1) {
                        i = 0;
                        break;
                    }
                    i++;
                }
            }
            AppSettings.setLanguage(this, LANGUAGE_CODES[i]);
        }
    }

    private void startWithLogoAnimation() {
        animateLogo(new ActionCallback() {
            @Override
            public void onComplete() {
                progressBar.setVisibility(View.VISIBLE);
                loadData();
            }
        });
    }

    /**
     * Runs the slow loading off the UI thread, in a fixed order: themes first, then the library,
     * then the current theme is read (after loadThemes, so the theme list is loaded first), then
     * playlists and videos. Until the help screen has been shown, the current theme is also saved.
     * Only then does it return to the UI thread, because finishLoading touches views and starts
     * activities.
     */
    public void loadData() {
        progressBar.setVisibility(View.VISIBLE);
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                musicManager.loadThemes(SmartSplashActivity.this);
                musicManager.loadLibrary(SmartSplashActivity.this);
                // themeSettings is a field shared with the UI thread, assigned here on the
                // executor thread before the runOnUiThread hand-off below.
                themeSettings = musicManager.getCurrentTheme(SmartSplashActivity.this);
                musicManager.loadPlaylists(SmartSplashActivity.this);
                musicManager.loadVideos(SmartSplashActivity.this);
                if (!AppSettings.isHelpShown(SmartSplashActivity.this)) {
                    AppSettings.saveTheme(SmartSplashActivity.this, themeSettings, false);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishLoading();
                    }
                });
            }
        });
    }

    private void finishLoading() {
        // The flag is set before the ad is shown, so any later pass through loading goes straight
        // to openNextScreen without a second interstitial.
        if(!musicManager.isInterstitialShown()){
            musicManager.setInterstitialShown(true);
            showInterstitialAdmob(new ActionCallback() {
                @Override
                public void onComplete() {
                    openNextScreen();
                }
            });
        } else {
            openNextScreen();
        }
    }

    /**
     * Routing: the help screen while AppSettings.isHelpShown is false, the main screen when
     * AppSettings.isSetupDone is true, and the settings screen otherwise.
     */
    private void openNextScreen() {
        progressBar.setVisibility(View.INVISIBLE);
        // Help is checked first, so a user who has finished setup still sees the help screen until
        // it is marked as shown.
        if (!AppSettings.isHelpShown(this)) {
            ActivityTransition.start(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, new Intent(this, SmartHelpActivity.class));
            return;
        }
        if (AppSettings.isSetupDone(this)) {
            ActivityTransition.start(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, new Intent(this, SmartMainActivity.class));
            return;
        }
        ActivityTransition.start(this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, new Intent(this, SmartSettingActivity.class));
    }

    // Flips the logo once; later calls run the callback right away
    private void animateLogo(final ActionCallback callback) {
        if (!animationStarted) {
            animationStarted = true;
            // Hidden while the logo turns; the completion callback makes it visible again before
            // loading starts.
            progressBar.setVisibility(View.INVISIBLE);
            // The logo starts turned -180 degrees about the Y axis and eases back to 0 over 1000
            // ms, so it appears to flip into view.
            logoImage.setRotationY(-180.0f);
            AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
            ViewPropertyAnimator logoAnimation = logoImage.animate().rotationY(0f).setDuration(1000L).setInterpolator(accelerateDecelerateInterpolator);
            logoAnimation.setListener(new Animator.AnimatorListener() {
                // A cancel is followed by the end hook; the callback runs on the first of them only.
                private boolean completed;

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (callback != null && !completed) {
                        completed = true;
                        callback.onComplete();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (callback != null && !completed) {
                        completed = true;
                        callback.onComplete();
                    }
                }
            });
            logoAnimation.start();
            return;
        }
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null drops every pending callback and message on this handler, so none of them
        // runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back press, so the user cannot leave the splash screen while
        // the startup chain is still running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true only on Marshmallow or later when the write permission is not granted, after
     * starting either a rationale dialog or a direct request. The request covers write, read and
     * camera together under code 1001. Grant in the rationale dialog makes the request, and Cancel
     * exits the app. On earlier versions, when the permission is already granted, or if an
     * exception occurs, it returns false and the caller starts the animation at once.
     */
    private boolean requestStoragePermissionIfNeeded() {
        try {
            if (VersionUtils.isMarshmallowOrLater()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        String format = getString(R.string.format_request_permision);
                        String appName = getString(R.string.app_name);
                        showDialogWithText(R.string.title_confirm, String.format(format, appName), R.string.title_grant, R.string.title_cancel, new ActionCallback() {
                            @Override
                            public void onComplete() {
                                ActivityCompat.requestPermissions(SmartSplashActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1001);
                            }
                        }, new ActionCallback() {
                            @Override
                            public void onComplete() {
                                onAppExit();
                                finish();
                            }
                        });
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1001);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            if (requestCode == 1001) {
                // Only the first result is checked, and it belongs to WRITE_EXTERNAL_STORAGE, the
                // first entry of the request array. An empty array, which Android delivers when
                // the request is interrupted, counts as a denial, and the app exits.
                if (grantResults == null || grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showToastRes(R.string.info_permission_denied);
                    onAppExit();
                    finish();
                    return;
                }
                startWithLogoAnimation();
            }
        } catch (Exception e) {
            // Any exception while handling the result is treated the same as a denial: toast, exit
            // hook, then finish.
            e.printStackTrace();
            showToastRes(R.string.info_permission_denied);
            onAppExit();
            finish();
        }
    }
}
