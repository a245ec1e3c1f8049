/*
 * Base of the app's screens, shared by every activity in the app. onCreate sets the language,
 * default colours, typefaces and icons, and the image loader, and applies the current theme when
 * the themes are already loaded. Subclasses call loadSettings and build their views in
 * onSettingsLoaded, which may run right away or after the themes load on another thread. Playback
 * commands go to MusicService as started intents, and registerPlayerReceiver turns its local
 * broadcasts, plus the app's own playlist and favourite broadcasts, into listener and hook calls.
 * The class also holds the ads, the shared dialogs, the window background, photo picking and
 * cropping for custom backgrounds, and a list of content fragments kept in step with the back
 * stack.
 */
package com.obtetec.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtetec.music.fragment.FragmentMusicListSongsMusi;
import com.obtetec.music.media.activity.CameraActivity;
import com.obtetec.music.media.activity.CropPhotoActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.CircularProgressBar;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import unnamed.ActionCallback;
import unnamed.AppSettings;
import unnamed.BrowserUtils;
import unnamed.FavoritesManager;
import unnamed.MediaImageDownloader;
import unnamed.MenuConfig;
import unnamed.MusicManager;
import unnamed.NetworkUtils;
import unnamed.PlayQueueManager;
import unnamed.PlaybackListener;
import unnamed.Playlist2;
import unnamed.SearchListener;
import unnamed.Song;
import unnamed.StringUtils;
import unnamed.TaskExecutor;
import unnamed.ThemeItem;

/**
 * Base of the app's activities. It holds the theme (colours, typefaces, icons, background), the
 * playback channel to MusicService, the ads, the shared dialogs and the content fragment
 * navigation. Subclasses call loadSettings() and build their views in onSettingsLoaded().
 */
public class SmartFragmentActivity extends AppCompatActivity implements MenuConfig {

    /** Told when the network comes or goes; registered through registerNetworkListener. */
    public interface ConnectivityListener {
        /**
         * The connected flag is the value of NetworkUtils.isOnline when the broadcast arrives.
         */
        void onConnectivityChanged(boolean connected);
    }

    /** The UI broadcasts that reach onPlayerActionReceived. */
    private static final String[] PLAYER_ACTIONS = new String[]{
            ".action.ACTION_ADD_FAVORITE", ".action.ACTION_REMOVE_FAVORITE", ".action.ACTION_ADD_TO_PLAYLIST",
            ".action.ACTION_DELETE_TO_PLAYLIST", ".action.ACTION_HISTORY"};
    /** Request code of CropPhotoActivity, started after a photo was picked or taken. */
    private static final int REQUEST_CROP = 11;

    /** Counts showInterstitialEvery5 calls over the app's run. */
    private static int interstitialRequests;
    /** The rate dialog is offered once per app start. */
    private static boolean rateAsked;

    /**
     * The singleton, taken in onCreate; loadSettings reads the themes through it.
     */
    public MusicManager musicManager;
    public ThemeItem themeSettings;
    /**
     * main_color until a theme replaces it in applyTheme.
     */
    public int primaryColor;
    /** 0 while no theme is loaded. */
    public int primaryDarkColor;
    public int accentColor;
    public int textHeadlineColor;
    public int textBodyColor;
    /**
     * The system defaults from onCreate; no code in this class changes them afterwards.
     */
    public Typeface regularTypeface;
    public Typeface boldTypeface;
    public Typeface lightTypeface;
    public Typeface italicTypeface;
    public Drawable backIcon;
    public Drawable menuIcon;
    /**
     * Built in onCreate: memory and disk caching, with EXIF orientation taken into account; used
     * for every background load and by the grids.
     */
    public DisplayImageOptions imageOptions;
    /**
     * Pixel size read in onCreate; used as the decode size of background images and for the aspect
     * ratio sent to the camera and crop screens.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Set by each subclass before it calls loadSettings.
     */
    public String currentScreen;
    /**
     * Null until initFragmentList; showFragment, popFragment and refreshFragments skip it while it
     * is null.
     */
    public ArrayList<Fragment> fragments;
    /**
     * Set by setupSearchView; null on screens without search.
     */
    public SearchView searchView;
    public EditText searchEditText;
    private MenuItem searchItem;

