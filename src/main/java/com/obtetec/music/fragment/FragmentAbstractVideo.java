/*
 * Shows a list of videos, either the full video list (type 7) or the favorites (type 8), as picked
 * by the "type" argument. onShow starts loadVideos only once. loadVideos fetches a copy of the
 * manager's list on the data executor and passes it to showVideos on the UI thread. showVideos
 * rebuilds the adapter and wires the item and favorite clicks. A favorite toggle ends in
 * updateVideo, which asks the parent FragmentAllVideoData to refresh, and refreshData then either
 * redraws the rows or reloads them. For type 7, a floating menu offers sort options; picking one
 * sorts on the task executor and then reloads.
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
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.obtetec.music.R;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.SmartVideoActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;

import java.util.ArrayList;

import unnamed.AppLogger;
import unnamed.AppSettings;
import unnamed.ActionCallback;
import unnamed.MenuConfig;
import unnamed.TaskExecutor;
import unnamed.Video;
import unnamed.VideoListAdapter;

public class FragmentAbstractVideo extends DBFragment implements MenuConfig {

    public static final String TAG = FragmentAbstractVideo.class.getSimpleName();

    /**
     * Set in initViews. While it is still null the views are not built, so onShow, loadVideos and
     * reload do nothing.
     */
    private SmartMainActivity activity;

    // videos shown in the list
    private ArrayList<Video> videos;

    // ui
    private TextView noResultView;
    private ListView videoList;
    private FloatingActionMenu menu;

    // video adapter
    private VideoListAdapter adapter;

    // params
    private int type;


    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_videos, container, false);
    }

    @Override
    public void initViews() {
        // get activity
        activity = ((SmartMainActivity) getActivity());

        videoList = (ListView) rootView.findViewById(R.id.list_videos);
        // Universal Image Loader pauses loading thumbnails while the list is scrolled or flung,
        // and resumes when it stops.
        videoList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        menu = (FloatingActionMenu) rootView.findViewById(R.id.btn_menu);

        // The divider color and the menu icon tint need theme settings and are skipped without
        // them. The menu button colors below are applied either way.
        if (activity.themeSettings != null) {
            // update list
            videoList.setDivider(new ColorDrawable(activity.themeSettings.getDividerColor()));
            videoList.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));

            Drawable more = activity.getResources().getDrawable(R.drawable.ic_more_horiz_white_36dp);
            // SRC_ATOP tints the opaque pixels of the white icon with the theme's icon color and
            // keeps its shape.
            more.setColorFilter(activity.themeSettings.getIconColor(), PorterDuff.Mode.SRC_ATOP);
            menu.getMenuIconView().setImageDrawable(more);
        }
        // update menu
        menu.setMenuButtonColorNormal(activity.accentColor);
        menu.setMenuButtonColorPressed(activity.accentColor);
        menu.setMenuButtonColorRipple(activity.getResources().getColor(R.color.db_ripple_material_dark));

        // no result
        noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
        noResultView.setTypeface(activity.regularTypeface);
        noResultView.setTextColor(activity.textHeadlineColor);

        // sort menu
        addSortButtons();

        // A fragment that is already on screen when its views are built loads at once. Otherwise
        // loading waits for a later onShow call.
        if (isVisibleToUser()) {
            this.onShow();
        }
    }

    @Override
    public void onShow() {
        super.onShow();

        // The loaded flag is set before the load starts, so repeated onShow calls never queue a
        // second load. A parent's tab selection is one such repeated call. Later reloads go
        // through reload or refreshData instead.
        if (!isDataLoaded()) {
            if (activity != null) {
                this.setDataLoaded(true);

                this.loadVideos();
            }
        }
    }

    private void loadVideos() {
        if (activity != null) {
            // Only the full list (type 7) shows the sort menu and type 8 hides it. Any other type
            // leaves the menu as the layout defines it.
            if (type == 7) {
                menu.setVisibility(View.VISIBLE);
            } else if (type == 8) {
                menu.setVisibility(View.GONE);
            }

            TaskExecutor.getInstance().getDataExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // A type other than 7 or 8 leaves list null, and showVideos shows that as the
                    // no-result view.
                    ArrayList<Video> list = null;

                    if (type == 7) {
                        list = activity.musicManager.getVideoList();
                    } else if (type == 8) {
                        list = activity.musicManager.getFavoriteVideos();
                    }

                    // Cloning gives this screen its own ArrayList. showVideos can then clear it
                    // later without emptying the manager's list, and later changes to the
                    // manager's list do not change what is shown.
                    final ArrayList<Video> finalList = list != null ? (ArrayList<Video>) list.clone() : null;
                    // Views may only be touched on the UI thread, so the result is posted back
                    // there.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            showVideos(finalList);
                        }
                    });
                }
            });


        }
    }

    /**
     * Only type 7 gets sort buttons, one mini button per entry of list_sort. The entry's index is
     * the sort position passed to sortVideos.
     */
    private void addSortButtons() {
        if (type == 7) {
            // add sort button
            String[] listSort = activity.getResources().getStringArray(R.array.list_sort);

            final int length = listSort.length;
            for (int i = 0; i < length; i++) {
                FloatingActionButton sortButton = new FloatingActionButton(activity);
                sortButton.setColorNormal(activity.accentColor);
                sortButton.setColorPressed(activity.getResources().getColor(R.color.db_ripple_material_dark));
                sortButton.setButtonSize(FloatingActionButton.SIZE_MINI);
                sortButton.setLabelText(listSort[i]);
                menu.addMenuButton(sortButton);
                sortButton.setLabelColors(activity.accentColor, activity.accentColor, activity.getResources().getColor(R.color.db_ripple_material_dark));
                if (activity.themeSettings != null) {
                    sortButton.setLabelTextColor(activity.themeSettings.getIconColor());
                }

                // The loop index is copied into a final local so each listener keeps its own sort
                // position. For example, the third label passes 2.
                final int position = i;
                sortButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menu.isOpened()) {
                            menu.close(false);
                        }
                        // The manager's own list is handed over to be sorted, not a copy.
                        sortVideos(activity.musicManager.getVideoList(), position);
                    }
                });
            }
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, type stays 0, which matches neither 7 nor 8. No sort buttons are
            // added and the no-result view is shown.
            type = bundle.getInt("type");
        }
    }


    /**
     * Only the full list reloads here, and only after initViews has run. Any exception during the
     * reload is printed, not thrown to the caller.
     */
    public void reload() {
        try {
            if (this.type == 7) {
                if (activity != null) {
                    loadVideos();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showVideos(final ArrayList<Video> videos) {
        // The adapter is detached first so the list stops drawing rows from the old list, which is
        // cleared just below.
        videoList.setAdapter(null);
        // clean old list
        if (this.videos != null) {
            this.videos.clear();
            this.videos = null;
        }

        this.videos = videos;

        // A null or empty list shows the no-result text and hides the list. A non-empty list does
        // the opposite.
        noResultView.setVisibility((videos != null && videos.size() > 0) ? View.GONE : View.VISIBLE);
        // update view
        videoList.setVisibility((videos != null && videos.size() > 0) ? View.VISIBLE : View.GONE);

        // No adapter is built for an empty list, so the field keeps its earlier value, or null if
        // none was ever built. refreshData relies on that null case.
        if (videos != null && videos.size() > 0) {
            // update view
            adapter = new VideoListAdapter(activity, videos, activity.boldTypeface, activity.regularTypeface, activity.videoCoverOptions);
            videoList.setAdapter(adapter);
            adapter.setActionListener(new VideoListAdapter.VideoActionListener() {
                @Override
                public void onItemClick(final Video video) {
                    // close search view
                    activity.closeSearch();

                    if (menu.isOpened()) {
                        menu.close(false);
                    }
                    // The stop action is sent before the video screen is started.
                    activity.sendAction(".action.STOP");

                    // The playing list is its own copy, so later reloads that clear this screen's
                    // list leave it intact.
                    final ArrayList<Video> list = (ArrayList<Video>) videos.clone();
                    TaskExecutor.getInstance().getDataExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            activity.musicManager.setPlayingVideos(list);

                            int finalIndex = 0;
                            int size = list.size();
                            // Videos are matched by id. If none matches, the index stays 0 and the
                            // first video is used. For example, tapping the fourth of five entries
                            // gives index 3.
                            for (int i = 0; i < size; i++) {
                                if (list.get(i).getVideoId() == video.getVideoId()) {
                                    finalIndex = i;
                                    break;
                                }
                            }

                            AppLogger.debug(TAG, "=============>finalIndex=" + finalIndex + "==>size=" + (list != null ? list.size() : 0));

                            final int index = finalIndex;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The video screen gets the position inside the list just
                                    // passed to setPlayingVideos.
                                    Intent intent = new Intent(activity, SmartVideoActivity.class);
                                    intent.putExtra("index", index);
                                    activity.startActivity(intent);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFavoriteClick(final Video video) {
                    // close search view
                    activity.closeSearch();

                    if (menu.isOpened()) {
                        menu.close(false);
                    }
                    // isMarked decides which way the toggle goes. The mark itself changes only in
                    // the callback, after the manager reports completion.
                    if (video.isMarked()) {
                        activity.musicManager.removeFavoriteVideo(activity, video.getVideoId(), new ActionCallback() {
                            @Override
                            public void onComplete() {
                                updateVideo(video, false);
                            }
                        });
                    } else {
                        activity.musicManager.addFavoriteVideo(activity, video, new ActionCallback() {
                            @Override
                            public void onComplete() {
                                updateVideo(video, true);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sets the mark on the same Video object the adapter shows, stores the new state, then asks
     * the parent FragmentAllVideoData, if this fragment sits in one, to refresh its data.
     */
    private void updateVideo(Video video, boolean isFavorite) {
        video.setMarked(isFavorite);

        // update db
        activity.musicManager.saveVideoFavorite(video, isFavorite);

        // update UI
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof FragmentAllVideoData) {
            ((FragmentAllVideoData) fragment).refreshData();
        }
    }

    /**
     * Type 7 keeps the same Video objects, so redrawing the adapter shows the changed marks. Other
     * types reload, because a favorite change adds or removes rows. With no favorites, type 8 has
     * no adapter, so adding the first favorite reloads through the else branch. Nothing happens
     * before initViews, while noResultView is null.
     */
    @Override
    public void refreshData() {
        if (noResultView != null) {
            if (adapter != null) {
                if (type == 7) {
                    adapter.notifyDataSetChanged();
                } else {
                    loadVideos();
                }
            } else {
                if (type == 8) {
                    loadVideos();
                }
            }
            noResultView.setVisibility((videos != null && videos.size() > 0) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The chosen position is saved as the sort setting first. The loading indicator stays up until
     * the sort finishes on the task executor. The list reloads only when the sort returns true.
     */
    public void sortVideos(final ArrayList<Video> playlist, final int position) {
        AppSettings.setVideoSortType(activity, position);

        activity.showLoading();
        TaskExecutor.getInstance().getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final boolean sorted = activity.musicManager.sortVideos(activity, playlist, position);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideLoading();
                        if (sorted) {
                            // reload video
                            loadVideos();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases this screen's list. That list is a copy, so the manager's list is not touched.
        super.onDestroy();
        // clean old list
        if (this.videos != null) {
            this.videos.clear();
            this.videos = null;
        }
    }
}
