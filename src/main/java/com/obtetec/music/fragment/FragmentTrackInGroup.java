/*
 * Shows the songs of the current music source (an album, folder or playlist taken from
 * activity.musicManager) in a parallax list whose header shows the song count and the first song's
 * cover. initViews builds the header before loadData because showTracks attaches headerView as the
 * parallax view and updateHeader writes into its views. The tracks list is shared by the list,
 * shuffle play, sorting and the song options menu. Sorting hands that same list to
 * musicManager.sortSongs on a background executor and, if it reports success, only notifies the
 * adapter back on the UI thread. Track taps and the shuffle button replace the play queue with a
 * copy of the songs before starting playback.
 */
package com.obtetec.music.fragment;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fatihturker.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.poliveira.apps.parallaxlistview.ParallaxListView;
import com.obtetec.music.R;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.MaterialDesignIconView;

import java.util.ArrayList;
import java.util.Random;

import unnamed.SongAdapter;
import unnamed.MenuConfig;
import unnamed.SearchTrackListener;
import unnamed.PlayQueueManager;
import unnamed.Album;
import unnamed.Folder;
import unnamed.Playlist;
import unnamed.Song;
import unnamed.BaseListAdapter;
import unnamed.TaskExecutor;
import unnamed.StringUtils;

public class FragmentTrackInGroup extends DBFragment implements View.OnClickListener, MenuConfig, SearchTrackListener {

    public static final String TAG = FragmentTrackInGroup.class.getSimpleName();

    /**
     * Used only by playShuffle to pick the starting song; onDestroy sets it to null.
     */
    private Random random = new Random();

    private SmartMainActivity activity;
    private ParallaxListView listTracks;
    private RelativeLayout headerView;
    private TextView tvNumberSong,tvNoResult;
    private ImageView playlistImage, bgImage;

    /**
     * The list last passed to showTracks; null or empty when the source had no songs. The same
     * reference is handed to SongAdapter, sortSongs and showSongOptions.
     */
    private ArrayList<Song> tracks;

