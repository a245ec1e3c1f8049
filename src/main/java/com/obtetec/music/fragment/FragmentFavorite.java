/*
 * Shows the tracks of type 1 from the activity's music manager in a drag-to-reorder list, with a
 * text view shown in its place when there are none. onShow starts loadTracks once per data-loaded
 * flag. loadTracks reads, or first loads and then reads, the tracks on a background executor,
 * wraps each song in a pair keyed by its index, and passes both lists to showTracks on the UI
 * thread. trackList is the list that drags reorder before saveTrackOrder runs in the background.
 * trackPairs is the adapter's list; deleteSongFromFavorite removes from it and refreshData appends
 * to it.
 */
package com.obtetec.music.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtetec.music.R;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.DividerItemDecoration;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AppLogger;
import unnamed.MenuConfig;
import unnamed.NetworkUtils;
import unnamed.PlayQueueManager;
import unnamed.SongDragAdapter;
import unnamed.Song;
import unnamed.TaskExecutor;

public class FragmentFavorite extends DBFragment implements MenuConfig {

    public static final String TAG = FragmentFavorite.class.getSimpleName();

    private SmartMainActivity activity;
    private DragListView listView;
    private TextView emptyView;
    private SongDragAdapter adapter;

    /**
     * The same list object that getTracksByType(1) returned, not a copy; drag moves reorder it in
     * place and clicks clone it into the play queue.
     */
    private ArrayList<Song> trackList;
    /**
     * Backing list of the adapter; each pair holds a long key (the song's starting index, or a
     * larger key given by refreshData) and the song.
     */
    private ArrayList<Pair<Long, Song>> trackPairs;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks_drag_drop, container, false);
    }

    @Override
    public void initViews() {
        activity = (SmartMainActivity) getActivity();
        setupList();

        emptyView = (TextView) rootView.findViewById(R.id.tv_no_result);
        emptyView.setTypeface(activity.regularTypeface);
        emptyView.setTextColor(activity.textHeadlineColor);

        // When the page is already visible at view setup, loading starts now rather than waiting
        // for a later onShow call.
        if (isVisibleToUser()) {
            onShow();
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Load tracks if needed
        if (activity != null) {
            // The flag is set before the background load begins, so a second onShow during that
            // load does not start another one.
            if (!isDataLoaded()) {
                setDataLoaded(true);
                loadTracks();
            }
        }
    }

    private void setupList() {
        listView = (DragListView) rootView.findViewById(R.id.list_tracks);
        listView.getRecyclerView().setVerticalScrollBarEnabled(true);
        listView.getRecyclerView().setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Image loading pauses while the list scrolls and resumes once it stops.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().resume();
                } else {
                    ImageLoader.getInstance().pause();
                }
            }
        });
        listView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(final int fromPosition, final int toPosition) {
                // A drag on a null or empty list does nothing.
                if (trackList == null || trackList.size() <= 0) {
                    return;
                }
                // Remove then insert moves one song: dragging from 0 to 2 in [A, B, C] gives [B,
                // C, A].
                synchronized (trackList) {
                    try {
                        Song song = trackList.remove(fromPosition);
                        trackList.add(toPosition, song);

                        // The new order is saved on the executor after the in-memory move; the
                        // argument 1 is the same type the list was read with.
                        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                activity.musicManager.saveTrackOrder(activity, 1);
                            }
                        });
                    } catch (Exception e) {
                        // An out-of-range position throws inside the try, so the list is left as
                        // it was and nothing is saved.
                        e.printStackTrace();
                    }
                }
            }
        });

        Drawable drawable = activity.getResources().getDrawable(R.drawable.black_divider);
        activity.setDrawableThemeColor(drawable);
        listView.getRecyclerView().addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, drawable));
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setCanDragHorizontally(false);
        // This runs after the setVerticalScrollBarEnabled(true) call at the start of this method,
        // so the list ends without a vertical scroll bar.
        listView.getRecyclerView().setVerticalScrollBarEnabled(false);
        listView.getRecyclerView().setHorizontalScrollBarEnabled(false);

    }

    /**
     * showLoading runs on the calling thread; hideLoading runs on the UI thread after the
     * background work finishes. The catch only covers scheduling the task, not failures inside
     * run.
     */
    public void loadTracks() {
        if (activity == null) {
            return;
        }
        try {
            activity.showLoading();
            TaskExecutor.getInstance().getExecutor().execute(new Runnable() {

                private ArrayList<Pair<Long, Song>> pairs = new ArrayList<>();
                public ArrayList<Song> tracks;

                @Override
                public void run() {
                    tracks = activity.musicManager.getTracksByType(1);
                    // With nothing cached yet, the manager loads type 1 and the list is read
                    // again; it can still be null afterwards.
                    if (tracks == null) {
                        activity.musicManager.loadTracksByType(activity, 1);
                        tracks = activity.musicManager.getTracksByType(1);
                    }

                    if (tracks != null && tracks.size() > 0) {
                        int length = tracks.size();
                        // Keys are the starting indexes: [A, B, C] becomes (0, A), (1, B), (2, C).
                        // A null or empty result leaves pairs empty.
                        for (int i = 0; i < length; i++) {
                            pairs.add(new Pair<Long, Song>((long) i, tracks.get(i)));
                        }
                    }
                    // View changes must happen on the UI thread, so the results are posted there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideLoading();
                            showTracks(tracks, pairs);
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty list shows the empty view; otherwise a new adapter is built over the pairs
     * each time this runs.
     */
    private void showTracks(final ArrayList<Song> displayTracks, ArrayList<Pair<Long, Song>> pairs) {
        trackList = displayTracks;
        this.trackPairs = pairs;
        if (displayTracks != null && displayTracks.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            adapter = new SongDragAdapter(activity, this.trackPairs, activity.boldTypeface, activity.regularTypeface, activity.musicCoverOptions, true);
            listView.setAdapter(adapter, true);
            adapter.setActionListener(new SongDragAdapter.SongActionListener() {
                @Override
                public void onItemClick(Song songDto) {
                    // A song flagged as online needs a network; when offline only those songs are
                    // refused, with a toast.
                    if (!NetworkUtils.isOnline(activity) && songDto.isOnline()) {
                        activity.showToastRes(R.string.info_lose_internet);
                    } else {
                        // The queue gets a shallow copy, so later drags in this list do not
                        // reorder it.
                        PlayQueueManager.getInstance().setQueue((ArrayList<Song>) trackList.clone());
                        activity.playSong(songDto, true);
                    }
                }

                @Override
                public void onMenuClick(View view, Song songDto) {
                    activity.showSongOptions(view, FragmentFavorite.this, songDto, displayTracks);
                }
            });
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Matches favoriteId against each song id as text, ignoring case, and removes only the first
     * match from trackPairs. trackList is not changed here, so the empty view below follows the
     * size of trackList.
     */
    public void deleteSongFromFavorite(String favoriteId) {
        AppLogger.debug(TAG, "===========>deleteSongFromFavorite=" + favoriteId);
        if (trackPairs != null && trackPairs.size() > 0) {
            Iterator<Pair<Long, Song>> iterator = trackPairs.iterator();
            while (iterator.hasNext()) {
                Pair<Long, Song> pair = iterator.next();
                Song songDto = pair.second;
                if (favoriteId != null && favoriteId.equalsIgnoreCase(String.valueOf(songDto.getId()))) {
                    iterator.remove();
                    break;
                }
            }

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        if (emptyView != null) {
            emptyView.setVisibility(trackList != null && trackList.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void refreshData() {
        AppLogger.debug(TAG, "=========>mListTrackObjects=" + (trackList != null ? trackList.size() : 0));
        if (trackList == null) {
            loadTracks();
            return;
        }
        if (emptyView == null) {
            return;
        }

        if (adapter != null) {
            int dbFavoriteSize = trackList.size();
            boolean isNew;
            if (dbFavoriteSize > 0) {
                for (int i = 0; i < dbFavoriteSize; i++) {
                    Song songDto = trackList.get(i);
                    try {
                        isNew = true;
                        int size = trackPairs.size();
                        // Starting at size gives key 0 when trackPairs is empty; the scan below
                        // raises it past the highest key it passes.
                        long key = size;
                        for (int j = 0; j < size; j++) {
                            Pair<Long, Song> pair = trackPairs.get(j);
                            key = Math.max(key, pair.first + 1);
                            // The scan stops at the first pair whose song id equals this song's
                            // id; the key then only reflects pairs seen so far, but it is only
                            // used when no match is found.
                            if (pair.second.getId() == songDto.getId()) {
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew) {
                            // The new key is above every key held. With keys 0 to 4, a new song gets
                            // key 5, also after one of them was deleted.
                            trackPairs.add(new Pair<>(key, songDto));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            loadTracks();
        }
        emptyView.setVisibility(trackList != null && trackList.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (trackPairs != null) {
            // Empties the adapter's list when the fragment is destroyed.
            trackPairs.clear();
        }
    }
}
