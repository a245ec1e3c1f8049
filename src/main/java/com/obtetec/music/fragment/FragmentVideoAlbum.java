/*
 * Shows video folders from musicManager.getVideoFolders in a grid. Tapping a folder replaces the
 * grid with a list of that folder's videos and a back button, and handleBackPress reverses the
 * switch. The back button's visibility is the only record of which mode is showing: VISIBLE means
 * a folder's videos are open. Folders load once, guarded by the DBFragment data-loaded flag.
 * Tapping a video sends ".action.STOP", stores a copy of the folder's videos as the playing list
 * and starts SmartVideoActivity with that video's index. Favorite toggles update the Video only
 * after musicManager's callback completes.
 */
package com.obtetec.music.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.obtetec.music.R;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.SmartVideoActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;

import java.util.ArrayList;

import unnamed.VideoListAdapter;
import unnamed.VideoGroupAdapter;
import unnamed.MenuConfig;
import unnamed.Video;
import unnamed.VideoFolder;
import unnamed.ActionCallback;

public class FragmentVideoAlbum extends DBFragment implements MenuConfig {

    public static final String TAG = FragmentVideoAlbum.class.getSimpleName();

    private SmartMainActivity activity;
    private VideoListAdapter videoAdapter;

    private ListView listVideos;
    private TextView tvNoResult;
    private FloatingActionButton btnBack;
    private GridView gridAlbum;

    /**
     * Created in setAlbums; refreshData notifies it together with videoAdapter.
     */
    private VideoGroupAdapter albumAdapter;