    private BaseListAdapter adapter;
    /**
     * Holds whatever getCurrentSource returned at the last loadData, so getMenuId reflects the
     * last load rather than the manager's current state.
     */
    private Object source;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_track_in_group, container, false);
    }

    @Override
    public void initViews() {
        activity = (SmartMainActivity) getActivity();
        listTracks = (ParallaxListView) rootView.findViewById(R.id.list_tracks);
        // Both flags set means image loading pauses while the list is dragged and while it flings.
        listTracks.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // Without theme settings the list keeps its default divider.
        if (activity.themeSettings != null) {
            listTracks.setDivider(new ColorDrawable(activity.themeSettings.getDividerColor()));
            listTracks.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
        }

        tvNoResult = (TextView) rootView.findViewById(R.id.tv_no_result);
        tvNoResult.setTypeface(activity.regularTypeface);
        tvNoResult.setTextColor(activity.textHeadlineColor);

        // Must run before loadData: showTracks sets headerView as the parallax view, and
        // updateHeader fills its text and images.
        setupHeaderView();

        loadData();

    }

    private void setupHeaderView() {
        // Inflated with no parent because it is attached to the list through setParallaxView, not
        // added to a container.
        headerView = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.item_header_detail_playlist, null);

        tvNumberSong = (TextView) headerView.findViewById(R.id.tv_number_song);
        tvNumberSong.setTypeface(activity.regularTypeface);
        tvNumberSong.setTextColor(activity.accentColor);

        playlistImage = (ImageView) headerView.findViewById(R.id.img_playlist);
        bgImage = (ImageView) headerView.findViewById(R.id.img_bg);

        FloatingActionButton fabPlay = (FloatingActionButton) headerView.findViewById(R.id.fb_play);
        MaterialDesignIconView playBtn = (MaterialDesignIconView) headerView.findViewById(R.id.btn_play);
        fabPlay.setOnClickListener(this);
        fabPlay.setColorNormal(activity.accentColor);
        fabPlay.setColorPressed(activity.accentColor);


        FloatingActionButton fabSort = (FloatingActionButton) headerView.findViewById(R.id.fb_sortby);
        MaterialDesignIconView sortBtn = (MaterialDesignIconView) headerView.findViewById(R.id.btn_sortby);
        fabSort.setOnClickListener(this);
        fabSort.setColorNormal(activity.accentColor);
        fabSort.setColorPressed(activity.accentColor);

        if (activity.themeSettings != null) {
            playBtn.setTextColor(activity.themeSettings.getIconColor());
            sortBtn.setTextColor(activity.themeSettings.getIconColor());
        }

    }

    @Override
    public void loadData() {

        source = activity.musicManager.getCurrentSource();
        ArrayList<Song> data = null;
        // A null source, or one that is none of the three checked types, leaves data null, so
        // showTracks shows the no-result text and hides the list.
        if (source != null) {
            if (source instanceof Album) {
                data = ((Album) source).getSongs();
            } else if (source instanceof Folder) {
                data = ((Folder) source).getSongs();
            } else if (source instanceof Playlist) {
                data = ((Playlist) source).getSongs();
            }

        }

        showTracks(data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        random = null;
    }

    @SuppressWarnings("unchecked")
    private void showTracks(ArrayList<Song> tracks) {
        this.tracks = tracks;
        // Example: null or an empty list gives the no-result text VISIBLE and the list GONE; three
        // songs give the reverse.
        tvNoResult.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
        if(tracks != null && tracks.size() > 0) {
            updateHeader();
            listTracks.setVisibility(View.VISIBLE);
            // A new adapter is built on each call, and adapter keeps the latest one for refresh
            // and onTrackClick.
            SongAdapter tracksAdapter = new SongAdapter(activity, tracks, activity.boldTypeface, activity.regularTypeface, activity.musicCoverOptions);
            listTracks.setParallaxView(headerView);
            listTracks.setAdapter(tracksAdapter);
            tracksAdapter.setListener(this);
            adapter = tracksAdapter;
        } else {
            listTracks.setVisibility(View.GONE);
        }

    }

    public void updateHeader() {
        // Returns quietly if the header views have not been created yet, for instance before
        // setupHeaderView has run.
        if(activity == null || tvNumberSong == null || bgImage == null || playlistImage == null) {
            return;
        }


        // Both the singular- and plural-named format resources are passed with the count, and the
        // result is written into tvNumberSong.
        activity.setCountText(R.string.format_number_music, R.string.format_number_musics, (tracks != null ? tracks.size() : 0), tvNumberSong);

        // Header art always comes from the first track; showTracks only calls this with a
        // non-empty list, and refreshData does not call it, so re-sorting does not change the
        // header.
        Song song = tracks.get(0);
        String path = song.getImagePath();
        if (!StringUtils.isEmpty(path)) {
            if (!path.startsWith("http")) {
                path = "file://" + path;
            }
            ImageLoader.getInstance().displayImage(path, playlistImage, activity.circleCoverOptions);
            ImageLoader.getInstance().displayImage(path, bgImage, activity.headerOptions);

        } else {
            // Fallback to the song's album art URI. Only the circle image gets a failure listener
            // that puts in the default icon; bgImage relies on headerOptions.
            Uri uri = song.getAlbumArtUri();
            if(uri != null) {
                String uriString = uri.toString();
                ImageLoader.getInstance().displayImage(uriString, playlistImage, activity.circleCoverOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        super.onLoadingFailed(imageUri, view, failReason);
                        playlistImage.setImageResource(R.drawable.ic_circle_music_default);
                    }
                });
                ImageLoader.getInstance().displayImage(uriString, bgImage, activity.headerOptions);
            } else {
                // No image path and no album art URI: both images use the bundled defaults.
                playlistImage.setImageResource(R.drawable.ic_circle_music_default);
                bgImage.setImageResource(R.drawable.music_header_bg);
            }
        }

    }

    @Override
    public void refreshData() {
        // The adapter is only notified, not rebuilt; this also calls activity.onPlaylistChanged on
        // every refresh.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if(tvNoResult != null) {
            tvNoResult.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
        }
        activity.onPlaylistChanged();
    }

    @Override
    public void onClick(View view) {
        // Only the two header buttons register this listener; any other id is ignored.
        switch (view.getId()) {
            case R.id.fb_play:
                playShuffle();
                break;

            case R.id.fb_sortby:
                showSortDialog();
                break;
        }
    }

    public void showSortDialog() {
        MaterialDialog.a builder = new MaterialDialog.a(activity);
        // A primaryDarkColor of 0 is treated as unset and that builder call is skipped.
        if (activity.primaryDarkColor != 0) {
            builder.k(activity.primaryDarkColor);
        }

        builder.a(R.string.title_sort);

        builder.b(activity.textHeadlineColor);
        builder.f(R.array.list_sort);
        builder.l(activity.textBodyColor);
        builder.i(activity.accentColor);
        builder.g(R.string.title_cancel);

        builder.a(true);
        builder.a(activity.regularTypeface, activity.regularTypeface);
        builder.a(new MaterialDialog.b() {
            @Override
            public void a(MaterialDialog dialog) {
                super.a(dialog);

            }


        });
        builder.a(new MaterialDialog.c() {
            @Override
            public void a(MaterialDialog dialog, View view, int position, CharSequence value) {
                // The sort mode is the index of the entry chosen from R.array.list_sort.
                sortTracks(position);

            }
        });

        MaterialDialog dialog = builder.a();
        dialog.show();

    }

    public void sortTracks(final int sortMode) {
        // Loading is shown before the task is queued and hidden on the UI thread whatever the
        // outcome.
        activity.showLoading();
        // sort on a background thread, then refresh the list on the UI thread
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {

            // Starts false and stays false for fewer than two tracks; e.g. with one track the
            // loading indicator appears and hides with no refresh.
            public boolean sorted;

            @Override
            public void run() {
                if (tracks != null && tracks.size() >= 2) {
                    sorted = activity.musicManager.sortSongs(tracks, sortMode);
                }

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        activity.hideLoading();

                        if (sorted) {
                            refreshData();
                            // After the refresh, the list is returned to its first row 100 ms
                            // later.
                            listTracks.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    listTracks.setSelection(0);
                                }
                            }, 100);

                        }
                    }
                });
            }
        });
    }

    private void playShuffle() {
        if (tracks != null && tracks.size() > 0) {
            // nextInt(size) gives 0 to size-1, e.g. 0–4 for five tracks, so any song can be the
            // first played.
            int i = random.nextInt(tracks.size());
            // ArrayList.clone is a shallow copy: the queue gets its own list of the same Song
            // objects, so later sorting of tracks does not reorder it.
            PlayQueueManager.getInstance().setQueue((ArrayList<Song>) tracks.clone());
            activity.playSong(tracks.get(i), true);
        }
    }

    /**
     * Maps the source type to the drawer id of its kind: Album 5, Folder 7, Playlist 4 (artist),
     * anything else 1 (home). For the three known types it also sets the action bar title.
     */
    public int getMenuId() {
        if (source == null) {
            return 1;
        }
        if (source instanceof Album) {
            activity.setActionBarTitleRes(R.string.title_album);
            return 5;
        }
        if (source instanceof Folder) {
            activity.setActionBarTitleRes(R.string.title_folder);
            return 7;
        }
        if (source instanceof Playlist) {
            activity.setActionBarTitleRes(R.string.title_artist);
            return 4;
        }
        return 1;
    }

    @Override
    public void onTrackClick(Song song) {
        // The queue is built from the adapter's items rather than tracks. adapter is non-null here
        // because this listener is only set on an adapter that is then stored in that field.
        PlayQueueManager.getInstance().setQueue((ArrayList<Song>) adapter.getItems().clone());
        activity.playSong(song, true);
    }

    @Override
    public void onFavoriteChanged(Song song, boolean favorite) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (activity != null) {
            // Adding sends the action alone; removing also sends the song id as a string.
            if (favorite) {
                activity.sendPlayerAction(".action.ACTION_ADD_FAVORITE");
            } else {
                activity.sendPlayerBroadcast(".action.ACTION_REMOVE_FAVORITE", String.valueOf(song.getId()));
            }
        }
    }

    @Override
    public void onMenuClick(View anchor, Song song) {
        // Passes this fragment and the full tracks list along with the tapped song.
        activity.showSongOptions(anchor, this, song, tracks);
    }


}
