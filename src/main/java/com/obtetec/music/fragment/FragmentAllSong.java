/*
 * Shows every song of the library in a list, with a no-result text when there are none, and loads
 * it off the main thread. loadData loads once, guarded by the inherited loaded flag; refreshData
 * reloads on every call. Both go through loadTracks, which copies the manager's list on a
 * TaskExecutor thread and passes it to showTracks on the UI thread. showTracks owns the page's
 * list: it detaches the old adapter, clears the old list and builds a new SongAdapter, which
 * reports taps, menu presses and favourite changes back to this fragment.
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
import com.obtetec.music.theme.view.CircularProgressBar;

import java.util.ArrayList;

import unnamed.MenuConfig;
import unnamed.PlayQueueManager;
import unnamed.SearchTrackListener;
import unnamed.Song;
import unnamed.SongAdapter;
import unnamed.TaskExecutor;

/**
 * The songs tab of FragmentAll: every song of the library. Tapping one makes the whole list the
 * play queue.
 */
public class FragmentAllSong extends DBFragment implements MenuConfig, SearchTrackListener {

    public static final String TAG = FragmentAllSong.class.getSimpleName();

    private SmartMainActivity activity;
    private TextView emptyText;
    private SongAdapter adapter;
    private ListView listView;
    private CircularProgressBar progressBar;
    /**
     * Owned by this page and cleared on every reload, so it must never be the manager's list or
     * the play queue's list.
     */
    private ArrayList<Song> tracks;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tracks, container, false);
    }

    @Override
    public void initViews() {
        activity = (SmartMainActivity) getActivity();
        listView = (ListView) rootView.findViewById(R.id.list_tracks);
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        // Without theme settings, the divider keeps its default drawable; only the height below is
        // always applied.
        if (activity.themeSettings != null) {
            listView.setDivider(new ColorDrawable(activity.themeSettings.getDividerColor()));
        }
        listView.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
        emptyText = (TextView) rootView.findViewById(R.id.tv_no_result);
        emptyText.setTypeface(activity.regularTypeface);
        emptyText.setTextColor(activity.textHeadlineColor);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(activity.textHeadlineColor);
        // The start tab is marked visible by FragmentAll and loads at once; the others load when
        // their tab is shown.
        if (isVisibleToUser()) {
            loadData();
        }
    }

    @Override
    public void loadData() {
        super.loadData();
        // activity is null before initViews. The flag is set before loading starts, so a second
        // call during a load does not start another load.
        if (activity != null && !isDataLoaded()) {
            setDataLoaded(true);
            loadTracks();
        }
    }

    private void loadTracks() {
        // Stays visible until the UI-thread step below hides it, whether or not any songs were
        // found.
        progressBar.setVisibility(View.VISIBLE);
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            private ArrayList<Song> result;

            @Override
            public void run() {
                // A copy, so clearing this page's list never empties the manager's library.
                ArrayList<Song> list = activity.musicManager.getAllTracks();
                // A null or empty library leaves result null, which makes showTracks show the
                // no-result text.
                if (list != null && list.size() > 0) {
                    result = (ArrayList<Song>) list.clone();
                }
                // Views are only touched back on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        showTracks(result);
                    }
                });
            }
        });
    }

    private void showTracks(ArrayList<Song> tracks) {
        // The adapter is detached before the previous list is cleared.
        listView.setAdapter(null);
        if (this.tracks != null) {
            this.tracks.clear();
        }
        // Null is allowed; the next showTracks then skips the clear.
        this.tracks = tracks;
        // Example: for an empty or null list, the no-result text is visible, the list is gone and
        // adapter becomes null, so updateSongs does nothing.
        emptyText.setVisibility((tracks == null || tracks.size() <= 0) ? View.VISIBLE : View.GONE);
        listView.setVisibility((tracks != null && tracks.size() > 0) ? View.VISIBLE : View.GONE);
        if (tracks != null && tracks.size() > 0) {
            adapter = new SongAdapter(activity, tracks, activity.boldTypeface, activity.regularTypeface,
                    activity.musicCoverOptions);
            listView.setAdapter(adapter);
            // The listener is set right after the new adapter is built, so this fragment receives
            // row events from the current list only.
            adapter.setListener(this);
        } else {
            adapter = null;
        }
    }

    /**
     * Redraws the rows (favourite marks, covers) without reloading the list. Does nothing before
     * the list is shown.
     */
    public void updateSongs() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshData() {
        if (activity != null) {
            // Unlike loadData, the loaded flag is not checked, so every call fetches the library
            // again.
            loadTracks();
        }
    }

    @Override
    public void onTrackClick(Song song) {
        // A tap is ignored while nothing is loaded.
        if (tracks != null && tracks.size() > 0) {
            // The queue gets its own copy of the list before the tapped song plays.
            PlayQueueManager.getInstance().setQueue((ArrayList<Song>) tracks.clone());
            activity.playSong(song, true);
        }
    }

    @Override
    public void onMenuClick(View view, Song song) {
        // The shown list is passed along with the song so that the options act within this page's
        // list.
        activity.showSongOptions(view, this, song, tracks);
    }

    @Override
    public void onFavoriteChanged(Song song, boolean isFavorite) {
        // The heart of the row follows at once; the other screens hear of it through the player
        // broadcast.
        updateSongs();
        if (isFavorite) {
            // Adding sends the action with no song id; removing sends the song id as a string.
            activity.sendPlayerAction(".action.ACTION_ADD_FAVORITE");
        } else {
            activity.sendPlayerBroadcast(".action.ACTION_REMOVE_FAVORITE", String.valueOf(song.getId()));
        }
    }
}
