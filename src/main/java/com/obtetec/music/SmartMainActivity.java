/*
 * Runs the app's main screen: a navigation drawer, a bottom mini-player bar and a content area
 * whose fragment changes with the selected drawer entry. onCreate only builds the image-loading
 * options and calls loadSettings, while the views, drawer, receivers and first track are wired in
 * onSettingsLoaded, so view fields stay null until that callback has run. Drawer clicks go through
 * selectDrawerItem, which keeps currentMenuId in step with the shown fragment, and the back key
 * and home button undo that state through handleBackPress. Playback callbacks and player
 * broadcasts update the mini player and refresh whichever tagged fragments are present. Search
 * text is routed to a cloud, video or local audio search depending on which fragment is showing.
 */
package com.obtetec.music;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtetec.music.fragment.FragmentAll;
import com.obtetec.music.fragment.FragmentAllVideoData;
import com.obtetec.music.fragment.FragmentCloudMusic;
import com.obtetec.music.fragment.FragmentHistory;
import com.obtetec.music.fragment.FragmentHome;
import com.obtetec.music.fragment.FragmentPlaylist;
import com.obtetec.music.fragment.FragmentSearchNew;
import com.obtetec.music.fragment.FragmentTrackInGroup;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.CircularProgressBar;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;

import java.util.ArrayList;

import unnamed.ActionCallback;
import unnamed.AppLogger;
import unnamed.ActivityTransition;
import unnamed.AppSettings;
import unnamed.DrawerItem;
import unnamed.FavoritesManager;
import unnamed.NetworkUtils;
import unnamed.PermissionUtil;
import unnamed.PlaybackListener;
import unnamed.PlayQueueManager;
import unnamed.SearchListener;
import unnamed.Song;
import unnamed.StringUtils;
import unnamed.TaskExecutor;
import unnamed.ThemeItem;

public class SmartMainActivity extends SmartFragmentActivity implements View.OnClickListener, PlaybackListener, SearchListener, SmartFragmentActivity.ConnectivityListener {
    /**
     * Tag passed to AppLogger when updateCoverArt logs the album-art URI it is about to load.
     */
    public static final String logTag = SmartMainActivity.class.getSimpleName();
    private DrawerLayout drawerLayout;
    private RelativeLayout leftLayout;
    private DrawerTitleHelper drawerTitleHelper;
    private ActionBarDrawerToggle drawerToggle;
    private LinearLayout leftMenuLayout;
    private LinearLayout childListenLayout;
    private MaterialDesignIconView playButton;
    private TextView smallSongView;
    /**
     * Two placements for the mini-player bar with the same height: one pinned to the parent
     * bottom, one anchored above the ad container; showAdContainer and hideAdContainer swap
     * between them.
     */
    private RelativeLayout.LayoutParams bottomLayoutParams;
    private RelativeLayout.LayoutParams aboveAdLayoutParams;
    private ImageView smallTrackImage;
    private TextView smallSingerView;
    private SeekBar smallSeekBar;
    private RelativeLayout smallControlLayout;
    private ImageView coverImage;
    /**
     * Copy of the last track shown in the mini player, set by showTrackInfo; restorePlaybackQueue
     * replays it when the queue has no current song, and onDestroy clears it.
     */
    private Song pendingTrack;
    private FragmentHome homeFragment;
    private ImageView circleSongImage;
    private TextView circleSongText;
    private Menu optionsMenu;
    private CircularProgressBar loadingBar;
    private MaterialRippleLayout prevLayout;
    private MaterialRippleLayout nextLayout;
    private MaterialRippleLayout playLayout;
    /**
     * Public image options shared with other screens; each shows its own placeholder while
     * loading. All four are set to null in onDestroy, so they are only usable while the activity
     * is alive.
     */
    public DisplayImageOptions musicCoverOptions;
    public DisplayImageOptions videoCoverOptions;
    public DisplayImageOptions headerOptions;
    /**
     * The corner radius of 1000 passed to RoundedBitmapDisplayer rounds any image up to 2000
     * pixels on a side into a circle or oval, which is why these options are used for the circular
     * cover in the drawer.
     */
    public DisplayImageOptions circleCoverOptions;
    /**
     * Drawer entries in the order addMenuItem received them; highlightMenuItem walks this list to
     * mark the selected id.
     */
    private ArrayList<DrawerItem> menuItems = new ArrayList<>();
    /**
     * Id of the drawer entry whose screen is considered current; it starts at 1, the home entry,
     * matching the highlightMenuItem(1) call in initDrawer, and selectDrawerItem uses it to treat
     * a repeat click as a plain drawer close.
     */
    private int currentMenuId = 1;

