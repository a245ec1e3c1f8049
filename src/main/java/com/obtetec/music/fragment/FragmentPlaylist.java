/*
 * Shows the user's playlists in a ListView with an "add playlist" header row, and swaps in place
 * to a drag-sortable track list for one chosen playlist. Playlists are read from
 * activity.musicManager on the data executor, copied, and handed to the UI thread, where
 * showPlaylists builds the adapter. A click stores currentPlaylist and calls showPlaylistDetail,
 * which hides the list and header and fills trackItems through showTracks. The visibility of
 * dragListView marks which mode is active, and closeDetailView, loadPlaylists, removeTrack and
 * refreshData all test it. A positive "type" argument opens that playlist directly once playlists
 * have loaded, and the create, rename and delete dialogs reload the list when they complete.
 */
package com.obtetec.music.fragment;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fatihturker.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.obtetec.music.R;
import com.obtetec.music.SmartMainActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.CircularProgressBar;
import com.obtetec.music.theme.view.DividerItemDecoration;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ActionCallback;
import unnamed.BaseListAdapter;
import unnamed.MenuConfig;
import unnamed.NetworkUtils;
import unnamed.PlayQueueManager;
import unnamed.Playlist2;
import unnamed.PlaylistAdapter;
import unnamed.Song;
import unnamed.SongDragAdapter;
import unnamed.TaskExecutor;

public class FragmentPlaylist extends DBFragment implements MenuConfig {
    public static final String TAG = FragmentPlaylist.class.getSimpleName();
    private View headerView;
    private ListView listView;
    private TextView noResultView;
    private CircularProgressBar progressBar;
    private DragListView dragListView;

