/*
 * Shows one kind of music group in a two-column grid, with the kind chosen by the "type" argument.
 * readArguments stores that type, and initViews maps it to an empty-list message and a filter tag.
 * onShow then calls loadGroups once per data-loaded flag. loadGroups reads, or first loads and
 * then reads, the groups on a background executor, copies them, and hands the copy to showGroups
 * on the UI thread. Clicking a group stores it in the manager and opens its tracks with the filter
 * tag.
 */
package com.obtetec.music.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.obtetec.music.R;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.CircularProgressBar;

import java.util.ArrayList;

import unnamed.AppLogger;
import unnamed.MenuConfig;
import unnamed.MusicGroupAdapter;
import unnamed.Playlist;
import unnamed.TaskExecutor;

public class FragmentGroup extends DBFragment implements MenuConfig {

    public static final String TAG = FragmentGroup.class.getSimpleName();

    private SmartMainActivity activity;
    private GridView gridView;
    private MusicGroupAdapter adapter;
    private TextView emptyView;
    private CircularProgressBar progressBar;

    private ArrayList<Playlist> groups;
    /**
     * -1 when the argument is absent; any value other than 2, 3 or 4 leaves emptyMessageRes at 0
     * and filterTag null.
     */
    private int groupType;
    private int emptyMessageRes;
    private String filterTag;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_group, container, false);
    }

    @Override
    public void initViews() {
        activity = (SmartMainActivity) getActivity();

        gridView = (GridView) rootView.findViewById(R.id.grid_artist);
        // Pauses image loading while the grid scrolls and while it flings.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        emptyView = (TextView) rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(activity.regularTypeface);
        emptyView.setTextColor(activity.textHeadlineColor);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(activity.textHeadlineColor);

        AppLogger.debug(TAG, "=======>mType=" + groupType);
        // Type 4 gives the no-artist message, 3 the no-album message and 2 the no-folder message;
        // all three use the same filter tag.
        if (groupType == 4) {
            emptyMessageRes = R.string.info_no_artist;
            filterTag = "TAG_ALL_MUSIC";
        } else if (groupType == 3) {
            emptyMessageRes = R.string.info_no_album;
            filterTag = "TAG_ALL_MUSIC";
        } else if (groupType == 2) {
            emptyMessageRes = R.string.info_no_folder;
            filterTag = "TAG_ALL_MUSIC";
        }

        if (isVisibleToUser()) {
            onShow();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        if (!isDataLoaded()) {
            if (activity != null) {
                setDataLoaded(true);
                loadGroups();
            }
        }
    }

    /**
     * Stores the group as current in the manager, locks the drawer, titles the action bar with the
     * group name, then opens the track screen with filterTag.
     */
    private void playGroup(Playlist group) {
        activity.musicManager.setCurrentGroup(group);
        activity.setDrawerLocked(true);
        activity.setActionBarTitle(group.getName());
        activity.openTrackGroup(filterTag);
    }

    private void loadGroups() {
        progressBar.setVisibility(View.VISIBLE);
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            private ArrayList<Playlist> loadedGroups;

            @Override
            public void run() {
                ArrayList<Playlist> tempList = activity.musicManager.getGroupsByType(groupType);
                if (tempList == null) {
                    activity.musicManager.loadGroupsByType(activity, groupType);
                    tempList = activity.musicManager.getGroupsByType(groupType);
                }
                if (tempList != null && tempList.size() > 0) {
                    // A shallow copy of a non-empty list; an empty or null result leaves
                    // loadedGroups null, so showGroups shows the empty view.
                    loadedGroups = (ArrayList<Playlist>) tempList.clone();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showGroups(loadedGroups);
                    }
                });
            }
        });
    }

    private void showGroups(ArrayList<Playlist> groups) {
        // The old adapter holds the previous list, which is cleared next; detaching it first keeps
        // the grid from reading an emptied list.
        gridView.setAdapter(null);

        if (this.groups != null) {
            this.groups.clear();
            this.groups = null;
        }

        this.groups = groups;
        if (this.groups != null && this.groups.size() > 0) {
            emptyView.setVisibility(View.GONE);
            int padding = activity.getResources().getDimensionPixelOffset(R.dimen.dialog_margin);
            // Two columns with three paddings: a 1080 px screen and a 24 px padding give (1080 -
            // 72) / 2 = 504 px per item.
            int itemSize = (activity.getScreenWidth() - 3 * padding) / 2;

            adapter = new MusicGroupAdapter(activity, groupType, groups, activity.boldTypeface, activity.regularTypeface, itemSize);
            gridView.setAdapter(adapter);
            adapter.setListener(new MusicGroupAdapter.GroupClickListener() {
                @Override
                public void onGroupClick(Playlist group) {
                    playGroup(group);
                }
            });
        } else {
            // With message 0 the view keeps the text from its layout.
            if (emptyMessageRes != 0) {
                emptyView.setText(emptyMessageRes);
            }
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshData() {
        // Only redraws the current groups; it does not reload them.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (groups != null) {
            groups.clear();
            groups = null;
        }
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // Get arguments from bundle
        Bundle bundle = getArguments();
        if (bundle != null) {
            groupType = bundle.getInt("type", -1);
        }
    }
}