    /**
     * Set by setExitMode; onKeyDown only checks it for the back key.
     */
    private boolean exitMode;
    /**
     * Created lazily by showLoading and reused for every later call.
     */
    private Dialog loadingDialog;
    private CircularProgressBar loadingBar;
    /**
     * Accent colour given to the loading spinner each time it is shown.
     */
    private int progressColor;
    /**
     * Local receiver set by registerPlayerReceiver and removed in onDestroy.
     */
    private BroadcastReceiver playerReceiver;
    /**
     * System receiver set by registerNetworkListener and removed in onDestroy.
     */
    private BroadcastReceiver networkReceiver;
    /**
     * Null until saveDefaultBackground runs; showBackgroundColor then has nothing to fall back on
     * when there is no theme.
     */
    private Drawable defaultBackground;
    /** The background image asked for last; older loads that finish later are dropped. */
    private String backgroundUri;
    /** Request code of the pending background photo (openGallery / showPhotoOptions). */
    private int photoRequestCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        musicManager = MusicManager.getInstance();
        // Applied here, before the subclass's setContentView, so its layouts inflate with the
        // chosen language.
        String language = AppSettings.getLanguage(this);
        if (!StringUtils.isEmpty(language)) {
            setLocale(language);
        }
        // Defaults that stay in place until applyTheme, or for good when there is no theme.
        regularTypeface = Typeface.DEFAULT;
        boldTypeface = Typeface.DEFAULT_BOLD;
        lightTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        italicTypeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
        primaryColor = ContextCompat.getColor(this, R.color.main_color);
        accentColor = ContextCompat.getColor(this, R.color.main_color);
        textHeadlineColor = Color.WHITE;
        textBodyColor = Color.LTGRAY;
        progressColor = accentColor;
        // mutate gives this screen its own copy, so the colour filter set in applyTheme does not
        // tint the shared drawable.
        backIcon = AppCompatResources.getDrawable(this, R.drawable.abc_ic_ab_back_material).mutate();
        menuIcon = ContextCompat.getDrawable(this, R.drawable.ic_menu_white_24dp).mutate();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // When the themes are already loaded, the fields are themed before the subclass builds
        // anything.
        if (musicManager.getThemes() != null) {
            applyTheme(musicManager.getCurrentTheme(this));
        }
        // The image loader is set up once per process, with MediaImageDownloader fetching the
        // images.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .imageDownloader(new MediaImageDownloader(getApplicationContext())).build());
        }
        // resetViewBeforeLoading(false) keeps the old image in a view while a new one loads.
        imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both receivers are removed, so no broadcast reaches a destroyed screen.
        if (playerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        // Dismisses the loading dialog so it is not left showing over a destroyed activity.
        hideLoading();
    }

    /**
     * Loads the current theme (the themes are read off the UI thread when not loaded yet), takes
     * its colours, then calls onSettingsLoaded() on the UI thread.
     */
    public void loadSettings() {
        // Fast path: onSettingsLoaded runs synchronously, so the views are built within the
        // subclass's onCreate.
        if (musicManager.getThemes() != null) {
            applyTheme(musicManager.getCurrentTheme(this));
            onSettingsLoaded();
            return;
        }
        // Slow path: the themes load on the executor's thread, and the views are built later on
        // the UI thread.
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                musicManager.loadThemes(SmartFragmentActivity.this);
                final ThemeItem theme = musicManager.getCurrentTheme(SmartFragmentActivity.this);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the screen closed while the themes were loading, no views are built.
                        if (!isFinishing()) {
                            applyTheme(theme);
                            onSettingsLoaded();
                        }
                    }
                });
            }
        });
    }

    /** Takes the colours of the theme; a null theme keeps the defaults. */
    private void applyTheme(ThemeItem theme) {
        // Set even when it is null, so showBackgroundColor and setDrawableThemeColor fall back.
        themeSettings = theme;
        if (theme != null) {
            primaryColor = theme.getPrimaryColor();
            primaryDarkColor = theme.getPrimaryDarkColor();
            accentColor = theme.getAccentColor();
            textHeadlineColor = theme.getTextHeadlineColor();
            textBodyColor = theme.getTextBodyColor();
            // Both icons take the theme's home icon colour; they are mutated copies, as set up in
            // onCreate.
            backIcon.setColorFilter(theme.getHomeIconColor(), PorterDuff.Mode.SRC_ATOP);
            menuIcon.setColorFilter(theme.getHomeIconColor(), PorterDuff.Mode.SRC_ATOP);
            progressColor = accentColor;
        }
    }

    /** The theme is loaded (loadSettings); subclasses build their views here. */
    public void onSettingsLoaded() {
        // Subclasses call super so the status bar takes the theme colour.
        applyStatusBarColor();
    }

    public void applyStatusBarColor() {
        // 0 means no theme set a dark colour, so the status bar keeps the system colour;
        // setStatusBarColor also needs Lollipop or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && primaryDarkColor != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(primaryDarkColor);
        }
    }

    /** Colours the loading indicator (showLoading) with the accent of themeSettings. */
    public void applyProgressTheme() {
        // Takes the current theme's accent, and also recolours a spinner that is already built.
        progressColor = themeSettings != null ? themeSettings.getAccentColor() : accentColor;
        if (loadingBar != null) {
            loadingBar.setColor(progressColor);
        }
    }

    /** R.id.toolbar becomes the support action bar, in the theme's colours, with the back arrow. */
    public void setupToolbar() {
        // The layout must contain R.id.toolbar; otherwise this call throws.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(primaryColor);
        toolbar.setTitleTextColor(textHeadlineColor);
        toolbar.setSubtitleTextColor(textBodyColor);
        // Colours are set before setSupportActionBar, so the bar shows them from the start.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(backIcon);
    }

    public void setActionBarTitle(CharSequence title) {
        // Before setupToolbar there may be no action bar, and the title is then skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void setActionBarTitleRes(int titleRes) {
        setActionBarTitle(getString(titleRes));
    }

    public void removeActionBarElevation() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
    }

    public void setActionBarElevation() {
        if (getSupportActionBar() != null) {
            // 4 dp turned into pixels; for example, a density of 2.0 gives 8 px.
            getSupportActionBar().setElevation(4 * getResources().getDisplayMetrics().density);
        }
    }

    /** Keeps the window's background of the activity theme as the fallback of loadBackground. */
    public void saveDefaultBackground() {
        // Must run before initBackground for this fallback to exist.
        defaultBackground = getWindow().getDecorView().getBackground();
    }

    /** Shows the theme's colour at once, then the background image (loadBackground). */
    public void initBackground() {
        // The colour shows at once, so the window is not blank while the image loads.
        showBackgroundColor();
        loadBackground();
    }

    /** The user's own background if set, else the theme's background image, else its colour. */
    public void loadBackground() {
        String custom = AppSettings.getCustomBackground(this);
        // Priority: a non-empty custom background, then the theme's background URL, then no image,
        // which shows the colour.
        loadBackgroundImage(!StringUtils.isEmpty(custom) ? custom
                : themeSettings != null ? themeSettings.getBackgroundUrl() : null);
    }

    /** Loads the image as the window's background; an empty path or a failed load shows the colour. */
    public void loadBackgroundImage(String path) {
        if (StringUtils.isEmpty(path)) {
            // Clearing the request makes any load still in flight be ignored when it finishes.
            backgroundUri = null;
            showBackgroundColor();
            return;
        }
        final String uri = path.startsWith("/") ? "file://" + path : path;
        // Records the newest request; each callback compares against it.
        backgroundUri = uri;
        // The screen size is the target size, so the decoded bitmap is scaled to fit the window.
        ImageLoader.getInstance().loadImage(uri, new ImageSize(screenWidth, screenHeight), imageOptions,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Only the newest request is drawn. If A then B is asked and A finishes
                        // last, A is dropped, and so is a load that finishes after the screen
                        // began finishing.
                        if (uri.equals(backgroundUri) && !isFinishing()) {
                            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), loadedImage));
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (uri.equals(backgroundUri) && !isFinishing()) {
                            showBackgroundColor();
                        }
                    }
                });
    }

    private void showBackgroundColor() {
        // The theme's background colour first, then the window background saved by
        // saveDefaultBackground; with neither, nothing changes.
        if (themeSettings != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(themeSettings.getBackgroundColor()));
        } else if (defaultBackground != null) {
            getWindow().setBackgroundDrawable(defaultBackground);
        }
    }

    /** A command to the playback service. */
    public void sendAction(String action) {
        // startService also starts MusicService when it is not running, and each call reaches its
        // onStartCommand once.
        startService(new Intent(this, MusicService.class).setAction(action));
    }

    public void sendActionWithBoolean(String action, boolean value) {
        // Read as the "value" extra by the shuffle command.
        startService(new Intent(this, MusicService.class).setAction(action).putExtra("value", value));
    }

    public void sendActionWithInt(String action, int value) {
        // Read as the "value" extra by the repeat and seek commands.
        startService(new Intent(this, MusicService.class).setAction(action).putExtra("value", value));
    }

    public void sendSeekAction(int positionMs) {
        sendActionWithInt(MusicService.ACTION_SEEK, positionMs);
    }

    public void seekTo(int positionMs) {
        sendSeekAction(positionMs);
    }

    /** A UI broadcast that reaches onPlayerActionReceived(action, param) of the screens. */
    public void sendPlayerBroadcast(String action, String param) {
        // The param may be null; it arrives through getStringExtra in registerPlayerReceiver.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).putExtra("param", param));
    }

    public void sendPlayerAction(String action) {
        sendPlayerBroadcast(action, null);
    }

    /**
     * Player events go to the listener (EVENT_IDLE to onServiceIdle), the UI broadcasts to
     * onPlayerActionReceived. Unregistered in onDestroy.
     */
    public void registerPlayerReceiver(final PlaybackListener listener) {
        // One receiver serves both the service's events and the PLAYER_ACTIONS broadcasts.
        IntentFilter filter = new IntentFilter(MusicService.ACTION_PLAYER_EVENT);
        for (String action : PLAYER_ACTIONS) {
            filter.addAction(action);
        }
        // A second registration replaces the first, so no event is delivered twice.
        if (playerReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(playerReceiver);
        }
        playerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Anything that is not a player event is one of PLAYER_ACTIONS and goes to the
                // activity hook, not to the listener.
                if (!MusicService.ACTION_PLAYER_EVENT.equals(intent.getAction())) {
                    onPlayerActionReceived(intent.getAction(), intent.getStringExtra("param"));
                    return;
                }
                // A missing "event" reads as 0, which matches no case and is ignored.
                switch (intent.getIntExtra("event", 0)) {
                    case MusicService.EVENT_PLAY_STATE:
                        listener.onPlayStateChanged(intent.getBooleanExtra("value", false));
                        break;
                    case MusicService.EVENT_BUFFERING_STARTED:
                        listener.onBufferingStarted();
                        break;
                    case MusicService.EVENT_BUFFERING_FINISHED:
                        listener.onBufferingFinished();
                        break;
                    case MusicService.EVENT_POSITION:
                        listener.onPositionChanged(intent.getIntExtra("value", 0));
                        break;
                    case MusicService.EVENT_STOPPED:
                        listener.onPlaybackStopped();
                        break;
                    case MusicService.EVENT_ERROR:
                        listener.onPlaybackError();
                        break;
                    case MusicService.EVENT_MODE_CHANGED:
                        listener.onModeChanged();
                        break;
                    case MusicService.EVENT_IDLE:
                        // Idle goes to the activity hook, not to the listener.
                        onServiceIdle();
                        break;
                }
            }
        };
        // A local broadcast, so only receivers in this process get the events.
        LocalBroadcastManager.getInstance(this).registerReceiver(playerReceiver, filter);
    }

    /** Calls the listener with NetworkUtils.isOnline on every connectivity change. */
    public void registerNetworkListener(final ConnectivityListener listener) {
        // A second registration replaces the first.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onConnectivityChanged(NetworkUtils.isOnline(SmartFragmentActivity.this));
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** A UI broadcast of sendPlayerBroadcast arrived (registerPlayerReceiver). */
    public void onPlayerActionReceived(String action, String param) {
    }

    /** A playlist or favourite changed. */
    public void onPlaylistChanged() {
    }

    /** The song library changed. */
    public void onSongListChanged() {
    }

    /** The service had nothing to play. */
    public void onServiceIdle() {
    }

    /** Makes the song current and, with needOpenScreen, plays it. */
    public void playSong(Song song, boolean needOpenScreen) {
        // PLAY is sent only when setCurrentSong reports success and needOpenScreen is set; PLAY
        // always prepares a new player.
        if (PlayQueueManager.getInstance().setCurrentSong(song) && needOpenScreen) {
            sendAction(".action.PLAY");
        }
    }

    /** With exit mode on, back leaves the app (onAppExit). */
    public void setExitMode(boolean exitMode) {
        this.exitMode = exitMode;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is intercepted, and only while exit mode is on.
        if (exitMode && keyCode == KeyEvent.KEYCODE_BACK) {
            onAppExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Leaves the app: stops the playback service and closes the screen. */
    public void onAppExit() {
        // Stopping the service runs MusicService.onDestroy, which releases the player and cancels
        // the sleep timer.
        stopService(new Intent(this, MusicService.class));
        finish();
    }

    /** Asks for a banner in R.id.layout_ad; the container shows only when an ad fills. */
    public void loadFacebookBanner() {
        // Screens without the container request no ad.
        final ViewGroup adLayout = (ViewGroup) findViewById(R.id.layout_ad);
        if (adLayout == null) {
            return;
        }
        final AdView adView = new AdView(this);
        // SMART_BANNER sizes the banner to the screen width.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(getString(R.string.ad_unit_banner));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Clearing the container first means a repeated call does not stack banners.
                adLayout.removeAllViews();
                adLayout.addView(adView);
                showAdContainer();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A banner that failed to load is destroyed and never added to the container.
                adView.destroy();
                hideAdContainer();
            }
        });
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** The banner filled; subclasses move their views above it. */
    public void showAdContainer() {
        View adLayout = findViewById(R.id.layout_ad);
        if (adLayout != null) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    /** No banner; subclasses pin their views to the bottom. */
    public void hideAdContainer() {
        View adLayout = findViewById(R.id.layout_ad);
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Every fifth call shows an interstitial; the callback runs once it is done with. */
    public void showInterstitialEvery5(ActionCallback callback) {
        // The static counter is shared by all screens; for example, calls 5, 10 and 15 show an ad,
        // and the others run the callback at once.
        interstitialRequests++;
        if (interstitialRequests % 5 == 0) {
            showInterstitialAdmob(callback);
        } else {
            // On calls that show no ad, the callback runs synchronously.
            callback.onComplete();
        }
    }

    /** Shows an interstitial when one fills; the callback runs when it closes or fails to load. */
    public void showInterstitialAdmob(final ActionCallback callback) {
        final InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.ad_unit_interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The ad is shown as soon as it loads, and the callback waits for onAdClosed.
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On a failed load the user is not held up, and the action goes on.
                callback.onComplete();
            }

            @Override
            public void onAdClosed() {
                callback.onComplete();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void showFacebookInterstitial(ActionCallback callback) {
        showInterstitialAdmob(callback);
    }

    /** The bottom banner came or went: with it shown, the pages hide their own ads. */
    public void refreshFragments(boolean adShown) {
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                // Every entry must be a DBFragment; any other fragment type makes this cast throw.
                DBFragment page = (DBFragment) fragment;
                // With the banner shown, a page's own ad is hidden; otherwise the page decides for
                // itself in updateVisibility.
                if (adShown && page.adLayout != null) {
                    page.adLayout.setVisibility(View.GONE);
                } else {
                    page.updateVisibility();
                }
            }
        }
    }

    /** Asks for a rating, once per app start, until the app is rated. */
    public void showRateDialog() {
        // rateAsked is static, so it resets only when the process starts again.
        if (rateAsked || AppSettings.isRated(this)) {
            return;
        }
        // Set before the dialog opens, so choosing "later" still counts as asked for this run.
        rateAsked = true;
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_rate_us)
                .setMessage(R.string.info_rate_app)
                .setPositiveButton(R.string.title_rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BrowserUtils.openUrl(SmartFragmentActivity.this,
                                "https://play.google.com/store/apps/details?id=" + getPackageName());
                        // Saved as rated once the store page is opened, so the dialog never
                        // appears again.
                        AppSettings.setRated(SmartFragmentActivity.this, true);
                    }
                })
                .setNegativeButton(R.string.title_later, null)
                .show();
    }

    private DialogInterface.OnClickListener clickListener(final ActionCallback callback) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null callback is allowed; the button then only closes the dialog.
                if (callback != null) {
                    callback.onComplete();
                }
            }
        };
    }

    /** A confirmation dialog (not shown yet); iconRes -1 shows no icon. */
    public Dialog createConfirmDialog(int iconRes, int titleRes, int positiveRes, int negativeRes, int messageRes,
                                      ActionCallback positive, ActionCallback negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(positiveRes, clickListener(positive)).setNegativeButton(negativeRes, clickListener(negative))
                .setCancelable(false);
        // -1 is the only value that means no icon.
        if (iconRes != -1) {
            builder.setIcon(iconRes);
        }
        return builder.create();
    }

    public void showDialogWithText(int titleRes, String message, int positiveRes, int negativeRes,
                                   ActionCallback positive, ActionCallback negative) {
        new AlertDialog.Builder(this).setTitle(titleRes).setMessage(message)
                .setPositiveButton(positiveRes, clickListener(positive)).setNegativeButton(negativeRes, clickListener(negative))
                .setCancelable(false).show();
    }

    public void showConfirmDialog(int titleRes, int messageRes, int positiveRes, int negativeRes, ActionCallback callback) {
        // The negative button has no listener and only closes the dialog.
        new AlertDialog.Builder(this).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(positiveRes, clickListener(callback)).setNegativeButton(negativeRes, null).show();
    }

    /**
     * Asks a playlist name: renames the playlist when it exists, else creates one. An empty name is
     * refused and the dialog stays open.
     */
    public void showPlaylistDialog(final boolean playlistExists, final Playlist2 playlist, final ActionCallback callback) {
        final EditText nameView = new EditText(this);
        nameView.setSingleLine(true);
        nameView.setHint(R.string.hint_playlist_name);
        // When renaming, the field starts with the current name.
        if (playlistExists) {
            nameView.setText(playlist.getName());
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(playlistExists ? R.string.title_rename_playlist : R.string.label_new_playlist)
                .setView(nameView)
                .setPositiveButton(R.string.title_save, null)
                .setNegativeButton(R.string.title_cancel, null)
                .create();
        dialog.show();
        // set after show, so that an empty name keeps the dialog open
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of only spaces is also refused.
                String name = nameView.getText().toString().trim();
                if (name.length() == 0) {
                    showToastRes(R.string.info_empty_playlist_name);
                    return;
                }
                if (playlistExists) {
                    musicManager.renamePlaylist(SmartFragmentActivity.this, playlist, name);
                } else {
                    musicManager.createPlaylist(SmartFragmentActivity.this, name);
                }
                dialog.dismiss();
                // Runs only after a successful save; the callback must not be null here.
                callback.onComplete();
            }
        });
    }

    /** Lists the playlists; the song is added to the one chosen, then the callback runs. */
    public void showPlaylistChooser(final Song song, final ActionCallback callback) {
        final ArrayList<Playlist2> playlists = musicManager.getPlaylists();
        // An empty list only shows a toast, and the callback never runs.
        if (playlists == null || playlists.isEmpty()) {
            showToastRes(R.string.info_no_playlist);
            return;
        }
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        new AlertDialog.Builder(this).setTitle(R.string.title_add_to_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the same list the names came from, so the chosen row maps
                        // to its playlist.
                        musicManager.addSongToPlaylist(SmartFragmentActivity.this, song, playlists.get(which));
                        callback.onComplete();
                    }
                }).show();
    }

    /** Adds the song to the favourites (playlist 1). */
    public void addSongToPlaylist(Song song, ActionCallback callback) {
        FavoritesManager.getInstance().addFavorite(this, song, 1, callback);
    }

    public void showSongOptions(View anchor, DBFragment caller, Song song, ArrayList<Song> songs) {
        // Without a playlist, the remove entry is not offered.
        showSongOptionsWithPlaylist(anchor, caller, song, songs, null);
    }

    /**
     * The song's actions: play (with the list as the queue), play next (in the full player's queue
     * page), add to a playlist, add to or remove from the favourites, and, with a playlist, remove
     * from it.
     */
    public void showSongOptionsWithPlaylist(View anchor, final DBFragment caller, final Song song,
                                            final ArrayList<Song> songs, final Playlist2 playlist) {
        // Holds the label resources in display order, so a tapped position maps back to its
        // action. For example, with a different caller and no playlist the list is play, add to
        // playlist, favourite, so row 1 means add to playlist.
        final ArrayList<Integer> actions = new ArrayList<>();
        actions.add(R.string.title_play_song);
        // Play next is offered only when the caller is that list screen, whose own list is updated
        // too.
        if (caller instanceof FragmentMusicListSongsMusi) {
            actions.add(R.string.title_play_next);
        }
        actions.add(R.string.title_add_to_playlist);
        // The favourite state is read once, when the dialog opens.
        final boolean favorite = musicManager.isInPlaylist(1, song.getId());
        actions.add(favorite ? R.string.title_remove_favorite : R.string.title_add_favorite);
        if (playlist != null) {
            actions.add(R.string.title_remove_from_playlist);
        }
        String[] labels = new String[actions.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(actions.get(i));
        }
        // The title is rendered as HTML, so markup and entities in it are interpreted.
        new AlertDialog.Builder(this).setTitle(Html.fromHtml(song.getTitle()))
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (actions.get(which)) {
                            case R.string.title_play_song:
                                // The queue gets a shallow copy, so later changes to the screen's
                                // list do not alter the queue.
                                PlayQueueManager.getInstance().setQueue((ArrayList<Song>) songs.clone());
                                playSong(song, true);
                                break;
                            case R.string.title_play_next:
                                // Both the shared queue and the caller's shown list move the song
                                // to the top.
                                PlayQueueManager.getInstance().moveSongToTop(song);
                                ((FragmentMusicListSongsMusi) caller).moveSongToTop(song);
                                break;
                            case R.string.title_add_to_playlist:
                                showPlaylistChooser(song, new ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        // Broadcast only after a playlist was chosen, so screens
                                        // refresh through onPlayerActionReceived.
                                        sendPlayerAction(".action.ACTION_ADD_TO_PLAYLIST");
                                    }
                                });
                                break;
                            case R.string.title_add_favorite:
                                FavoritesManager.getInstance().addFavorite(SmartFragmentActivity.this, song, 1, new ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        sendPlayerAction(".action.ACTION_ADD_FAVORITE");
                                    }
                                });
                                break;
                            case R.string.title_remove_favorite:
                                FavoritesManager.getInstance().removeFavorite(SmartFragmentActivity.this, song, 1, new ActionCallback() {
                                    @Override
                                    public void onComplete() {
                                        // The removed song's id travels as the param.
                                        sendPlayerBroadcast(".action.ACTION_REMOVE_FAVORITE", String.valueOf(song.getId()));
                                    }
                                });
                                break;
                            case R.string.title_remove_from_playlist:
                                removeFromPlaylist(playlist, song);
                                break;
                        }
                    }
                }).show();
    }

    private void removeFromPlaylist(Playlist2 playlist, final Song song) {
        musicManager.removeSongFromPlaylist(this, song, playlist.getId(), new ActionCallback() {
            @Override
            public void onComplete() {
                // Broadcast with the song's id once the removal completes.
                sendPlayerBroadcast(".action.ACTION_DELETE_TO_PLAYLIST", String.valueOf(song.getId()));
            }
        });
    }

    /** Adds the fragment under the tag, hiding the one with the id; back pops it again. */
    public void showFragmentWithId(String tag, int containerId, String className, int idOfFragmentToHide, Bundle args) {
        showFragment(tag, containerId, className, getSupportFragmentManager().findFragmentById(idOfFragmentToHide), args);
    }

    /** Adds the fragment under the tag, hiding the one with tagToHide; back pops it again. */
    public void showFragmentNamed(String tag, int containerId, String className, String tagToHide, Bundle args) {
        showFragment(tag, containerId, className, getSupportFragmentManager().findFragmentByTag(tagToHide), args);
    }

    private void showFragment(String tag, int containerId, String className, Fragment toHide, Bundle args) {
        // Created from its class name with the given arguments.
        Fragment fragment = Fragment.instantiate(this, className, args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (toHide != null) {
            transaction.hide(toHide);
        }
        // Added over the hidden fragment rather than replacing it, with a back stack entry named
        // by the tag, which popFragment(tag) matches.
        transaction.add(containerId, fragment, tag).addToBackStack(tag).commit();
        // the caller looks the fragment up right away
        getSupportFragmentManager().executePendingTransactions();
        if (fragments != null) {
            // Tracked only when initFragmentList has run.
            fragments.add(fragment);
        }
    }

    /**
     * Pops the last fragment shown (or, given a tag, back to and including that one). Returns
     * whether something was popped.
     */
    public boolean popFragment(Object tag) {
        FragmentManager manager = getSupportFragmentManager();
        // Without a tag the top entry is popped; with a tag, entries are popped back to and
        // including the one named by it. False means nothing matched.
        boolean popped = tag == null ? manager.popBackStackImmediate()
                : manager.popBackStackImmediate(tag.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (popped && fragments != null) {
            Iterator<Fragment> iterator = fragments.iterator();
            while (iterator.hasNext()) {
                // Fragments no longer added after the pop are dropped from the list.
                if (!iterator.next().isAdded()) {
                    iterator.remove();
                }
            }
        }
        return popped;
    }

    /** A new, empty list of the screen's content fragments. */
    public void initFragmentList() {
        // Replaces any earlier list, so fragments shown before are no longer tracked.
        fragments = new ArrayList<>();
    }

    /**
     * The menu item's SearchView reports text changes, submits and openings to the listener;
     * closing it collapses the item.
     */
    public void setupSearchView(Menu menu, int menuItemId, final SearchListener listener) {
        searchItem = menu.findItem(menuItemId);
        searchView = (SearchView) searchItem.getActionView();
        // The SearchView's own text field, taken from its internal view id.
        searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listener.onSearchQuerySubmitted(query);
                // Removes focus from the field after a submit.
                searchView.clearFocus();
                // Returning true tells the SearchView the query was handled, so it takes no
                // default action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                listener.onSearchQueryChanged(newText);
                return true;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSearchModeChanged();
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning true replaces the SearchView's own close handling with collapsing the
                // menu item.
                searchItem.collapseActionView();
                return true;
            }
        });
    }

    /** Opens the search view with the keyboard on its text. */
    public void focusSearchView() {
        // Does nothing before setupSearchView.
        if (searchItem != null) {
            searchItem.expandActionView();
            searchView.requestFocus();
        }
    }

    public void closeSearch() {
        if (searchItem != null) {
            searchItem.collapseActionView();
        }
    }

    /** "1 song", "0 songs", "2 songs". */
    public void setCountText(int singularRes, int pluralRes, int count, TextView textView) {
        // The string must take one %s. For example, 1 gives the singular text and 0 or 2 give the
        // plural.
        textView.setText(String.format(getString(count == 1 ? singularRes : pluralRes), String.valueOf(count)));
    }

    /**
     * Tints an icon view: a MaterialDesignIconView gets the text colour, an ImageView the drawable
     * (when drawableRes is not -1) with the colour. Without mutate the tint is shared by every use
     * of the drawable.
     */
    public void setIconTintById(int viewId, int color, int drawableRes, boolean mutate) {
        View view = findViewById(viewId);
        // Icon-font views are coloured through their text colour.
        if (view instanceof MaterialDesignIconView) {
            ((MaterialDesignIconView) view).setTextColor(color);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // A drawableRes of -1 keeps the image's current drawable; a view with no drawable is
            // left as it is.
            Drawable drawable = drawableRes != -1 ? ContextCompat.getDrawable(this, drawableRes) : imageView.getDrawable();
            if (drawable != null) {
                if (mutate) {
                    drawable = drawable.mutate();
                }
                // SRC_ATOP paints the colour over the drawable's opaque pixels and keeps its
                // shape.
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                imageView.setImageDrawable(drawable);
            }
        }
    }

    /** The listener goes on the ripple layout's child, whose id the onClick switches on. */
    public void setRippleClickListener(int rippleId, View.OnClickListener listener) {
        ((ViewGroup) findViewById(rippleId)).getChildAt(0).setOnClickListener(listener);
    }

    /** Sets the ripple colour; null takes the default dark ripple colour. */
    public void applyRipple(MaterialRippleLayout ripple, Integer color) {
        // A null colour takes the default dark ripple colour.
        ripple.setRippleColor(color != null ? color : ContextCompat.getColor(this, R.color.db_ripple_material_dark));
    }

    /** Gives a divider drawable the theme's divider colour. */
    public void setDrawableThemeColor(Drawable drawable) {
        // Without a theme, the drawable is left as it is.
        if (themeSettings != null) {
            drawable.setColorFilter(themeSettings.getDividerColor(), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void applyTabTypeface(TabLayout tabLayout, Typeface typeface) {
        // The first child of the TabLayout holds the tab views; every TextView inside each tab
        // gets the typeface.
        ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) tabStrip.getChildAt(i);
            for (int j = 0; j < tab.getChildCount(); j++) {
                if (tab.getChildAt(j) instanceof TextView) {
                    ((TextView) tab.getChildAt(j)).setTypeface(typeface);
                }
            }
        }
    }

    /** A small dialog with a spinner that cannot be cancelled; hideLoading closes it. */
    public void showLoading() {
        // Built only once, then reused by later calls.
        if (loadingDialog == null) {
            loadingBar = new CircularProgressBar(this);
            loadingDialog = new Dialog(this);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int size = getResources().getDimensionPixelSize(R.dimen.size_img_medium);
            loadingDialog.setContentView(loadingBar, new ViewGroup.LayoutParams(size, size));
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            loadingDialog.setCancelable(false);
        }
        // The colour is set on every call, so applyProgressTheme changes show up the next time.
        loadingBar.setColor(progressColor);
        // A second call while the dialog is showing does nothing more.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showToastRes(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
    }

    public void showLongToastRes(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    /** "mm:ss", or "h:mm:ss" from an hour on. */
    public String formatDuration(long ms) {
        // Integer division drops the milliseconds; for example, 65,999 ms counts as 65 s.
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            // For example, 3,725,000 ms is 3,725 s, which gives "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // For example, 65,000 ms gives "01:05"; this form covers up to "59:59".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /** The index of the code in LANGUAGE_CODES (and R.array.list_languages); 0 when absent. */
    public int getLanguageIndex(String code) {
        for (int i = 0; i < LANGUAGE_CODES.length; i++) {
            // Case is ignored, so "en" matches "EN".
            if (LANGUAGE_CODES[i].equalsIgnoreCase(code)) {
                return i;
            }
        }
        // An unknown code maps to the first entry.
        return 0;
    }

    /** Switches the app's texts to the language code ("EN", "pt-BR", ...) and keeps the choice. */
    public void setLocale(String code) {
        String[] parts = code.split("-");
        // "pt-BR" becomes language "pt" and country "BR"; "EN" becomes "en" with no country.
        Locale locale = new Locale(parts[0].toLowerCase(Locale.US), parts.length > 1 ? parts[1] : "");
        // The JVM default locale changes too, which affects formatting elsewhere in the process.
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        // Both the activity's and the application's resources are updated, so strings read through
        // either context follow the choice.
        getApplicationContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        AppSettings.setLanguage(this, code);
    }

    /** Picks an image of the gallery; it is cropped and becomes the background. */
    public void openGallery(int requestCode) {
        // Remembered so onActivityResult can recognise the pick when it returns.
        photoRequestCode = requestCode;
        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .setType("image/*"), requestCode);
    }

    /** Asks for the camera or the gallery; the photo is cropped and becomes the background. */
    public void showPhotoOptions(final int requestCode) {
        String[] options = new String[]{getString(R.string.title_take_photo), getString(R.string.title_choose_photo)};
        new AlertDialog.Builder(this).setTitle(R.string.title_add_your_background)
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Row 0 is the camera and row 1 the gallery, in the order of the options.
                        if (which == 0) {
                            photoRequestCode = requestCode;
                            // The camera receives the screen's aspect ratio, so the photo matches
                            // the window.
                            startActivityForResult(putScreenRatio(new Intent(SmartFragmentActivity.this, CameraActivity.class)), requestCode);
                        } else {
                            openGallery(requestCode);
                        }
                    }
                }).show();
    }

    /** The screen's width:height in lowest terms, as "ratio_w" and "ratio_h". */
    private Intent putScreenRatio(Intent intent) {
        // Euclid's algorithm for the greatest common divisor. For example, 1080 and 1920 give 120,
        // so the extras are 9 and 16.
        int a = screenWidth, b = screenHeight;
        while (b != 0) {
            int r = a % b;
            a = b;
            b = r;
        }
        return intent.putExtra("ratio_w", screenWidth / a).putExtra("ratio_h", screenHeight / a);
    }

    /**
     * A taken photo (path in "data") or a picked image (copied to a file, since the crop screen
     * deletes its input) goes to CropPhotoActivity; its result becomes the custom background.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result is ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == photoRequestCode) {
            // The camera returns a file path under "data", while the gallery returns a content URI
            // that copyToFile turns into a file.
            String path = data.hasExtra("data") ? data.getStringExtra("data") : copyToFile(data.getData());
            if (!StringUtils.isEmpty(path)) {
                // The crop screen receives the path and the screen ratio.
                startActivityForResult(putScreenRatio(new Intent(this, CropPhotoActivity.class).putExtra("path", path)), REQUEST_CROP);
            }
        } else if (requestCode == REQUEST_CROP) {
            // the photo of the background it replaces is deleted
            musicManager.deleteBackgroundPhoto();
            // The crop screen returns the cropped file's path under "data".
            AppSettings.setCustomBackground(this, data.getStringExtra("data"));
            loadBackground();
        }
    }

    private String copyToFile(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A timestamped name in the cache directory, so earlier copies are not overwritten.
        File file = new File(getCacheDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        // Both streams close automatically, including when the copy fails.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB blocks until read signals the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure gives null, so onActivityResult skips the crop.
            return null;
        }
    }

    public void deleteFileAtPath(String path) {
        // An empty path or a missing file is ignored, and the result of delete is not checked.
        if (!StringUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
