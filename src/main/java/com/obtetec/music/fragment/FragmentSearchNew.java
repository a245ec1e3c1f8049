/*
 * Lists the search songs held by activity.musicManager in a ListView, reading them on the data
 * executor and showing them on the UI thread. loadTracks fills the manager's search list only when
 * it is null, copies it, and passes the copy, or null when it is empty, to showTracks. showTracks
 * swaps in a new SongAdapter and toggles between the list and the no-result text. A tap closes the
 * search, then queues a copy of the shown songs and plays the tapped one.
 */
package com.obtetec.music.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.obtetec.music.R;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;

import java.util.ArrayList;

import unnamed.MenuConfig;
import unnamed.PlayQueueManager;
import unnamed.SearchTrackListener;
import unnamed.Song;
import unnamed.SongAdapter;
import unnamed.TaskExecutor;

public class FragmentSearchNew extends DBFragment implements MenuConfig {
    public static final String TAG = FragmentSearchNew.class.getSimpleName();
    private ListView listView;
    private SmartMainActivity activity;
    private SongAdapter adapter;
    private ArrayList<Song> tracks;
    private TextView noResultView;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void initViews() {
        activity = (SmartMainActivity) getActivity();
        listView = (ListView) rootView.findViewById(R.id.list_tracks);

        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        if (activity.themeSettings != null) {
            listView.setDivider(new ColorDrawable(activity.themeSettings.getDividerColor()));
            listView.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
        }

        noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
        noResultView.setTypeface(activity.regularTypeface);
        noResultView.setTextColor(activity.textHeadlineColor);

        loadTracks();
    }

    public void loadTracks() {
        // activity is null until initViews runs, so an earlier call does nothing.
        if (activity == null) return;

        // The loading indicator shown here is hidden in the UI-thread callback once the read
        // finishes.
        activity.showLoading();
        TaskExecutor.getInstance().getDataExecutor().execute(new Runnable() {
            private ArrayList<Song> loaded;

            @Override
            public void run() {
                // Songs are loaded only when the list is null; an empty but non-null list is not
                // loaded again.
                if (activity.musicManager.getSearchSongs() == null) {
                    activity.musicManager.loadSearchSongs(activity);
                }
                ArrayList<Song> list = activity.musicManager.getSearchSongs();
                if (list != null && list.size() > 0) {
                    // A shallow copy, so the adapter's rows do not change with the manager's list;
                    // loaded stays null when there are no songs.
                    loaded = (ArrayList<Song>) list.clone();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideLoading();
                        showTracks(loaded);
                    }
                });
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
    }

    public void showTracks(ArrayList<Song> items) {
        // Detaches the old adapter and empties the previous list (the copy from the last load)
        // before the new items replace it.
        listView.setAdapter(null);
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
        tracks = items;
        // Exactly one of the no-result text and the list is visible, chosen by whether any songs
        // arrived.
        noResultView.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
        listView.setVisibility(tracks != null && tracks.size() > 0 ? View.VISIBLE : View.GONE);
        if (items != null && items.size() > 0) {
            adapter = new SongAdapter(activity, items, activity.boldTypeface, activity.regularTypeface, activity.musicCoverOptions);
            listView.setAdapter(adapter);
            adapter.setListener(new SearchTrackListener() {
                @Override
                public void onTrackClick(final Song track) {
                    // The queue copy is made at the tap, before the search closes and the list can
                    // be cleared; the queue is set and playback started on the UI thread.
                    final ArrayList<Song> list = (ArrayList<Song>) items.clone();
                    activity.closeSearch();
                    TaskExecutor.getInstance().getBackgroundExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PlayQueueManager.getInstance().setQueue(list);
                                    activity.playSong(track, true);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onFavoriteChanged(Song track, boolean isFavorite) {
                    // A favourite change only redraws the rows; nothing is reloaded.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onMenuClick(View optionsView, Song track) {
                    // The options menu receives the list currently shown, held in tracks.
                    activity.showSongOptions(optionsView, FragmentSearchNew.this, track, tracks);
                }

            });
        }
    }

    @Override
    public void refreshData() {
        if (activity != null) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (noResultView != null) {
                noResultView.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
            }
            activity.onPlaylistChanged();
        }
    }
}