    private ArrayList<VideoFolder> albums;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_video, container, false);
    }

    @Override
    public void initViews() {
        activity = (SmartMainActivity) getActivity();

        gridAlbum = (GridView) rootView.findViewById(R.id.grid_album);
        listVideos = (ListView) rootView.findViewById(R.id.list_videos);

        listVideos.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        gridAlbum.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        if (activity.themeSettings != null) {
            listVideos.setDivider(new ColorDrawable(activity.themeSettings.getDividerColor()));
            listVideos.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
        }

        btnBack = (FloatingActionButton) rootView.findViewById(R.id.btn_back);
        if(activity.themeSettings != null) {
            listVideos.setDivider(new ColorDrawable(activity.themeSettings.getDividerColor()));
            listVideos.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));

            Drawable backIcon = activity.getResources().getDrawable(R.drawable.ic_replay_white_36dp);
            backIcon.setColorFilter(activity.themeSettings.getIconColor(), PorterDuff.Mode.SRC_ATOP);
            btnBack.setImageDrawable(backIcon);
        }
        btnBack.setColorNormal(activity.accentColor);
        btnBack.setColorPressed(activity.accentColor);
        btnBack.setColorRipple(activity.getResources().getColor(R.color.db_ripple_material_dark));
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleBackPress();
            }

        });

        tvNoResult = (TextView) rootView.findViewById(R.id.tv_no_result);
        tvNoResult.setTypeface(activity.regularTypeface);
        tvNoResult.setTextColor(activity.textHeadlineColor);
        // When not visible, loading is left to a later loadData call.
        if (isVisibleToUser()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // Nothing is reloaded while isDataLoaded reports true, so an open folder's list is not
        // replaced.
        if (!isDataLoaded() && activity != null) {
            // The flag is set before the folders are fetched, so a repeated call during setAlbums
            // does not load twice.
            setDataLoaded(true);
            setAlbums(activity.musicManager.getVideoFolders());
        }
    }

    private void showAlbumVideos(VideoFolder album) {
        // Showing btnBack marks the open-folder state that handleBackPress checks.
        btnBack.setVisibility(View.VISIBLE);
        gridAlbum.setVisibility(View.GONE);
        // The empty message switches to the video text here; handleBackPress switches it back to
        // the album text.
        tvNoResult.setText(R.string.info_no_video);
        setVideos(album.getVideos());
    }

    public boolean handleBackPress() {
        // Returns true when it closed a folder list, so the caller can skip its own back handling;
        // it returns false when the grid is already showing or before initViews has created the
        // button.
        if (btnBack != null && btnBack.getVisibility() == View.VISIBLE) {
            listVideos.setVisibility(View.GONE);
            tvNoResult.setText(R.string.info_no_album);
            btnBack.setVisibility(View.GONE);
            tvNoResult.setVisibility(albums != null && albums.size() > 0 ? View.GONE : View.VISIBLE);
            gridAlbum.setVisibility(albums != null && albums.size() > 0 ? View.VISIBLE : View.GONE);
            return true;
        }
        return false;
    }

    private void setAlbums(ArrayList<VideoFolder> albums) {
        // The adapter is detached before the previous list is cleared, so the grid is never bound
        // to an emptied list.
        gridAlbum.setAdapter(null);
        if (this.albums != null) {
            this.albums.clear();
            this.albums = null;
        }
        this.albums = albums;
        if (this.albums != null && this.albums.size() > 0) {
            tvNoResult.setVisibility(View.GONE);

            // Two columns with three margins: e.g. a 1080 px screen and a 32 px dialog_margin give
            // (1080 - 96) / 2 = 492 px per item.
            int itemWidth = (activity.getScreenWidth() - activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin)
                    * 3) / 2;

            albumAdapter = new VideoGroupAdapter(activity, albums, activity.boldTypeface, activity.regularTypeface, activity.imageOptions, itemWidth);
            gridAlbum.setAdapter(albumAdapter);
            albumAdapter.setActionListener(new VideoGroupAdapter.GroupActionListener() {

                @Override
                public void onGroupClick(VideoFolder album) {
                    showAlbumVideos(album);
                }
            });

        } else {
            tvNoResult.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshData() {
        // Only notifies whichever adapters exist; it does not fetch folders again.
        if (albumAdapter != null) {
            albumAdapter.notifyDataSetChanged();
        }

        if (videoAdapter != null) {
            videoAdapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("unchecked")
    private void setVideos(final ArrayList<Video> videos) {
        // The previous folder's adapter is detached before the visibility and the new adapter are
        // set.
        listVideos.setAdapter(null);
        tvNoResult.setVisibility(videos != null && videos.size() > 0 ? View.GONE : View.VISIBLE);
        listVideos.setVisibility(videos != null && videos.size() > 0 ? View.VISIBLE : View.GONE);

        if (videos != null && videos.size() > 0) {
            videoAdapter = new VideoListAdapter(activity, videos, activity.boldTypeface, activity.regularTypeface, activity.videoCoverOptions);
            listVideos.setAdapter(videoAdapter);
            videoAdapter.setActionListener(new VideoListAdapter.VideoActionListener() {

                @Override
                public void onItemClick(Video video) {
                    activity.sendAction(".action.STOP");
                    Intent intent = new Intent(activity, SmartVideoActivity.class);
                    // indexOf returns the first position of an equal video in this folder's list.
                    intent.putExtra("index", videos.indexOf(video));
                    // A shallow copy, so the playing list keeps the same Video objects but its own
                    // ordering.
                    activity.musicManager.setPlayingVideos((ArrayList<Video>) videos.clone());
                    activity.startActivity(intent);

                }

                @Override
                public void onFavoriteClick(final Video video) {
                    // isMarked decides between remove and add; the Video itself changes only in
                    // the completion callback.
                    if (video.isMarked()) {
                        activity.musicManager.removeFavoriteVideo(activity, video.getVideoId(), new ActionCallback() {

                            @Override
                            public void onComplete() {
                                setVideoFavorite(video, false);
                            }
                        });
                    } else {
                        activity.musicManager.addFavoriteVideo(activity, video, new ActionCallback() {

                            @Override
                            public void onComplete() {
                                setVideoFavorite(video, true);
                            }
                        });
                    }

                }
            });

        }
    }

    private void setVideoFavorite(Video video, boolean favorite) {
        video.setMarked(favorite);
        activity.musicManager.saveVideoFavorite(video, favorite);
        // Only a FragmentAllVideoData parent is refreshed; with any other parent, or none, only
        // this Video and its saved favorite state change.
        Fragment parent = getParentFragment();
        if (parent != null && parent instanceof FragmentAllVideoData) {
            ((FragmentAllVideoData) parent).refreshData();
        }
    }

}
