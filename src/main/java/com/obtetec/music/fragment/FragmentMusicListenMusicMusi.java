/*
 * Shows the playing song: title, artist, a favorite heart, a playlist button, an ad and the album
 * art turning on a disk. onShow and updateCurrentTrack read the current song from PlayQueueManager
 * and fill the views. The needsAnimationReset flag decides whether the art is reloaded and a new
 * rotation started, or whether the running rotation is only frozen or resumed through isSeeking.
 * The rotation built in startRotation reads isSeeking and pausedElapsed on every frame, so
 * resetPlayback, markSeeking and updateCurrentTrack steer it by setting those fields. Favorites
 * are the songs in playlist 1, checked through the activity's music manager.
 */
package com.obtetec.music.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtetec.music.R;
import com.obtetec.music.SmartListenActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.MaterialDesignIconView;

import unnamed.ActionCallback;
import unnamed.MenuConfig;
import unnamed.NetworkUtils;
import unnamed.PlayQueueManager;
import unnamed.Song;
import unnamed.StringUtils;

public class FragmentMusicListenMusicMusi extends DBFragment implements
		View.OnClickListener, MenuConfig {
	public static final String TAG = FragmentMusicListenMusicMusi.class
			.getSimpleName();
	private RotateAnimation diskAnimation;
	/**
	 * needsAnimationReset asks the next updateCurrentTrack to reload the art and restart the
	 * rotation; isSeeking freezes the running rotation at its current angle.
	 */
	private boolean needsAnimationReset, isSeeking;
	private ImageView albumArt;
	private DisplayImageOptions displayOptions;
	private TextView titleView, artistView;
	private RelativeLayout diskLayout;
	private SmartListenActivity activity;
	private MaterialDesignIconView favoriteIcon;
	/**
	 * Elapsed animation time kept while frozen; 0 means no freeze point has been taken yet.
	 */
	private long pausedElapsed = 0;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_player_listen_music,
				container, false);
	}

	@Override
	public void initViews() {
		activity = (SmartListenActivity) getActivity();
		albumArt = (ImageView) rootView.findViewById(R.id.img_track);
		diskLayout = (RelativeLayout) rootView.findViewById(R.id.layout_disk);
		titleView = (TextView) rootView.findViewById(R.id.tv_current_song);
		artistView = (TextView) rootView.findViewById(R.id.tv_current_singer);
		// setup text
		titleView.setTypeface(activity.boldTypeface);
		titleView.setTextColor(activity.textHeadlineColor);
		artistView.setTypeface(activity.regularTypeface);
		artistView.setTextColor(activity.textBodyColor);
		// load ad
		loadAd(activity, AdSize.MEDIUM_RECTANGLE);
		// favorite icon
		favoriteIcon = (MaterialDesignIconView) rootView
				.findViewById(R.id.icon_favorite);
		favoriteIcon.setOnClickListener(this);
		favoriteIcon.setTextColor(activity.textHeadlineColor);
		// playlist icon
		rootView.findViewById(R.id.icon_add_playlist).setOnClickListener(this);
		activity.setIconTintById(R.id.icon_add_playlist,
				activity.textHeadlineColor, R.drawable.ic_playlist_white_48dp,
				false);

		// display options
		displayOptions = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(false)
				.showImageOnLoading(R.drawable.ic_disk)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new RoundedBitmapDisplayer(1000))
				.considerExifParams(true).build();
		// Set before the first show, so the first track update starts a rotation.
		needsAnimationReset = true;
		// If the fragment is already visible when its views are built, the first load runs now;
		// the data-loaded flag keeps a later onShow from repeating it.
		if (isVisibleToUser()) {
			onShow();
		}
	}

	@Override
	public void onShow() {
		super.onShow();
		if (!(activity == null) && !isDataLoaded()) {
			setDataLoaded(true);
			updateCurrentTrack(false);
		}
	}

	@Override
	public void refreshAd() {
		super.refreshAd();
		if (!(activity == null)) {
			loadAd(activity, AdSize.MEDIUM_RECTANGLE);
		}
	}

	@Override
	public void updateVisibility() {
		if (!(activity == null)) {
			boolean isPlaying = PlayQueueManager.getInstance().isPlaying();
			// The ad is visible only while nothing plays and an ad view has been added.
			if (!(adLayout == null) && adLayout.getChildCount() > 0) {
				adLayout.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
			}
			if (!(diskLayout == null)) {
				// When online, not playing and with an ad present, the disk is hidden and the ad
				// takes its place; in every other case the disk shows.
				if (NetworkUtils.isOnline(activity) && !isPlaying
						&& !(adLayout == null) && adLayout.getChildCount() > 0) {
					diskLayout.setVisibility(View.INVISIBLE);
				} else {
					diskLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void showDisk() {
		super.showDisk();
		if (diskLayout != null) {
			diskLayout.setVisibility(View.VISIBLE);
		}
	}

	public void resetPlayback() {
		this.needsAnimationReset = true;
		this.isSeeking = false;
	}

	public void markSeeking() {
		this.needsAnimationReset = true;
		this.isSeeking = true;
	}

	public void updateCurrentTrack(boolean isNextOrPrevious) {
		if (!(activity == null)) {
			// A next or previous track change always shows the disk; other updates recompute disk
			// and ad visibility.
			if (isNextOrPrevious) {
				showDisk();
			} else {
				updateVisibility();
			}
			Song song = PlayQueueManager.getInstance().getCurrentSong();
			if (song != null) {
				boolean isFav = activity.musicManager.isInPlaylist(1, song.getId());
				favoriteIcon.setText(Html.fromHtml(activity
						.getString(isFav ? R.string.icon_heart
								: R.string.icon_heart_outline)));
				artistView.setSelected(true);
				titleView.setSelected(true);
				String artist = song.getArtist();
				titleView.setText(String.format(
						activity.getString(R.string.format_current_song),
						song.getTitle()));
				artistView.setText(String.format(
						activity.getString(R.string.format_current_singer),
						song.getArtist()));

				// An empty artist or the literal "<unknown>" is shown as the localized unknown
				// title.
				if (!(StringUtils.isEmpty(artist))
						&& !(artist.equalsIgnoreCase("<unknown>"))) {
					artistView.setText(String.format(
							activity.getString(R.string.format_current_singer),
							song.getArtist()));
				} else {
					artistView.setText(String.format(
							activity.getString(R.string.format_current_singer),
							activity.getString(R.string.title_unknown)));
				}
				// A reset reloads the art and starts a new rotation; otherwise only the freeze
				// state of the running rotation changes.
				if (this.needsAnimationReset) {
					if (!StringUtils.isEmpty(song.getPath())) {
						loadAlbumArt();
						long duration = song.getDuration();
						// The flag stays set when the duration is 0 or less, so a later update
						// tries again.
						if (duration > 0) {
							this.needsAnimationReset = false;
							startRotation(duration);
						}
					} else {
						String imageUrl = song.getAlbumArtUri() != null ? song.getAlbumArtUri().toString() : null;
						if (!StringUtils.isEmpty(imageUrl)
								&& !song.isArtLoadFailed()) {
							// Here the flag is cleared before the duration check, so a remote song
							// without a duration gets its art but no rotation and no retry.
							this.needsAnimationReset = false;
							ImageLoader.getInstance().displayImage(imageUrl,
									albumArt, displayOptions,
									new SimpleImageLoadingListener() {
										@Override
										public void onLoadingFailed(
												String imageUri, View view,
												FailReason failReason) {
											super.onLoadingFailed(imageUri,
													view, failReason);
											// The failure is stored on the song, so later updates
											// skip this URL and show the disk image.
											song.setArtLoadFailed(true);
											albumArt.setImageResource(R.drawable.ic_disk);
										}
									});
							long duration = song.getDuration();
							if (duration > 0) {
								startRotation(duration);
							}
						} else {
							albumArt.setImageResource(R.drawable.ic_disk);
						}
					}
				} else {
					// Without a reset, a next or previous update resumes the rotation and any
					// other update freezes it; freezing clears pausedElapsed so the next frame
					// takes a fresh freeze point.
					isSeeking = !isNextOrPrevious;
					if (isSeeking) {
						pausedElapsed = 0;
					}
				}
			}
		}
	}

	private void startRotation(long trackDuration) {
		if (diskAnimation != null) {
			albumArt.clearAnimation();
			diskAnimation.cancel();
			diskAnimation = null;
		}
		// One full turn per 30 s of track: 200000 ms gives 6 turns, 2160 degrees, while a track
		// under 30 s gives 0 turns and no visible rotation.
		int turns = (int) (trackDuration / 30000.0f);
		final float end = 360 * turns;// 360 degrees for rotation
		int startPosition = 0;
		// A freeze point of an earlier rotation does not carry over to this one.
		pausedElapsed = 0;
		try {
			MediaPlayer player = PlayQueueManager.getInstance().getMediaPlayer();
			if (player != null) {
				// The rotation starts at the player's position, and starts frozen if the player is
				// not playing.
				startPosition = player.getCurrentPosition();
				isSeeking = !player.isPlaying();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final int startFrom = startPosition;
		// starts at the current playback position and stays frozen while paused
		diskAnimation = new RotateAnimation(0, end, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f) {
			private boolean started;

			@Override
			public boolean getTransformation(long currentTime,
					Transformation outTransformation) {
				if (!started) {
					started = true;
					// Moving the start time back by startFrom makes the first frame look as if
					// startFrom ms had passed: 60000 ms into a 200000 ms track with 6 turns, the
					// disk starts 30% through, at 648 degrees.
					setStartTime(currentTime - startFrom);
				}
				// While frozen, the elapsed time is taken once and the start time is re-pinned to
				// it on every frame, so the angle holds. Once isSeeking turns false, the last
				// pinned start time stays, and the rotation goes on from the same angle.
				if (isSeeking && (pausedElapsed == 0)) {
					pausedElapsed = currentTime - getStartTime();
				}
				if (isSeeking) {
					setStartTime(currentTime - pausedElapsed);
				}
				return super.getTransformation(currentTime, outTransformation);
			}
		};
		// The animation spans the whole track, so its angle follows playback.
		diskAnimation.setDuration(trackDuration);
		albumArt.startAnimation(diskAnimation);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		displayOptions = null;
		if (diskAnimation != null) {
			diskAnimation.cancel();
			diskAnimation = null;
		}
	}

	@Override
	public void onClick(View v) {
		final Song song = PlayQueueManager.getInstance().getCurrentSong();
		switch (v.getId()) {
		case R.id.icon_add_playlist:
			if (song != null) {
				activity.showPlaylistChooser(song, new ActionCallback() {
					@Override
					public void onComplete() {
						activity.sendPlayerAction(".action.ACTION_ADD_TO_PLAYLIST");
					}
				});
			}
			break;
		case R.id.icon_favorite:
			if (song != null) {
				boolean isFavorite = activity.musicManager.isInPlaylist(1,
						song.getId());
				// The heart toggles membership of playlist 1; the icon changes and the player is
				// told only in the completion callback.
				if (!isFavorite) {
					activity.addSongToPlaylist(song, new ActionCallback() {

						@Override
						public void onComplete() {
							favoriteIcon.setText(Html
									.fromHtml(getString(R.string.icon_heart)));
							activity.sendPlayerAction(".action.ACTION_ADD_FAVORITE");
						}
					});
				} else {
					activity.musicManager.removeSongFromPlaylist(activity, song, 1,
							new ActionCallback() {
								@Override
								public void onComplete() {
									favoriteIcon
											.setText(Html
													.fromHtml(getString(R.string.icon_heart_outline)));
									activity.sendPlayerBroadcast(
											".action.ACTION_REMOVE_FAVORITE",
											String.valueOf(song.getId()));
								}
							});
				}
			}
			break;
		}
	}

	@Override
	public void refreshData() {
		super.refreshData();
		// Runs only once the views exist; it refreshes the heart and makes the next track update
		// restart the rotation.
		if (favoriteIcon != null) {
			Song song = PlayQueueManager.getInstance().getCurrentSong();
			if (song != null) {
				boolean isFavorite = activity.musicManager.isInPlaylist(1,
						song.getId());
				favoriteIcon
						.setText(Html.fromHtml(getString(isFavorite ? R.string.icon_heart
								: R.string.icon_heart_outline)));
			}
			resetPlayback();
		}
	}

	public void loadAlbumArt() {
		if (albumArt != null) {
			Song song = PlayQueueManager.getInstance().getCurrentSong();
			String path = song.getImagePath();
			if (!StringUtils.isEmpty(path)) {
				// Local paths get a file scheme so the image loader can read them; any path
				// starting with http is passed unchanged.
				if (!path.startsWith("http")) {
					path = "file://" + path;
				}
				ImageLoader.getInstance().displayImage(path, albumArt,
						displayOptions);
			} else {
				// Without an image path the album art URI is tried, then the default disk image.
				Uri albumArtUri = song.getAlbumArtUri();
				if (albumArtUri != null) {
					String imageUrl = albumArtUri.toString();
					ImageLoader.getInstance().displayImage(imageUrl, albumArt,
							displayOptions);
				} else {
					albumArt.setImageResource(R.drawable.ic_disk);
				}
			}
		}
	}
}