    private SmartMainActivity activity;
    private ArrayList<Playlist2> playlists;
    private BaseListAdapter playlistAdapter;
    private ArrayList<Song> tracks;
    /**
     * Rows shown by the drag adapter, each a stable key paired with a song; showTracks keys them
     * by index, and refreshData appends new songs with keys above the highest one held. The same
     * list object is cleared and refilled rather than replaced, so the adapter keeps pointing at
     * it.
     */
    private ArrayList<Pair<Long, Song>> trackItems = new ArrayList<>();
    private SongDragAdapter trackAdapter;
    /**
     * Read from the "type" argument, -1 when the key is missing and 0 when there are no arguments
     * at all; a value above 0 makes showPlaylists open that playlist and stops closeDetailView
     * from going back to the list.
     */
    private long type;
    /**
     * Set by a playlist click, a playlist menu click, or the lookup by type; the options menu and
     * refreshData act on it.
     */
    protected Playlist2 currentPlaylist;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlist_home, container, false);
    }

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle b = getArguments();
        if (b != null) {
            // A missing key yields -1, which the "type > 0" checks treat the same as no playlist.
            type = b.getLong("type", -1);
        }
    }

    @Override
    public void initViews() {
        activity = (SmartMainActivity) getActivity();
        listView = (ListView) rootView.findViewById(R.id.list_playlist);
        // Image loading is paused while the list scrolls or flings and resumes when it stops.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // The divider is themed only when theme settings exist; otherwise the layout's own divider
        // stays.
        if (activity.themeSettings != null) {
            listView.setDivider(new ColorDrawable(activity.themeSettings.getDividerColor()));
            listView.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
        }

        // This must run before loadPlaylists, which reads the visibility of dragListView.
        setupDragList();

        noResultView = (TextView) rootView.findViewById(R.id.tv_no_result);
        noResultView.setTypeface(activity.regularTypeface);
        noResultView.setTextColor(activity.textHeadlineColor);

        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(activity.textHeadlineColor);

        // The header is added here, before loadPlaylists sets any adapter, which older ListView
        // versions require for addHeaderView.
        setupHeader();

        loadPlaylists();
    }

    private void setupDragList() {
        dragListView = (DragListView) rootView.findViewById(R.id.list_detail_playlist);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // The RecyclerView gets the same pause-on-scroll behaviour by hand: every state other than
        // idle pauses image loading.
        dragListView.getRecyclerView().setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ImageLoader.getInstance().resume();
                } else {
                    ImageLoader.getInstance().pause();
                }
            }
        });

        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // Moves the dragged song inside tracks, then redraws and saves all playlists on
                // the data executor. For example, dragging from 0 to 2 in [A, B, C] removes A to
                // give [B, C] and inserts it at 2 to give [B, C, A]. Any exception, such as a bad
                // index, is printed and swallowed so a drag cannot crash the screen.
                if (tracks != null && tracks.size() > 0) {
                    synchronized (tracks) {
                        try {
                            Song obj = tracks.remove(fromPosition);
                            tracks.add(toPosition, obj);
                            refreshData();

                            TaskExecutor.getInstance().getDataExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    activity.musicManager.savePlaylists(activity);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // The divider drawable is tinted with the theme colour before it is used as the row
        // decoration.
        Drawable divider = activity.getResources().getDrawable(R.drawable.black_divider);
        activity.setDrawableThemeColor(divider);
        dragListView.getRecyclerView().addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, divider));
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        dragListView.setCanDragHorizontally(false);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(false);
        dragListView.getRecyclerView().setHorizontalScrollBarEnabled(false);
    }

    private void setupHeader() {
        // The header is inflated without a parent because the ListView attaches it through
        // addHeaderView.
        headerView = LayoutInflater.from(activity).inflate(R.layout.item_header_playlist, null);
        listView.addHeaderView(headerView);

        MaterialRippleLayout ripple = (MaterialRippleLayout) headerView.findViewById(R.id.layout_header_playlist);
        activity.applyRipple(ripple, null);

        TextView tv = (TextView) headerView.findViewById(R.id.tv_add_new_playlist);
        tv.setTypeface(activity.boldTypeface);
        tv.setTextColor(activity.textHeadlineColor);

        MaterialDesignIconView img = (MaterialDesignIconView) headerView.findViewById(R.id.img_add_playlist);
        img.setTextColor(activity.textHeadlineColor);

        // Opens the create dialog: false with a null playlist means a new playlist rather than a
        // rename.
        headerView.findViewById(R.id.btn_add_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPlaylistDialog(false, null);
            }
        });
    }

    /**
     * Returns true only when it actually switched from the track list back to the playlist list.
     * It returns false when the fragment was opened for one playlist (type above 0) or when the
     * list is already showing.
     */
    public boolean closeDetailView() {
        boolean result = false;
        if (type <= 0 && dragListView.getVisibility() == View.VISIBLE) {
            // The scroll position is reset so the next playlist opened starts at its first track.
            dragListView.getRecyclerView().scrollToPosition(0);
            dragListView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.VISIBLE);
            noResultView.setVisibility(View.GONE);
            result = true;
        }
        return result;
    }

    private void showPlaylistDetail(Playlist2 playlist) {
        // The drawer stays locked and the action bar shows the playlist name while the detail view
        // is open.
        activity.setDrawerLocked(true);
        activity.getSupportActionBar().setTitle(playlist.getName());
        dragListView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        headerView.setVisibility(View.GONE);
        showTracks(playlist);
    }

    private void loadPlaylists() {
        // Returns early until initViews has set listView.
        if (listView == null) return;
        // The spinner replaces the list only in list mode; in detail mode the reload runs without
        // hiding the visible tracks.
        if (dragListView.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }

        TaskExecutor.getInstance().getDataExecutor().execute(new Runnable() {
            private ArrayList<Playlist2> loaded;

            @Override
            public void run() {
                ArrayList<Playlist2> list = activity.musicManager.getPlaylists();
                // When the manager holds no playlists yet, tracks and playlists are loaded first,
                // then read again.
                if (list == null) {
                    activity.musicManager.loadTracksByType(activity, 5);
                    activity.musicManager.loadPlaylists(activity);
                    list = activity.musicManager.getPlaylists();
                }
                if (list != null && list.size() > 0) {
                    // A shallow copy, so later changes to the manager's list do not alter the rows
                    // shown; loaded stays null when there are no playlists.
                    loaded = (ArrayList<Playlist2>) list.clone();
                }

                // Views are touched only on the UI thread, after the background read finishes.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        if (dragListView.getVisibility() != View.VISIBLE) {
                            listView.setVisibility(View.VISIBLE);
                        }
                        showPlaylists(loaded);
                    }
                });
            }
        });
    }

    private void showPlaylists(ArrayList<Playlist2> items) {
        // Detaches the old adapter and empties the previous list (the copy from the last load)
        // before the new one takes its place.
        listView.setAdapter(null);
        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }
        playlists = items;
        // With null or empty items no adapter is built, so the list shows only its header.
        if (playlists != null && items.size() > 0) {
            PlaylistAdapter adapter = new PlaylistAdapter(activity, items, activity.boldTypeface, activity.regularTypeface);
            listView.setAdapter(adapter);
            adapter.setListener(new PlaylistAdapter.PlaylistListener() {
                @Override
                public void onPlaylistClick(Playlist2 playlist) {
                    currentPlaylist = playlist;
                    showPlaylistDetail(playlist);
                }

                @Override
                public void onMenuClick(View view, Playlist2 playlist) {
                    currentPlaylist = playlist;
                    showPlaylistOptions(view);
                }
            });
            playlistAdapter = adapter;

            // In single-playlist mode every load looks the playlist up again by its id and reopens
            // its detail view.
            if (type > 0) {
                currentPlaylist = activity.musicManager.getPlaylist(type);
                if (currentPlaylist != null) {
                    showPlaylistDetail(currentPlaylist);
                }
            }
        }
    }

    /**
     * Rebuilds trackItems from the playlist's songs, keyed by position: [A, B, C] becomes (0, A),
     * (1, B), (2, C). The adapter is notified right after the clear, so it does not draw stale
     * rows before the refill.
     */
    private void showTracks(Playlist2 playlist) {
        tracks = playlist.getSongs();
        noResultView.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);

        trackItems.clear();
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }

        if (tracks != null && tracks.size() > 0) {
            for (int i = 0, size = tracks.size(); i < size; i++) {
                trackItems.add(new Pair<>((long) i, tracks.get(i)));
            }

            // The adapter is built once and later reused through setItemList when another playlist
            // is opened.
            if (trackAdapter == null) {
                trackAdapter = new SongDragAdapter(activity, trackItems, activity.boldTypeface, activity.regularTypeface, activity.musicCoverOptions, true);

                dragListView.setAdapter(trackAdapter, true);

                trackAdapter.setActionListener(new SongDragAdapter.SongActionListener() {
                    @Override
                    public void onItemClick(Song track) {
                        // An online track while the device is offline only shows a toast;
                        // otherwise the queue becomes a copy of tracks and the tapped song starts.
                        if (!NetworkUtils.isOnline(activity) && track.isOnline()) {
                            activity.showToastRes(R.string.info_lose_internet);
                        } else {
                            PlayQueueManager.getInstance().setQueue((ArrayList<Song>) tracks.clone());
                            activity.playSong(track, true);
                        }
                    }

                    @Override
                    public void onMenuClick(View view, Song track) {
                        activity.showSongOptionsWithPlaylist(view, FragmentPlaylist.this, track, tracks, currentPlaylist);
                    }
                });

            } else {
                trackAdapter.setItemList(trackItems);
            }
        }
    }

    private void confirmDelete(final Playlist2 playlist) {
        // After a confirmed delete, the list is reloaded and the activity is told that playlists
        // changed.
        activity.showConfirmDialog(R.string.title_confirm, R.string.info_delete_playlist, R.string.title_delete, R.string.title_cancel, new ActionCallback() {
            @Override
            public void onComplete() {
                activity.musicManager.deletePlaylist(activity, playlist);

                loadPlaylists();

                activity.onPlaylistChanged();
            }
        });
    }

    private void showPlaylistDialog(boolean playlistExist, Playlist2 playlist) {
        // The same callback serves create and rename: both reload the list and notify the
        // activity.
        activity.showPlaylistDialog(playlistExist, playlist, new ActionCallback() {
            @Override
            public void onComplete() {
                loadPlaylists();
                activity.onPlaylistChanged();
            }
        });
    }

    public void removeTrack(String songId) {
        // Only in detail mode: drops the first row whose song id, as a string, matches songId
        // ignoring case. The row leaves trackItems only; tracks itself is not touched here.
        if (trackItems != null && trackItems.size() > 0 && dragListView.getVisibility() == View.VISIBLE) {
            Iterator<Pair<Long, Song>> iterator = trackItems.iterator();
            while (iterator.hasNext()) {
                Song song = iterator.next().second;
                if (songId != null && songId.equalsIgnoreCase(String.valueOf(song.getId()))) {
                    iterator.remove();
                    break;
                }
            }
            if (trackAdapter != null) {
                trackAdapter.notifyDataSetChanged();
            }
        }

        if (dragListView != null && dragListView.getVisibility() == View.VISIBLE) {
            // The empty-state text follows the size of tracks, not of trackItems.
            noResultView.setVisibility(tracks != null && tracks.size() > 0 ? View.GONE : View.VISIBLE);
        }

        if (playlistAdapter != null) {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshData() {
        // A null noResultView means initViews has not run, so nothing is refreshed.
        if (noResultView != null) {
            loadPlaylists();
            if (dragListView.getVisibility() == View.VISIBLE) {
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
                // Appends songs from `tracks` whose id is not in `trackItems` yet, keyed above every
                // key held. For example, with keys 0 to 3 a new song gets key 4. Existing pairs
                // keep their order.
                if (tracks != null && tracks.size() > 0) {
                    for (int j = 0, jSize = tracks.size(); j < jSize; j++) {
                        Song song = tracks.get(j);

                        boolean isNew = true;
                        int size = trackItems.size();
                        // The key starts at the current row count and rises past every existing
                        // key. With an empty trackItems the first new song gets key 0, and because
                        // each pass sees rows appended by earlier passes, two new songs after keys
                        // 0 to 3 get 4 and 5.
                        long key = size;
                        for (int i = 0; i < size; i++) {
                            key = Math.max(key, trackItems.get(i).first + 1);
                            Song existing = trackItems.get(i).second;
                            if (existing.getId() == song.getId()) {
                                isNew = false;
                                break;
                            }
                        }
                        if (isNew) {
                            trackItems.add(new Pair<>(key, song));
                        }
                    }
                }
                if (currentPlaylist != null) {
                    ArrayList<Song> songs = currentPlaylist.getSongs();
                    noResultView.setVisibility(songs != null && songs.size() > 0 ? View.GONE : View.VISIBLE);

                    // When the adapter is missing or empty but the playlist now has songs, for
                    // example after the first song is added to an empty playlist, the track list
                    // is fully rebuilt.
                    if ((trackAdapter == null || trackAdapter.getItemCount() == 0) && songs != null && songs.size() > 0) {
                        showTracks(currentPlaylist);
                    }
                }
            }

            activity.onPlaylistChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The playlist copy and the track rows are emptied when the fragment is destroyed.
        if (playlists != null) {
            playlists.clear();
            playlists = null;
        }
        if (trackItems != null) {
            trackItems.clear();
        }
    }

    public void showPlaylistOptions(View view) {
        // ids is filled in step with items, so the row tapped at position i maps to ids.get(i) in
        // the click handler.
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> items = new ArrayList<>();

        items.add(getString(R.string.title_play_playlist));
        ids.add(32);
        items.add(getString(R.string.title_rename_playlist));
        ids.add(33);
        items.add(getString(R.string.title_delete_playlist));
        ids.add(34);

        String[] itemArray = items.toArray(new String[items.size()]);
        MaterialDialog.a builder = new MaterialDialog.a(activity);
        if (activity.primaryDarkColor != 0) {
            builder.k(activity.primaryDarkColor);
        }
        builder.a(R.string.title_options);
        builder.b(activity.textHeadlineColor);
        builder.a(itemArray);
        builder.l(activity.textBodyColor);
        builder.i(activity.accentColor);
        builder.g(R.string.title_cancel);
        builder.a(true);
        builder.a(activity.regularTypeface, activity.regularTypeface);
        builder.a(new MaterialDialog.b() {
            @Override
            public void a(MaterialDialog materialDialog) {
                super.a(materialDialog);
            }
        });
        builder.a(new MaterialDialog.c() {
            @Override
            public void a(MaterialDialog dialog, View itemView, int position, CharSequence value) {
                // Each action works on currentPlaylist and does nothing while it is null.
                switch (ids.get(position)) {
                    case 32:
                        if (currentPlaylist != null) {
                            ArrayList<Song> list = currentPlaylist.getSongs();
                            if (list != null && list.size() > 0) {
                                // Play queues a copy of the playlist's songs and starts the first
                                // one; an empty or null song list shows a toast instead.
                                PlayQueueManager.getInstance().setQueue((ArrayList<Song>) list.clone());
                                activity.playSong(list.get(0), true);
                            } else {
                                activity.showToastRes(R.string.info_nosong_playlist);
                            }
                        }
                        break;
                    case 33:
                        if (currentPlaylist != null) {
                            showPlaylistDialog(true, currentPlaylist);
                        }
                        break;
                    case 34:
                        if (currentPlaylist != null) {
                            confirmDelete(currentPlaylist);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // The dialog is built from the configured builder and shown at once.
        MaterialDialog md = builder.a();
        md.show();
    }
}