    @SuppressWarnings({"ConstantConditions"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);

        // Marks the activity as running for the shared music manager; finish sets the flag back to
        // false.
        musicManager.setActivityRunning(true);
        AppSettings.setMainScreenOpened(SmartMainActivity.this, true);
        currentScreen = "MainScreen";

        // Each option set keeps the previous bitmap in the view while a new one loads
        // (resetViewBeforeLoading false), caches in memory and on disk, and applies EXIF
        // orientation, so only the placeholder and displayer differ between them.
        musicCoverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_rec_music_default)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        videoCoverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_video_default)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        headerOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.music_header_bg)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        circleCoverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_circle_music_default)
                .resetViewBeforeLoading(false)
                .displayer(new RoundedBitmapDisplayer(1000))
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        setExitMode(true);

        // Called last because the work that needs settings happens in onSettingsLoaded, not here.
        loadSettings();
    }

    @Override
    public void onSettingsLoaded() {
        // Order matters here: the toolbar must exist before titles and the drawer's home-as-up
        // setup, initSmallPlayer must run before any playSong call, and initDrawer (through
        // initCircleSong) must run before updateCoverArt touches the circle views.
        super.onSettingsLoaded();
        setupToolbar();
        setActionBarTitleRes(R.string.title_home);
        initSmallPlayer();
        this.loadFacebookBanner();
        initDrawer();
        initFragmentList();
        this.registerPlayerReceiver(this);
        saveDefaultBackground();
        initBackground();
        showRateDialog();
        registerNetworkListener(SmartMainActivity.this);
        // The home fragment is declared in the layout rather than added by tag, so it is found by
        // id and always cast to FragmentHome.
        homeFragment = (FragmentHome) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
        homeFragment.setupTiles();
        // If the queue already holds a current song, playSong is called with needOpenScreen true,
        // which only syncs the play icon when that song is already current. Otherwise the saved
        // last track id is looked up, falling back to the first library track, and the mini player
        // shows it without starting playback.
        Song currentTrack = PlayQueueManager.getInstance().getCurrentSong();
        if (currentTrack != null) {
            playSong(currentTrack, true);
            updateCoverArt(currentTrack);
        } else {
            ArrayList<Song> trackList = musicManager.getAllTracks();
            if (trackList != null && trackList.size() > 0) {
                // findTrackById returns null when the saved id no longer matches any library
                // track, which leads to trackList.get(0); the size check above guarantees that
                // index exists.
                Song restoredTrack = musicManager.findTrackById(AppSettings.getLastTrackId(this));
                if (restoredTrack == null) {
                    restoredTrack = trackList.get(0);
                }
                // ArrayList.clone makes a shallow copy, so the queue gets its own list object
                // while the Song instances stay shared with the library list.
                PlayQueueManager.getInstance().setQueue((ArrayList<Song>) trackList.clone());
                // needOpenScreen false limits playSong to showTrackInfo, so the bar and cover are
                // filled without sending any play action.
                playSong(restoredTrack, false);
                updateCoverArt(restoredTrack);
            }
        }
    }

    @Override
    public void showAdContainer() {
        super.showAdContainer();
        // Lifts the mini-player bar so it sits directly above the ad container instead of
        // overlapping it.
        childListenLayout.setLayoutParams(aboveAdLayoutParams);

    }

    @Override
    public void hideAdContainer() {
        super.hideAdContainer();
        // Pins the mini-player bar back to the bottom edge once the ad container is hidden.
        childListenLayout.setLayoutParams(bottomLayoutParams);

    }

    /**
     * True locks the drawer closed and shows the back icon; false unlocks it and shows the menu
     * icon. onOptionsItemSelected reads this lock mode to decide whether the home button acts as
     * back or opens the drawer.
     */
    public void setDrawerLocked(boolean isBackIcon) {
        if (isBackIcon) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            getSupportActionBar().setHomeAsUpIndicator(backIcon);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            getSupportActionBar().setHomeAsUpIndicator(menuIcon);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the manager learns the activity is gone whenever the screen
        // is closed this way.
        musicManager.setActivityRunning(false);

    }

    private void initSmallPlayer() {
        // The whole bar is itself clickable (see onClick) and opens the listen screen.
        childListenLayout = (LinearLayout) findViewById(R.id.layout_child_listen);
        smallControlLayout = (RelativeLayout) findViewById(R.id.layout_small_control);
        smallControlLayout.setBackgroundColor(primaryColor);
        playButton = (MaterialDesignIconView) findViewById(R.id.btn_small_play);
        MaterialDesignIconView nextButton = (MaterialDesignIconView) findViewById(R.id.btn_small_next);
        MaterialDesignIconView prevButton = (MaterialDesignIconView) findViewById(R.id.btn_small_prev);
        prevLayout = (MaterialRippleLayout) findViewById(R.id.layout_prev);
        nextLayout = (MaterialRippleLayout) findViewById(R.id.layout_next);
        playLayout = (MaterialRippleLayout) findViewById(R.id.layout_play);
        // Playback controls are hooked up through their ripple wrappers, with this activity as the
        // click listener.
        setRippleClickListener(R.id.layout_play, this);
        setRippleClickListener(R.id.layout_next, this);
        setRippleClickListener(R.id.layout_prev, this);
        nextButton.setTextColor(themeSettings.getIconColor());
        prevButton.setTextColor(themeSettings.getIconColor());
        playButton.setTextColor(themeSettings.getIconColor());
        // The loading spinner shares the bar with the three controls; setLoadingState shows one
        // group and hides the other.
        loadingBar = (CircularProgressBar) findViewById(R.id.img_status_loading);
        loadingBar.setColor(textHeadlineColor);
        childListenLayout.setOnClickListener(this);
        smallSongView = (TextView) findViewById(R.id.tv_small_song);
        smallSongView.setTypeface(boldTypeface);
        smallSongView.setTextColor(textHeadlineColor);
        smallSingerView = (TextView) findViewById(R.id.tv_small_singer);
        smallSingerView.setTypeface(regularTypeface);
        smallSingerView.setTextColor(textBodyColor);
        smallTrackImage = (ImageView) findViewById(R.id.img_small_track);
        smallSeekBar = (SeekBar) findViewById(R.id.small_seekBar);
        // Only user drags seek the player. Programmatic setProgress calls from onPositionChanged and
        // showTrackInfo arrive with fromUser false, so they cannot feed back into a seek.
        smallSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    try {
                        MediaPlayer mediaPlayer = PlayQueueManager.getInstance().getMediaPlayer();
                        Song playingTrack = PlayQueueManager.getInstance().getCurrentSong();
                        if (mediaPlayer != null && playingTrack != null) {
                            // Progress is treated as a percentage of the track, the same scale
                            // onPositionChanged writes: a duration of 200000 at progress 30 gives
                            // 200000 * 30 / 100 = 60000, which is sent as the seek position.
                            int currentPosition = (int) (playingTrack.getDuration() * progress / 100.0f);
                            sendSeekAction(currentPosition);
                        }
                    } catch (Exception e) {
                        // A failed seek is only logged; the bar keeps the position the user
                        // dragged to until the next onPositionChanged.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Assumes the seek bar's progress drawable is a LayerDrawable holding a ClipDrawable under
        // the id progressshape; only that layer is tinted with the accent color, so the track
        // background keeps its own color.
        ClipDrawable progressLayer = (ClipDrawable) ((LayerDrawable) smallSeekBar.getProgressDrawable()).findDrawableByLayerId(R.id.progressshape);
        progressLayer.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        // Both parameter sets are built once here so the ad show and hide callbacks only swap
        // objects instead of recomputing the height.
        aboveAdLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.height_child_listen_music));
        aboveAdLayoutParams.addRule(RelativeLayout.ABOVE, R.id.layout_ad);
        bottomLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.height_child_listen_music));
        bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

    }

    @Override
    public void playSong(Song track, boolean needOpenScreen) {
        // The bar is refreshed on every call; the rest only runs when the caller asks for playback
        // to be opened.
        showTrackInfo(track);
        if (needOpenScreen) {
            Song currentTrack = PlayQueueManager.getInstance().getCurrentSong();
            // Tracks are matched by id, not by reference, so a copy such as pendingTrack still
            // counts as the current song.
            boolean isCurrentTrack = currentTrack != null && currentTrack.getId() == track.getId();
            if (!isCurrentTrack) {
                // A new track only starts if the queue manager accepts it as current; when
                // setCurrentSong returns false no PLAY action is sent.
                boolean added = PlayQueueManager.getInstance().setCurrentSong(track);
                if (added) {
                    sendAction(".action.PLAY");
                }
            } else {
                try {
                    MediaPlayer mediaPlayer = PlayQueueManager.getInstance().getMediaPlayer();
                    if (mediaPlayer != null) {
                        // Same track with a live player: nothing is restarted, the button just
                        // mirrors the player, showing pause while it plays and play otherwise.
                        playButton.setText(Html.fromHtml(getString(mediaPlayer.isPlaying() ? R.string.icon_pause : R.string.icon_play)));
                    } else {
                        // Same track but no player yet: the icon shows play and the track is
                        // submitted again so playback starts.
                        playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
                        boolean added = PlayQueueManager.getInstance().setCurrentSong(track);
                        if (added) {
                            sendAction(".action.PLAY");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure reading the player resets the icon to play and sends STOP so the
                    // UI and the service agree on a stopped state.
                    playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
                    sendAction(".action.STOP");
                }
            }
        }
    }

    private void showTrackInfo(Song track) {
        // A null track is ignored, leaving the bar as it was; otherwise a copy is kept in
        // pendingTrack and the bar is made visible.
        if (track != null) {
            pendingTrack = null;
            pendingTrack = track.copy();
            if (childListenLayout.getVisibility() != View.VISIBLE) {
                childListenLayout.setVisibility(View.VISIBLE);
            }
            String coverPath = track.getImagePath();
            if (!StringUtils.isEmpty(coverPath)) {
                if (!coverPath.startsWith("http")) {
                    coverPath = "file://" + coverPath;
                }
                ImageLoader.getInstance().displayImage(coverPath, smallTrackImage, musicCoverOptions);
            } else {
                Uri uri = track.getAlbumArtUri();
                // Without an image path, the album-art URI is used only for tracks that are not
                // online; online tracks without a path get the default artwork.
                if (uri != null && !track.isOnline()) {
                    coverPath = uri.toString();
                    ImageLoader.getInstance().displayImage(coverPath, smallTrackImage, musicCoverOptions);
                } else {
                    smallTrackImage.setImageResource(R.drawable.ic_rec_music_default);
                }
            }
            // Selecting the title and artist views lets marquee ellipsizing scroll them, since a
            // TextView's marquee only runs while it is selected or focused.
            smallSongView.setSelected(true);
            smallSingerView.setSelected(true);
            // The title goes through Html.fromHtml so markup and entities in it render as text;
            // the artist is set as-is.
            smallSongView.setText(Html.fromHtml(track.getTitle()));
            String artistName = track.getArtist();
            // A missing artist, or the literal "<unknown>" in any letter case, is replaced by the
            // localized unknown title.
            if (!StringUtils.isEmpty(artistName) && !artistName.equalsIgnoreCase("<unknown>")) {
                smallSingerView.setText(artistName);
            } else {
                smallSingerView.setText(R.string.title_unknown);
            }
            // The seek bar restarts at 0 for every track shown; onPositionChanged moves it forward
            // from there.
            smallSeekBar.setProgress(0);
            // The history fragment and the home fragment are refreshed so any per-track state they
            // show follows the new track.
            FragmentHistory fragmentFavoriteList = (FragmentHistory) getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
            if (fragmentFavoriteList != null) {
                fragmentFavoriteList.refreshData();
            }
            this.onPlaylistChanged();
        }
    }


    /**
     * Only acts when nothing is current. An empty or missing queue is first filled with a shallow
     * copy of the whole library, then pendingTrack is played through playSong with needOpenScreen
     * true, which makes it current and sends PLAY.
     */
    private void restorePlaybackQueue() {
        Song currentTrack = PlayQueueManager.getInstance().getCurrentSong();
        if (currentTrack == null) {
            ArrayList<Song> playingQueue = PlayQueueManager.getInstance().getQueue();
            if (playingQueue == null || playingQueue.size() == 0) {
                ArrayList<Song> trackList = musicManager.getAllTracks();
                if (trackList != null && trackList.size() > 0) {
                    PlayQueueManager.getInstance().setQueue((ArrayList<Song>) trackList.clone());
                }
            }
            if (pendingTrack != null) {
                playSong(pendingTrack, true);
            }
        }
    }

    private void openListenScreen() {
        // Restores the queue first so the listen screen opens with a current track whenever the
        // bar has shown one.
        restorePlaybackQueue();
        Intent intent = new Intent(SmartMainActivity.this, SmartListenActivity.class);
        // The listen screen receives the boolean extra "type" set to true.
        intent.putExtra("type", true);
        startActivity(intent);
    }

    private void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.main_color));
        leftLayout = (RelativeLayout) findViewById(R.id.left_layout);
        leftLayout.setBackgroundColor(primaryDarkColor);
        // The toggle is created from this drawer and registered as its drawer listener; its own
        // indicator is turned off so the home icon comes from setDrawerLocked instead.
        drawerLayout.setDrawerListener(new DrawerStateListener());
        drawerLayout.setDrawerTitle(Gravity.START, getString(R.string.app_name));
        drawerTitleHelper = new DrawerTitleHelper();
        drawerTitleHelper.enableHomeUp();
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.setDrawerIndicatorEnabled(false);
        leftMenuLayout = (LinearLayout) findViewById(R.id.layout_menu_left);
        // MENU_BADGES sets the count, so MENU_TYPES, MENU_TITLES and MENU_ICONS must be at least as
        // long.
        for (int i = 0, count = MENU_BADGES.length; i < count; i++) {
            DrawerItem drawerItem = new DrawerItem(this, MENU_TYPES[i], getString(MENU_TITLES[i]), MENU_BADGES[i], MENU_ICONS[i]);
            drawerItem.setDividerVisible(false);
            addMenuItem(drawerItem);
        }
        // Two more entries are appended after the table: id 17, which leads to the background
        // photo picker, and id 10, which opens settings in selectDrawerItem.
        DrawerItem photoItem = new DrawerItem(this, 17, getString(R.string.title_add_your_background), 0, R.string.icon_gallery);
        photoItem.setEnabled(false);
        addMenuItem(photoItem);
        DrawerItem settingsItem = new DrawerItem(this, 10, getString(R.string.title_settings), 0, R.string.icon_setting);
        settingsItem.setEnabled(false);
        addMenuItem(settingsItem);
        // Must run before any updateCoverArt call, which writes to the views looked up there.
        initCircleSong();
        setDrawerLocked(false);
        // Highlights home, matching the initial currentMenuId of 1.
        highlightMenuItem(1);
    }

    private void initCircleSong() {
        // Views for the circular cover, its song title and the header cover image; only
        // updateCoverArt fills them.
        coverImage = (ImageView) findViewById(R.id.img_cover);
        circleSongImage = (ImageView) findViewById(R.id.img_circle_song);
        circleSongText = (TextView) findViewById(R.id.tv_circle_song);
        circleSongText.setTypeface(regularTypeface);
        circleSongText.setTextColor(accentColor);
        circleSongText.setSelected(true);
    }

    public void selectDrawerItem(final int menuItem) {
        // Picking the entry that is already current only closes the drawer and leaves the fragment
        // as it is.
        if (menuItem == this.currentMenuId) {
            if (drawerLayout.isDrawerOpen(leftLayout)) {
                drawerLayout.closeDrawer(leftLayout);
            }
        } else {
            // The new id is stored and highlighted before any fragment work, and highlightMenuItem
            // also closes the drawer.
            this.currentMenuId = menuItem;
            highlightMenuItem(menuItem);
            FragmentAll allFragment = (FragmentAll) getSupportFragmentManager().findFragmentByTag("TAG_ALL_MUSIC");
            // Fast path: when the all-music fragment is already shown, entry 7 just switches it to
            // tab 3 instead of rebuilding it.
            if (allFragment != null && this.currentMenuId == 7) {
                allFragment.selectTab(3);
            } else {
                FragmentHistory fragmentFavoriteList = (FragmentHistory) getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
                // Fast path: when the history fragment is already shown, entry 3 just returns it
                // to page 0.
                if (fragmentFavoriteList != null && this.currentMenuId == 3) {
                    fragmentFavoriteList.selectPage(0);
                } else {
                    // Any fragment on top of the home fragment is removed before the new one is
                    // shown, so only one content fragment sits above home.
                    popFragment(null);
                    // Entries 10 and 11 get a null bundle; their branches never touch it, while
                    // every other branch that reads it has a non-null one.
                    Bundle bundle = (menuItem == 10 || menuItem == 11) ? null : new Bundle();
                    switch (menuItem) {
                        case 1:
                            setActionBarTitleRes(R.string.title_home);
                            break;
                        case 3:
                            setActionBarTitleRes(R.string.title_favorite);
                            // Entry 3 opens the history fragment with type 6 and the favorite
                            // title; entry 8 below opens the same tag with an empty bundle and no
                            // title change.
                            bundle.putInt("type", 6);
                            showFragmentWithId("TAG_HISTORY", R.id.content_frame, FragmentHistory.class.getName(), R.id.fragment_home, bundle);
                            break;
                        case 8:
                            showFragmentWithId("TAG_HISTORY", R.id.content_frame, FragmentHistory.class.getName(), R.id.fragment_home, bundle);
                            break;
                        case 2:
                            setActionBarTitleRes(R.string.title_all_songs);
                            showFragmentWithId("TAG_ALL_MUSIC", R.id.content_frame, FragmentAll.class.getName(), R.id.fragment_home, bundle);
                            break;
                        case 4:
                            // Entries 4, 5 and 7 reuse the all-music fragment with types 4, 3 and
                            // 2 respectively and keep the current title.
                            bundle.putInt("type", 4);
                            showFragmentWithId("TAG_ALL_MUSIC", R.id.content_frame, FragmentAll.class.getName(), R.id.fragment_home, bundle);
                            break;
                        case 5:
                            bundle.putInt("type", 3);
                            showFragmentWithId("TAG_ALL_MUSIC", R.id.content_frame, FragmentAll.class.getName(), R.id.fragment_home, bundle);
                            break;
                        case 7:
                            bundle.putInt("type", 2);
                            showFragmentWithId("TAG_ALL_MUSIC", R.id.content_frame, FragmentAll.class.getName(), R.id.fragment_home, bundle);
                            break;
                        case 6:
                            setActionBarTitleRes(R.string.title_playlist);
                            showFragmentWithId("TAG_PLAYLIST", R.id.content_frame, FragmentPlaylist.class.getName(), R.id.fragment_home, bundle);
                            break;
                        case 18:
                            setActionBarTitleRes(R.string.title_video);
                            showFragmentWithId("TAG_VIDEO_TRACK", R.id.content_frame, FragmentAllVideoData.class.getName(), R.id.fragment_home, bundle);
                            break;
                        case 16:
                            setActionBarTitleRes(R.string.title_search_music);
                            showFragmentWithId("TAG_SEARCH_MUSIC", R.id.content_frame, FragmentSearchNew.class.getName(), R.id.fragment_home, bundle);
                            // Entry 16 shows the search fragment and then moves focus into the
                            // search field.
                            focusSearchView();
                            break;
                        case 19:
                            // Without a network connection the cloud entry only shows a toast;
                            // currentMenuId has already been set to 19 at this point.
                            if (!NetworkUtils.isOnline(this)) {
                                showToastRes(R.string.info_lose_internet);
                            } else {
                                setActionBarTitleRes(R.string.title_hot_music);
                                showFragmentWithId("TAG_CLOUD_MUSIC", R.id.content_frame, FragmentCloudMusic.class.getName(), R.id.fragment_home, bundle);
                            }
                            break;
                        case 10:
                            this.currentMenuId = 1;//keep the home item selected after leaving this screen
                            // The settings screen is started from inside the callback, so it opens
                            // once showInterstitialEvery5 calls onComplete.
                            this.showInterstitialEvery5(new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(SmartMainActivity.this, SmartSettingActivity.class);
                                    ActivityTransition.start(SmartMainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, intent);
                                }
                            });
                            break;
                        case 11:
                            // Entries that open another activity or picker reset currentMenuId to
                            // home, so choosing the same entry again later is handled as a new
                            // selection rather than a drawer close.
                            this.currentMenuId = 1;
                            this.showInterstitialEvery5(new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(SmartMainActivity.this, SmartEqualizerActivity.class);
                                    ActivityTransition.start(SmartMainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, false, intent);
                                }
                            });
                            break;
                        case 13:
                            this.currentMenuId = 1;
                            ArrayList<ThemeItem> themeItems = musicManager.getThemes();
                            if (themeItems != null && themeItems.size() > 0) {
                                // Records where the current theme sits in the theme list before
                                // the theme screen opens; indexOf yields -1 when it is not in the
                                // list.
                                musicManager.setSelectedThemeIndex(themeItems.indexOf(musicManager.getCurrentTheme(this)));
                            }
                            this.showInterstitialEvery5(new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(SmartMainActivity.this, SmartThemeActivity.class);
                                    ActivityTransition.start(SmartMainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, true, intent);
                                }
                            });
                            break;
                        case 14:
                            this.currentMenuId = 1;
                            this.showInterstitialEvery5(new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(SmartMainActivity.this, SmartSocialActivity.class);
                                    ActivityTransition.start(SmartMainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, false, intent);
                                }
                            });
                            break;
                        case 15:
                            this.currentMenuId = 1;
                            this.showInterstitialEvery5(new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    Intent intent = new Intent(SmartMainActivity.this, SmartSleepModeActivity.class);
                                    ActivityTransition.start(SmartMainActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, false, intent);
                                }
                            });
                            break;
                        case 17:
                            this.currentMenuId = 1;
                            // When checkPermission returns false the gallery is opened directly;
                            // when it returns true the photo options are shown, both with request
                            // code 10.
                            if (!PermissionUtil.checkPermission(SmartMainActivity.this)) {
                                openGallery(10);
                            } else {
                                showPhotoOptions(10);
                            }
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onPlaylistChanged() {
        // Only the home fragment is refreshed here; wider refreshes happen in onSongListChanged
        // and onPlayerActionReceived.
        if (homeFragment != null) {
            homeFragment.refreshData();
        }
    }

    @Override
    public void onSongListChanged() {
        // After the home fragment, the mini player is redrawn for the current song (a null song
        // leaves it unchanged) and every DBFragment in fragments reloads its data.
        this.onPlaylistChanged();
        Song currentTrack = PlayQueueManager.getInstance().getCurrentSong();
        this.showTrackInfo(currentTrack);
        if (fragments != null && fragments.size() > 0) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof DBFragment) {
                    DBFragment dBFragment = (DBFragment) fragment;
                    dBFragment.refreshData();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first collapses an expanded search view, then lets handleBackPress unwind fragment
        // state; only when neither consumes it does the default key handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchView != null && !searchView.isIconified()) {
                closeSearch();
                return true;
            }
            if (handleBackPress()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean handleBackPress() {
        // Checked in order: the video fragment's own back handling, closing a playlist detail
        // view, leaving a track-group detail, and finally popping any content fragment back to
        // home. The result is false only when none applied, which lets the caller fall back to the
        // default behaviour.
        boolean res = false;
        FragmentAllVideoData videoFragment = (FragmentAllVideoData) getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_TRACK");
        if (videoFragment != null && videoFragment.handleBackPressed()) {
            res = true;
        } else {
            FragmentPlaylist playlistFragment = (FragmentPlaylist) getSupportFragmentManager().findFragmentByTag("TAG_PLAYLIST");
            if (playlistFragment != null && playlistFragment.closeDetailView()) {
                this.setDrawerLocked(false);
                setActionBarTitleRes(R.string.title_playlist);
                res = true;
            } else {
                FragmentTrackInGroup fragmentTrackInGroup = (FragmentTrackInGroup) getSupportFragmentManager().findFragmentByTag("TAG_DETAIL_TRACK");
                if (fragmentTrackInGroup != null) {
                    setDrawerLocked(false);
                    // The detail fragment reports the menu id it was opened from, so leaving it
                    // restores that entry's highlight rather than jumping to home.
                    currentMenuId = fragmentTrackInGroup.getMenuId();
                    popFragment(null);
                    highlightMenuItem(currentMenuId);
                    res = true;
                } else if (popFragment(null)) {
                    // Popping a content fragment returns to the home state: search visible,
                    // elevation restored, id 1 highlighted, drawer unlocked and the home title.
                    setSearchVisible(true);
                    setActionBarElevation();
                    currentMenuId = 1;//set back flag to Home fragment
                    highlightMenuItem(currentMenuId);
                    setDrawerLocked(false);
                    setActionBarTitleRes(R.string.title_home);
                    res = true;
                }
            }
        }
        return res;
    }

    public void highlightMenuItem(int id) {
        // Closing the open drawer here means every selection path also dismisses the drawer.
        if (drawerLayout.isDrawerOpen(leftLayout)) {
            drawerLayout.closeDrawer(leftLayout);
        }
        if (menuItems != null && menuItems.size() > 0) {
            for (final DrawerItem itemView : menuItems) {
                // Every entry whose id matches is selected and all others are cleared, so entries
                // sharing an id would all light up together.
                if (itemView.getId() == id) {
                    itemView.setSelected(true);
                } else {
                    itemView.setSelected(false);
                }
            }
        }
    }

    public void addMenuItem(final DrawerItem item) {
        menuItems.add(item);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Items appear in the drawer in the order they are added, each stretched to the menu
        // width.
        leftMenuLayout.addView(item.getRootView(), leftParams);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click forwards the item's id, so the id set on the DrawerItem decides which
                // branch of selectDrawerItem runs.
                selectDrawerItem(item.getId());
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            // The toggle's indicator state is synced after the activity's state restore has
            // finished.
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            // Forwarded so the toggle can adjust to the new configuration.
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onAppExit() {
        super.onAppExit();
        // The player-started flag is cleared before releasing anything.
        AppSettings.setPlayerStarted(SmartMainActivity.this, false);
        try {
            MediaPlayer mediaPlayer = PlayQueueManager.getInstance().getMediaPlayer();
            // The queue and favorites managers are released only when no MediaPlayer exists; if
            // one does, both stay alive. Any exception while checking is logged and ignored.
            if (mediaPlayer == null) {
                PlayQueueManager.getInstance().release();
                FavoritesManager.getInstance().release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu is kept so setSearchVisible can show or hide the search item later; this
        // activity receives the search callbacks.
        optionsMenu = menu;
        setupSearchView(menu, R.id.action_search, this);
        return true;
    }

    public void setSearchVisible(boolean enabled) {
        // Before the options menu exists this is a no-op, so an early call does not restore
        // visibility later.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.action_search).setVisible(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets first refusal; when it consumes the item this method returns true
        // without further checks.
        if (!drawerToggle.onOptionsItemSelected(item)) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                int lockedMode = drawerLayout.getDrawerLockMode(leftLayout);
                // With the drawer locked closed the home button acts as back. With it unlocked the
                // button opens the drawer, and any other lock mode falls through to the
                // superclass.
                if (lockedMode == DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    return handleBackPress();
                } else if (lockedMode == DrawerLayout.LOCK_MODE_UNLOCKED) {
                    if (!drawerLayout.isDrawerOpen(leftLayout)) {
                        drawerLayout.openDrawer(leftLayout);
                    }
                    return true;
                }
            } else if (id == R.id.action_search) {
                if (searchView != null) {
                    // Tapping the search action expands the search view instead of letting the
                    // superclass handle it.
                    searchView.setIconified(false);
                }
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Class implementing DrawerListener interface providing methods for events when Drawer's state has changed
     *
     * @see DrawerLayout.DrawerListener
     */
    private class DrawerStateListener implements DrawerLayout.DrawerListener {
        @Override
        public void onDrawerOpened(View drawerView) {
            // Each drawer event is forwarded to the toggle; opening shows the original title and
            // closing shows the saved one, then the options menu is rebuilt.
            drawerToggle.onDrawerOpened(drawerView);
            drawerTitleHelper.showOriginalTitle();
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            drawerToggle.onDrawerClosed(drawerView);
            drawerTitleHelper.showSavedTitle();
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // Slide progress is passed on so the toggle can follow the drawer's position.
            drawerToggle.onDrawerSlide(drawerView, slideOffset);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            drawerToggle.onDrawerStateChanged(newState);
        }
    }

    /**
     * Helper class managing title change
     */
    private class DrawerTitleHelper {
        /**
         * The action bar is read when the helper is created in initDrawer, after setupToolbar has
         * run in onSettingsLoaded.
         */
        private final ActionBar actionBar = getSupportActionBar();
        private CharSequence originalTitle;
        private CharSequence savedTitle;

        public void enableHomeUp() {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            // Both titles start as the activity title, and nothing here assigns savedTitle again,
            // so open and close set the same text.
            savedTitle = originalTitle = getTitle();
        }

        public void showSavedTitle() {
            actionBar.setTitle(savedTitle);
        }

        public void showOriginalTitle() {
            actionBar.setTitle(originalTitle);
        }
    }

    private FragmentSearchNew findSearchFragment() {
        // Returns null whenever the search fragment is not currently added under its tag.
        return (FragmentSearchNew) getSupportFragmentManager().findFragmentByTag("TAG_SEARCH_MUSIC");
    }

    @Override
    public void onSearchQueryChanged(String query) {
        FragmentCloudMusic fragmentCloudMusic = (FragmentCloudMusic) getSupportFragmentManager().findFragmentByTag("TAG_CLOUD_MUSIC");
        // While the cloud fragment is shown, typing does not search; cloud searches only run on
        // submit.
        boolean cloudModeEnable = fragmentCloudMusic != null;
        if (!cloudModeEnable) {
            this.searchInBackground(query);
        }
    }

    @Override
    public void onSearchQuerySubmitted(final String query) {
        FragmentCloudMusic fragmentCloudMusic = (FragmentCloudMusic) getSupportFragmentManager().findFragmentByTag("TAG_CLOUD_MUSIC");
        boolean cloudModeEnable = fragmentCloudMusic != null;
        if (!cloudModeEnable) {
            // Outside cloud mode a submit runs the same background search as typing; in cloud mode
            // a non-empty query is passed to the cloud fragment.
            this.searchInBackground(query);
        } else {//in cloud mode, pass a non-empty query to the cloud fragment
            if (!StringUtils.isEmpty(query)) {
                FragmentCloudMusic hotMusicFragment = (FragmentCloudMusic) getSupportFragmentManager().findFragmentByTag("TAG_CLOUD_MUSIC");
                if (hotMusicFragment != null) {
                    hotMusicFragment.search(query);
                }
            }
        }
    }

    private void searchInBackground(final String query) {
        // Empty queries are ignored; otherwise the search runs on the shared TaskExecutor
        // executor, away from the UI thread.
        if (!StringUtils.isEmpty(query)) {
            TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // Whether to search videos or audio is decided when the task runs, from
                    // whether the video fragment is present at that moment.
                    boolean searchVideo = getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_TRACK") != null;
                    if (searchVideo) {
                        searchVideoTracks(query);
                    } else {
                        searchAudioTracks(query);
                    }
                }
            });
        }
    }

    private void searchAudioTracks(final String query) {
        // The library search runs on the background thread and its results are handed to the UI
        // thread.
        final ArrayList results = musicManager.searchTracks(query);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If the search screen is not open, selecting entry 16 creates it, and the
                // fragment is looked up again afterwards so the results can be shown on it.
                if (findSearchFragment() == null) {
                    selectDrawerItem(16);
                }
                FragmentSearchNew fragmentSearch = findSearchFragment();
                if (fragmentSearch != null) {
                    fragmentSearch.showTracks(results);
                }
            }
        });
    }

    private void searchVideoTracks(final String query) {
        // Results are delivered only if the video fragment is still present on the UI thread;
        // otherwise they are dropped.
        final ArrayList results = musicManager.searchVideos(SmartMainActivity.this, query);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentAllVideoData fragmentAllVideoData = (FragmentAllVideoData) getSupportFragmentManager()
                        .findFragmentByTag("TAG_VIDEO_TRACK");
                if (fragmentAllVideoData != null) {
                    fragmentAllVideoData.showVideos(results);
                }
            }
        });
    }

    @Override
    public void onSearchModeChanged() {
        // Three modes: with the cloud fragment shown only the hint changes; with the video
        // fragment shown a video search starts and the title and hint switch to video; otherwise
        // the local search screen is opened or reused and loaded.
        boolean cloudModeEnable = getSupportFragmentManager().findFragmentByTag("TAG_CLOUD_MUSIC") != null;
        if (cloudModeEnable) {
            if (searchEditText != null) {
                searchEditText.setHint(R.string.title_search_music);
            }
        } else {
            FragmentAllVideoData videoTracksFragment = (FragmentAllVideoData) getSupportFragmentManager().findFragmentByTag("TAG_VIDEO_TRACK");
            if (videoTracksFragment != null) {
                videoTracksFragment.startSearch();
                setActionBarTitleRes(R.string.title_search_video);
                if (searchEditText != null) {
                    searchEditText.setHint(R.string.title_search_video);
                }
            } else {
                // A track-group detail fragment is popped before the search entry is selected so
                // the search fragment replaces it.
                if (findSearchFragment() == null) {
                    FragmentTrackInGroup groupFragment = (FragmentTrackInGroup) getSupportFragmentManager().findFragmentByTag("TAG_DETAIL_TRACK");
                    if (groupFragment != null) {
                        groupFragment.getMenuId();
                        popFragment(null);
                    }
                    selectDrawerItem(16);
                }
                FragmentSearchNew fragmentSearch = findSearchFragment();
                if (fragmentSearch != null) {
                    // The search fragment loads its tracks whether it was just created or was
                    // already shown.
                    fragmentSearch.loadTracks();
                }
                setActionBarTitleRes(R.string.title_search_music);
                if (searchEditText != null) {
                    searchEditText.setHint(R.string.title_search_music);
                }
            }
        }
    }

    /**
     * No action is taken when the service reports idle.
     */
    @Override
    public void onServiceIdle() {
    }

    @Override
    protected void onDestroy() {
        // References to the pending track and the four image option sets are released after the
        // activity is destroyed.
        super.onDestroy();
        pendingTrack = null;
        musicCoverOptions = null;
        videoCoverOptions = null;
        headerOptions = null;
        circleCoverOptions = null;
    }

    @Override
    public void onPlayStateChanged(boolean play) {
        // The icon shows pause while playing and play otherwise, then the bar is redrawn for the
        // current song.
        playButton.setText(Html.fromHtml(getString(play ? R.string.icon_pause : R.string.icon_play)));
        Song playingTrack = PlayQueueManager.getInstance().getCurrentSong();
        showTrackInfo(playingTrack);
        // Only a start of playback clears the loading spinner; a pause leaves it as it is.
        if (play) {
            setLoadingState(false);
        }
    }

    @Override
    public void onPlaybackStopped() {
        // Only the icon is reset; the bar keeps showing the last track.
        playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
    }


    @Override
    public void onBufferingStarted() {
        // Shows the current cover and swaps the controls for the spinner. onPlayStateChanged(true)
        // or onBufferingFinished clears the spinner again.
        Song track = PlayQueueManager.getInstance().getCurrentSong();
        updateCoverArt(track);
        setLoadingState(true);
    }

    public void setLoadingState(boolean loading) {
        // The null check covers calls made before initSmallPlayer has run. The controls become
        // INVISIBLE rather than GONE, so they keep their space and the bar layout does not shift
        // while the spinner shows.
        if (loadingBar != null) {
            loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            playLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            nextLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
            prevLayout.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void updateCoverArt(Song track) {
        // The all-music list is refreshed first so it can reflect the new track, even when the
        // track itself is null.
        FragmentAll allMusicFragment = (FragmentAll) getSupportFragmentManager().findFragmentByTag("TAG_ALL_MUSIC");
        if (allMusicFragment != null) {
            allMusicFragment.refreshSongs();
        }
        if (track != null) {
            circleSongText.setText(track.getTitle());
            String path = track.getImagePath();
            // Same path rule as showTrackInfo: non-http paths get a file scheme, and the circle
            // and header images are loaded from it before returning.
            if (!StringUtils.isEmpty(path)) {
                if (!path.startsWith("http")) {
                    path = "file://" + path;
                }
                ImageLoader.getInstance().displayImage(path, circleSongImage, circleCoverOptions);
                ImageLoader.getInstance().displayImage(path, coverImage, headerOptions);
                return;
            } else {
                Uri uri = track.getAlbumArtUri();
                // Unlike the mini player, the album-art URI is used here for online tracks as
                // well; a failed load puts the default circle image back, while the header image
                // has no such listener.
                if (uri != null) {
                    path = uri.toString();
                    AppLogger.debug(logTag, "========>uri=" + path);
                    ImageLoader.getInstance().displayImage(path, circleSongImage, circleCoverOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            super.onLoadingFailed(imageUri, view, failReason);
                            circleSongImage.setImageResource(R.drawable.ic_circle_music_default);
                        }
                    });
                    ImageLoader.getInstance().displayImage(path, coverImage, headerOptions);
                    return;
                }
            }
        }
        // Reached when the track is null or has neither an image path nor an album-art URI, so
        // both images fall back to their defaults.
        circleSongImage.setImageResource(R.drawable.ic_circle_music_default);
        coverImage.setImageResource(R.drawable.music_header_bg);
    }

    @Override
    public void onPlaybackError() {
    }

    @Override
    public void onPositionChanged(int currentPosition) {
        Song playingTrack = PlayQueueManager.getInstance().getCurrentSong();
        // A position of 0 or less, or no current song, leaves the bar untouched.
        if (currentPosition > 0 && playingTrack != null) {
            // Position as a percentage of duration: 45000 of 180000 gives 0.25 * 100 = 25, the
            // same 0..100 scale the seek listener reads back.
            int percent = (int) ((float) currentPosition / playingTrack.getDuration() * 100);
            smallSeekBar.setProgress(percent);
        }
    }

    @Override
    public void onBufferingFinished() {
        // Hides the spinner and shows the playback controls again.
        setLoadingState(false);
    }

    @Override
    public void onModeChanged() {
    }

    @Override
    public void onPlayerActionReceived(String action, String param) {
        super.onPlayerActionReceived(action, param);
        // Favorite changes go to the history fragment first, then every other fragment in
        // fragments reloads its data, then the home fragment refreshes.
        if (action.equalsIgnoreCase(".action.ACTION_ADD_FAVORITE") || action.equalsIgnoreCase(".action.ACTION_REMOVE_FAVORITE")) {
            FragmentHistory fragmentFavoriteList = (FragmentHistory) getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
            if (fragmentFavoriteList != null) {
                fragmentFavoriteList.onFavoriteAction(action, param);
            }
            if (fragments != null && fragments.size() > 0) {
                for (Fragment fragment : fragments) {
                    if (!(fragment instanceof FragmentHistory)) {
                        DBFragment dBFragment = (DBFragment) fragment;
                        dBFragment.refreshData();
                    }
                }
            }
            this.onPlaylistChanged();
        } else if (action.equalsIgnoreCase(".action.ACTION_HISTORY")) {
            // A history event only reloads the history fragment if it is shown.
            FragmentHistory fragment = (FragmentHistory) getSupportFragmentManager().findFragmentByTag("TAG_HISTORY");
            if (fragment != null) {
                fragment.refreshData();
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_ADD_TO_PLAYLIST") || action.equalsIgnoreCase(".action.ACTION_DELETE_TO_PLAYLIST")) {
            FragmentPlaylist fragment = (FragmentPlaylist) getSupportFragmentManager().findFragmentByTag("TAG_PLAYLIST");
            if (fragment != null) {
                // A playlist delete removes the track named by param from the shown playlist
                // fragment, while an add reloads it; in both cases the home fragment refreshes
                // afterwards.
                if (action.equalsIgnoreCase(".action.ACTION_DELETE_TO_PLAYLIST")) {
                    fragment.removeTrack(param);
                } else {
                    fragment.refreshData();
                }
            }
            this.onPlaylistChanged();
        }
    }

    public void openTrackGroup(final String param) {
        // The group detail is shown under the tag that handleBackPress and onSearchModeChanged
        // look for, with param passed through to showFragmentNamed.
        showFragmentNamed("TAG_DETAIL_TRACK", R.id.content_frame, FragmentTrackInGroup.class.getName(), param, new Bundle());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the bar outside the controls opens the full listen screen.
            case R.id.layout_child_listen:
                openListenScreen();
                break;
            case R.id.btn_small_play:
                // The queue is restored before toggling so that, with nothing current, the toggle
                // acts on the track the bar shows.
                restorePlaybackQueue();
                sendAction(".action.TOGGLE_PLAYBACK");
                break;
            case R.id.btn_small_next:
                sendAction(".action.NEXT");
                break;
            case R.id.btn_small_prev:
                sendAction(".action.PREVIOUS");
                break;
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Regaining a connection reloads the banner; losing it changes nothing here.
        if (connected) {
            loadFacebookBanner();
        }
    }
}
