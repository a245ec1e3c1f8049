/*
 * Runs the now-playing screen: a three-page pager (playlist, current song, quote), transport
 * buttons, a seek slider, and shuffle and repeat toggles. View setup waits for onSettingsLoaded.
 * If the play queue is empty or has no current song, that method leaves the screen at once;
 * otherwise it builds the views from the inherited theme colours. User actions go out as action
 * strings through sendAction and its variants. PlaybackListener callbacks update the play glyph,
 * the times, the slider, the spinner and the pages, and currentSong is re-read from
 * PlayQueueManager on each play-state change. Leaving goes through handleBackPress, which shows an
 * interstitial on the first exit and then finishes or returns to the main screen.
 */
package com.obtetec.music;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.obtetec.music.fragment.FragmentMusicListSongsMusi;
import com.obtetec.music.fragment.FragmentMusicListenMusicMusi;
import com.obtetec.music.fragment.FragmentMusicQuoteMusi;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.CircularProgressBar;
import com.obtetec.music.theme.view.LinePageIndicator;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.SliderView;

import java.util.ArrayList;

import unnamed.ActionCallback;
import unnamed.ActivityTransition;
import unnamed.AppSettings;
import unnamed.NetworkUtils;
import unnamed.PlaybackListener;
import unnamed.PlayQueueManager;
import unnamed.Song;
import unnamed.TitledPagerAdapter;

public class SmartListenActivity extends SmartFragmentActivity implements OnClickListener, PlaybackListener, SmartFragmentActivity.ConnectivityListener {
	public final static String TAG = SmartListenActivity.class.getSimpleName();
	private ViewPager viewPager;
	private TitledPagerAdapter pagerAdapter;
	private LinePageIndicator pageIndicator;
	private TextView currentTimeView;
	private TextView durationView;
	private SliderView seekBar;
	private MaterialDesignIconView playButton;
	private MaterialDesignIconView nextButton;
	private MaterialDesignIconView prevButton;
	private CircularProgressBar progressBar;
	private ImageView shuffleButton;
	private ImageView repeatButton;
	private ArrayList<String> pageTitles;
	private Menu optionsMenu;
	private FragmentMusicListSongsMusi songsFragment;
	private FragmentMusicListenMusicMusi musicFragment;
	private FragmentMusicQuoteMusi quoteFragment;
	private ArrayList<Song> playlist;
	public Song currentSong;
	public DisplayImageOptions musicCoverOptions;
	/**
	 * Read from the boolean intent extra "type"; when true, leaving this screen just finishes it
	 * instead of opening the main screen.
	 */
	private boolean typeExtra;
	private RelativeLayout controlLayout;
	private LinearLayout contentLayout;
	/**
	 * Two placements for the control bar: pinned to the parent's bottom, or placed above the ad
	 * layout. The -1 and -2 used below are MATCH_PARENT and WRAP_CONTENT.
	 */
	private RelativeLayout.LayoutParams bottomLayoutParams, adLayoutParams;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music_player);
		Intent data = getIntent();
		if (data != null) {
			typeExtra = data.getBooleanExtra("type", false);
		}
		currentScreen = "PlayerScreen";
		loadSettings();
	}

	/**
	 * Builds the whole screen here rather than in onCreate, using theme fields inherited from the
	 * base activity (accentColor, textBodyColor, themeSettings, typefaces).
	 */
	@Override
	public void onSettingsLoaded() {
		super.onSettingsLoaded();
		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(backIcon);
		musicManager.attach(this);
		playlist = PlayQueueManager.getInstance().getQueue();
		currentSong = PlayQueueManager.getInstance().getCurrentSong();
		// With no queue or no current song there is nothing to show. The screen finishes directly
		// when no theme is loaded; otherwise it leaves through handleBackPress so the usual
		// interstitial and navigation apply.
		if (playlist == null || playlist.size() == 0 || currentSong == null) {
			if (themeSettings == null)
				finish();
			else
				handleBackPress();
		} else {
			updateSongInfo();
			// pageTitles must exist before setupPager adds the three titles.
			pageTitles = new ArrayList<String>();
			initFragmentList();
			musicCoverOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_rec_music_default).resetViewBeforeLoading(false)
					.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
			viewPager = (ViewPager) findViewById(R.id.pager);
			pageIndicator = (LinePageIndicator) findViewById(R.id.indicator);
			pageIndicator.setUnselectedColor(textBodyColor);
			pageIndicator.setSelectedColor(accentColor);
			progressBar = (CircularProgressBar) findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.VISIBLE);
			controlLayout = (RelativeLayout) findViewById(R.id.layout_control);
			contentLayout = (LinearLayout) findViewById(R.id.layout_content);
			currentTimeView = (TextView) findViewById(R.id.tv_current_time);
			currentTimeView.setTypeface(lightTypeface);
			currentTimeView.setTextColor(textBodyColor);
			durationView = (TextView) findViewById(R.id.tv_duration);
			durationView.setTypeface(lightTypeface);
			durationView.setTextColor(textBodyColor);
			// Must run before updatePlayState, which writes to playButton.
			initControlButtons();
			seekBar = (SliderView) findViewById(R.id.seekBar1);
			seekBar.setProcessColor(accentColor);
			seekBar.setBackgroundColor(textBodyColor);
			seekBar.setOnValueChangedListener(new SliderView.OnValueChangedListener() {
				@Override
				public void onValueChanged(int value) {
					// Ignored when no song is current. Example: slider value 25 on a duration of
					// 240000 gives 25 * 240000 / 100 = 60000 for seekTo.
					if (currentSong != null) {
						// the slider reports a percentage of the song's duration
						int position = (int) (value * currentSong.getDuration() / 100F);
						seekTo(position);
					}
				}
			});
			shuffleButton = (ImageView) findViewById(R.id.cb_shuffle);
			shuffleButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the stored shuffle flag, then re-reads it, so the tint and the SHUFFLE
					// broadcast both reflect the saved value.
					boolean shuffleOn = AppSettings.isShuffleOn(SmartListenActivity.this);
					AppSettings.setShuffleOn(SmartListenActivity.this, !shuffleOn);
					boolean shuffleModeOn = AppSettings.isShuffleOn(SmartListenActivity.this);
					setIconTintById(R.id.cb_shuffle, (shuffleModeOn ? accentColor : textBodyColor), R.drawable.ic_shuffle_grey600_36dp, false);
					sendActionWithBoolean(".action.SHUFFLE", AppSettings.isShuffleOn(SmartListenActivity.this));
				}
			});
			setIconTintById(R.id.cb_shuffle, (AppSettings.isShuffleOn(this) ? accentColor : textBodyColor), R.drawable.ic_shuffle_grey600_36dp, false);
			repeatButton = (ImageView) findViewById(R.id.cb_repeat);
			repeatButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cycles the repeat mode 0, 1, 2, 0; for example, from mode 2 the increment
					// gives 3, which wraps to 0.
					int repeatMode = AppSettings.getRepeatMode(SmartListenActivity.this) + 1;
					if (repeatMode > 2) {
						repeatMode = 0;
					}
					AppSettings.setRepeatMode(SmartListenActivity.this, repeatMode);
					updateRepeatIcon();
					sendActionWithInt(".action.REPEAT", AppSettings.getRepeatMode(SmartListenActivity.this));
				}
			});
			updateRepeatIcon();
			registerPlayerReceiver(this);
			updatePlayState();
			// setupPager relies on viewPager, pageIndicator and pageTitles, which are all assigned
			// above.
			setupPager();
			saveDefaultBackground();
			initBackground();
			AppSettings.setKeepScreenOn(this, true);
			bottomLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
			bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adLayoutParams = new RelativeLayout.LayoutParams(-1, -2);
			adLayoutParams.addRule(RelativeLayout.ABOVE, R.id.layout_ad);
			loadFacebookBanner();
			registerNetworkListener(this);
			// Re-syncs the spinner last from the queue's loading state, overriding what
			// updatePlayState set from isReady.
			setProgressVisible(PlayQueueManager.getInstance().isLoading());
		}
	}

	/**
	 * The play FAB is wired directly, and the next, previous, shuffle and repeat areas are wired
	 * through setRippleClickListener, all to onClick. playButton is the glyph view whose text
	 * shows play or pause. themeSettings must be non-null here.
	 */
	private void initControlButtons() {
		FloatingActionButton fabPlay = (FloatingActionButton) findViewById(R.id.fb_play);
		playButton = (MaterialDesignIconView) findViewById(R.id.btn_play);
		fabPlay.setOnClickListener(this);
		fabPlay.setColorNormal(accentColor);
		fabPlay.setColorPressed(accentColor);
		nextButton = (MaterialDesignIconView) findViewById(R.id.btn_next);
		setRippleClickListener(R.id.layout_next, this);
		setRippleClickListener(R.id.layout_prev, this);
		prevButton = (MaterialDesignIconView) findViewById(R.id.btn_prev);
		setRippleClickListener(R.id.layout_shuffle, this);
		setRippleClickListener(R.id.layout_repeat, this);
		nextButton.setTextColor(accentColor);
		prevButton.setTextColor(accentColor);
		playButton.setTextColor(themeSettings.getIconColor());
	}

	/**
	 * Mode 0 shows the repeat-all icon in the body colour, mode 1 the repeat-one icon in accent
	 * and mode 2 the repeat-all icon in accent; any other value leaves the icon unchanged.
	 */
	private void updateRepeatIcon() {
		int repeatMode = AppSettings.getRepeatMode(SmartListenActivity.this);
		if (repeatMode == 0) {
			setIconTintById(R.id.cb_repeat, textBodyColor, R.drawable.ic_repeat_all_grey600_36dp, false);
		} else if (repeatMode == 1) {
			setIconTintById(R.id.cb_repeat, accentColor, R.drawable.ic_repeat_one_grey600_36dp, false);
		} else if (repeatMode == 2) {
			setIconTintById(R.id.cb_repeat, accentColor, R.drawable.ic_repeat_all_grey600_36dp, false);
		}
	}

	/**
	 * Clears colour filters on the repeat-one and shuffle drawables taken from resources; any
	 * exception is printed and ignored. finishOrGoToMain calls this on every exit.
	 */
	public void clearIconTints() {
		try {
			getResources().getDrawable(R.drawable.ic_repeat_one_grey600_36dp).clearColorFilter();
			getResources().getDrawable(R.drawable.ic_shuffle_grey600_36dp).clearColorFilter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Puts the title and artist in the action bar; does nothing when no song is current.
	 */
	private void updateSongInfo() {
		if (currentSong != null) {
			setActionBarTitle(currentSong.getTitle());
			getSupportActionBar().setSubtitle(currentSong.getArtist());
		}
	}

	// keeps the player controls above the banner while it is shown
	@Override
	public void showAdContainer() {
		super.showAdContainer();
		controlLayout.setLayoutParams(adLayoutParams);
		refreshFragments(true);
	}

	/**
	 * Returns the control bar to the bottom of the screen when no ad is shown.
	 */
	@Override
	public void hideAdContainer() {
		super.hideAdContainer();
		controlLayout.setLayoutParams(bottomLayoutParams);
		refreshFragments(false);
	}

	/**
	 * Adds three pages to the inherited fragments list in the order playlist (0), song (1), quote
	 * (2), with titles added in the same order. The song page is marked visible because it is the
	 * page shown first.
	 */
	private void setupPager() {
		songsFragment = (FragmentMusicListSongsMusi) Fragment.instantiate(this, FragmentMusicListSongsMusi.class.getName(), null);
		fragments.add(songsFragment);
		pageTitles.add(getString(R.string.title_playlist));
		musicFragment = (FragmentMusicListenMusicMusi) Fragment.instantiate(this, FragmentMusicListenMusicMusi.class.getName(), null);
		fragments.add(musicFragment);
		musicFragment.setVisibleToUser(true);
		pageTitles.add(getString(R.string.title_song));
		quoteFragment = (FragmentMusicQuoteMusi) Fragment.instantiate(this, FragmentMusicQuoteMusi.class.getName(), null);
		fragments.add(quoteFragment);
		pageTitles.add(getString(R.string.title_quote));
		pagerAdapter = new TitledPagerAdapter(getSupportFragmentManager(), fragments, pageTitles);
		viewPager.setAdapter(pagerAdapter);
		// The indicator and the pager both start on page 1, the song page, and the pager jumps
		// there without animation.
		pageIndicator.setViewPager(viewPager, 1);
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// Every page must be a DBFragment, because each selected page is cast and told it is
			// shown.
			@Override
			public void onPageSelected(int position) {
				((DBFragment) fragments.get(position)).onShow();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// A limit of 3 covers both neighbours of every page, so none of the three pages is
		// destroyed while swiping.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(1, false);
	}

	/**
	 * Sets the play or pause glyph from the queue, shows the spinner while the queue is not ready,
	 * and fills in the duration; any exception is printed and ignored.
	 */
	private void updatePlayState() {
		try {
			playButton.setText(Html.fromHtml(getString((PlayQueueManager.getInstance().isPlaying() ? R.string.icon_pause : R.string.icon_play))));
			setProgressVisible(!PlayQueueManager.getInstance().isReady());
			durationView.setText(formatDuration(currentSong.getDuration()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_listen, menu);
		optionsMenu = menu;
		// Icons are tinted by position, so menu_listen must keep the alarm item at index 0 and the
		// equalizer at index 1. Without themeSettings the icons stay untinted.
		if (themeSettings != null) {
			Drawable drawable = getResources().getDrawable(R.drawable.ic_equalizer_white_24dp);
			drawable.setColorFilter(themeSettings.getIconColor(), PorterDuff.Mode.SRC_ATOP);
			menu.getItem(1).setIcon(drawable);
			Drawable alarmDrawable = getResources().getDrawable(R.drawable.ic_access_alarm_white_24dp);
			alarmDrawable.setColorFilter(themeSettings.getIconColor(), PorterDuff.Mode.SRC_ATOP);
			menu.getItem(0).setIcon(alarmDrawable);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sleep mode and the equalizer open only from the showInterstitialEvery5 callback; every
		// item, handled or not, still reaches super.
		switch (item.getItemId()) {
			case android.R.id.home:
				handleBackPress();
				break;
			case R.id.action_sleep_mode:
				showInterstitialEvery5(new ActionCallback() {
					@Override
					public void onComplete() {
						Intent intent = new Intent(SmartListenActivity.this, SmartSleepModeActivity.class);
						startActivity(intent);
					}
				});
				break;
			case R.id.action_equalizer:
				showInterstitialEvery5(new ActionCallback() {
					@Override
					public void onComplete() {
						Intent intent = new Intent(SmartListenActivity.this, SmartEqualizerActivity.class);
						ActivityTransition.start(SmartListenActivity.this, R.anim.slide_in_from_right, R.anim.slide_out_to_left, false,
								intent);
					}
				});
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The exit flag lives in musicManager, so the interstitial shows only while that flag is
	 * unset; later exits go straight to finishOrGoToMain.
	 */
	private void handleBackPress() {
		if (!musicManager.isExitConfirmed()) {
			musicManager.setExitConfirmed(true);
			showFacebookInterstitial(new ActionCallback() {
				@Override
				public void onComplete() {
					finishOrGoToMain();
				}
			});
		} else {
			finishOrGoToMain();
		}
	}

	/**
	 * Finishes when the screen was opened with the "type" extra or when the music service is
	 * running; otherwise opens the main screen with a left-to-right slide. Icon tints are cleared
	 * in both cases.
	 */
	private void finishOrGoToMain() {
		if (typeExtra || musicManager.isServiceRunning()) {
			finish();
		} else {
			ActivityTransition.start(this, R.anim.slide_in_from_left, R.anim.slide_out_to_right, true, new Intent(this, SmartMainActivity.class));
		}
		clearIconTints();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBackPress();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Next and previous first tell the song page that nothing is playing, then send their
		// action. Clicks from ids not listed here are ignored.
		switch (v.getId()) {
			case R.id.fb_play:
				sendAction(".action.TOGGLE_PLAYBACK");
				break;
			case R.id.btn_next:
				setMusicPlaying(false);
				sendAction(".action.NEXT");
				break;
			case R.id.btn_prev:
				setMusicPlaying(false);
				sendAction(".action.PREVIOUS");
				break;
		}
	}

	@Override
	public void onPlayStateChanged(boolean playing) {
		// currentSong is re-read so that the duration, title and artist follow whatever track the
		// player now reports.
		playButton.setText(Html.fromHtml(getString((playing ? R.string.icon_pause : R.string.icon_play))));
		currentSong = PlayQueueManager.getInstance().getCurrentSong();
		if (currentSong != null) {
			durationView.setText(formatDuration(currentSong.getDuration()));
		}
		updateSongInfo();
		setMusicPlaying(playing);
	}

	private void setMusicPlaying(boolean playing) {
		if (musicFragment != null) {
			musicFragment.updateCurrentTrack(playing);
		}
	}

	private void refreshMusicFragment() {
		if (musicFragment != null) {
			musicFragment.refreshData();
		}
	}

	@Override
	public void onPlaybackError() {
		showToastRes(R.string.info_play_song_error);
		sendAction(".action.STOP");
		setProgressVisible(false);
	}

	@Override
	public void onPlaybackStopped() {
		// Resets the glyph, the slider and both time labels to zero, then has the song page
		// refresh and markSeeking.
		playButton.setText(Html.fromHtml(getString(R.string.icon_play)));
		seekBar.setValue(0);
		currentTimeView.setText(formatDuration(0L));
		durationView.setText(formatDuration(0L));
		refreshMusicFragment();
		if (musicFragment != null) {
			musicFragment.markSeeking();
		}
	}

	@Override
	public void onPositionChanged(int position) {
		// Ignores position 0 and calls with no current song. Example: position 60000 of a 240000
		// duration gives 60000 / 240000 * 100 = 25 on the slider.
		if (position > 0) {
			if (currentSong != null) {
				currentTimeView.setText(formatDuration((long) position));
				float result = (float) position / currentSong.getDuration() * 100f;
				seekBar.setValue((int) result);
			}
		}
	}

	@Override
	public void onBufferingStarted() {
		// Buffering hides the content behind the spinner, refreshes the song page and loads a new
		// quote.
		setProgressVisible(true);
		refreshMusicFragment();
		if (quoteFragment != null) {
			quoteFragment.loadQuote();
		}
	}

	@Override
	public void onBufferingFinished() {
		setProgressVisible(false);
	}

	/**
	 * Content becomes INVISIBLE rather than GONE, so the layout keeps its space while the spinner
	 * shows; the spinner itself becomes GONE when hidden.
	 */
	private void setProgressVisible(boolean visible) {
		contentLayout.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * An online song is refused while the device is offline. Otherwise, if the song is not already
	 * current, it is made current in the queue. If that fails, the queue is replaced with a
	 * shallow copy of the playlist page's songs and one more attempt is made. PLAY is sent only on
	 * success. The parameter hides the currentSong field.
	 */
	public void playSong(Song currentSong) {
		if (!NetworkUtils.isOnline(this) && currentSong.isOnline()) {
			showToastRes(R.string.info_lose_internet);
		} else {
			Song song = PlayQueueManager.getInstance().getCurrentSong();
			boolean isCurrentSong = song != null && song.getId() == currentSong.getId();
			if (!isCurrentSong) {
				if (PlayQueueManager.getInstance().setCurrentSong(currentSong)) {
					sendAction(".action.PLAY");
				} else if (songsFragment != null) {
					ArrayList<Song> songs = songsFragment.getSongs();
					if (songs != null && songs.size() > 0) {
						PlayQueueManager.getInstance().setQueue((ArrayList<Song>) songs.clone());
						if (PlayQueueManager.getInstance().setCurrentSong(currentSong)) {
							sendAction(".action.PLAY");
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		musicCoverOptions = null;
		if (pageTitles != null) {
			pageTitles.clear();
			pageTitles = null;
		}
	}

	@Override
	public void onModeChanged() {
		updateRepeatIcon();
		setIconTintById(R.id.cb_shuffle, (AppSettings.isShuffleOn(this) ? accentColor : textBodyColor), R.drawable.ic_shuffle_grey600_36dp, false);
	}

	@Override
	public void onPlayerActionReceived(String action, String key) {
		super.onPlayerActionReceived(action, key);
		// Favourite changes arrive as action strings, compared without regard to case, and refresh
		// both the song page and the playlist page.
		if (action.equalsIgnoreCase(".action.ACTION_ADD_FAVORITE") || action.equalsIgnoreCase(".action.ACTION_REMOVE_FAVORITE")) {
			if (musicFragment != null) {
				musicFragment.refreshData();
			}
			if (songsFragment != null) {
				songsFragment.refreshData();
			}
		}
	}

	@Override
	public void onConnectivityChanged(boolean isConnected) {
		// Only a reconnect does anything: the banner is reloaded and each page, cast to
		// DBFragment, refreshes its ad.
		if (isConnected) {
			loadFacebookBanner();
			if (fragments != null && fragments.size() > 0) {
				for (Fragment fragment : fragments) {
					((DBFragment) fragment).refreshAd();
				}
			}
		}
	}

}
