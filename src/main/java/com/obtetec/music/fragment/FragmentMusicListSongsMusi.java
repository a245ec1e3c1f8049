/*
 * Shows the play queue as a list whose rows can be dragged into a new order. On the first show,
 * onShow passes the queue to loadSongs. loadSongs copies it on a background executor, pairs each
 * song with its position at load time, then builds the adapter on the UI thread. Drag ends and
 * moveSongToTop change the stored lists and call refreshData to redraw, and onDestroy empties both
 * lists. moveSongToTop, onDestroy and the background copy share the fragment's lock.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtetec.music.R;
import com.obtetec.music.SmartListenActivity;
import com.obtetec.music.theme.abtractclass.fragment.DBFragment;
import com.obtetec.music.theme.view.DividerItemDecoration;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import unnamed.MenuConfig;
import unnamed.PlayQueueManager;
import unnamed.SongDragAdapter;
import unnamed.Song;
import unnamed.TaskExecutor;

public class FragmentMusicListSongsMusi extends DBFragment implements MenuConfig {
	public static final String TAG = FragmentMusicListSongsMusi.class
			.getSimpleName();
	private DragListView listView;
	private SongDragAdapter adapter;
	/**
	 * Backing list handed to the adapter; each pair keys a song by its position at load time, as a
	 * Long.
	 */
	private ArrayList<Pair<Long, Song>> indexedSongs = new ArrayList<Pair<Long, Song>>();
	private ArrayList<Song> songs;
	private SmartListenActivity activity;

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_player_list_songs, container,
				false);
	}

	@Override
	public void initViews() {
		activity = (SmartListenActivity) getActivity();
		setupList();
	}

	@Override
	public void onShow() {
		super.onShow();
		// The data-loaded flag makes the queue load once, on the first show after initViews has
		// set activity.
		if (!(activity == null) && !isDataLoaded()) {
			setDataLoaded(true);
			loadSongs(PlayQueueManager.getInstance().getQueue());
		}
	}

	private void setupList() {
		listView = (DragListView) rootView.findViewById(R.id.list_song);
		listView.getRecyclerView().setVerticalScrollBarEnabled(true);
		// Image loading is paused while the list moves and resumed only when it comes to rest, so
		// a fast fling does not start loads for rows that scroll straight past.
		listView.getRecyclerView().setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
					int newState) {
				super.onScrollStateChanged(recyclerView, newState);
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
			public void onItemDragEnded(int oldPosition, int newPosition) {
				if (songs != null && songs.size() > 0) {
					Song current = PlayQueueManager.getInstance().getCurrentSong();
					synchronized (songs) {
						try {
							// Remove then insert moves one item: dragging from 4 to 1 takes the
							// song out of slot 4 and puts it at slot 1, pushing the songs in slots
							// 1 to 3 down by one. An out-of-range index is caught below.
							Song dragged = songs.remove(oldPosition);
							songs.add(newPosition, dragged);
							// If the moved song is the one playing, it is set as current again
							// after the move; the match is by id, not by object.
							if (current != null
									&& current.getId() == dragged.getId()) {
								PlayQueueManager.getInstance().setCurrentSong(dragged);
							}
							refreshData();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		Drawable divider = activity.getResources().getDrawable(
				R.drawable.black_divider);
		activity.setDrawableThemeColor(divider);
		listView.getRecyclerView().addItemDecoration(
				new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL, divider));
		listView.setLayoutManager(new LinearLayoutManager(getContext()));
		listView.setCanDragHorizontally(false);
		listView.getRecyclerView().setVerticalScrollBarEnabled(false);
		listView.getRecyclerView().setHorizontalScrollBarEnabled(false);
	}

	public void loadSongs(final ArrayList<Song> list) {
		if (list != null && list.size() > 0) {
			// A null or empty list loads nothing, so no adapter is built and refreshData stays a
			// no-op.
			TaskExecutor.getInstance().getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					// This is a shallow copy, so reordering it leaves the caller's list order
					// alone while the Song objects stay shared.
					// Holds the fragment's lock, as moveSongToTop and onDestroy on the UI thread do.
					synchronized (FragmentMusicListSongsMusi.this) {
						songs = (ArrayList<Song>) list.clone();
						for (int i = 0, size = list.size(); i < size; i++) {
							indexedSongs.add(new Pair<Long, Song>(Long
									.valueOf(i), songs.get(i)));
						}
					}
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The adapter is built on the UI thread from indexedSongs, which the
							// background step has just filled.
							adapter = new SongDragAdapter(activity,
									indexedSongs, activity.boldTypeface,
									activity.regularTypeface,
									activity.musicCoverOptions, true);
							listView.setAdapter(adapter, true);
							adapter.setActionListener(new SongDragAdapter.SongActionListener() {

								@Override
								public void onMenuClick(View anchor, Song song) {
									// The options menu is given the caller's list, not the copy
									// that drags reorder.
									activity.showSongOptions(anchor,
											FragmentMusicListSongsMusi.this,
											song, list);
								}

								@Override
								public void onItemClick(Song song) {
									activity.playSong(song);
								}
							});
						}
					});
				}
			});
		}
	}

	/**
	 * Returns null before the first load finishes and after onDestroy.
	 */
	public ArrayList<Song> getSongs() {
		return songs;
	}

	// Moves the given song to the second position of the list
	public synchronized void moveSongToTop(Song song) {
		if (indexedSongs != null && indexedSongs.size() > 0) {
			int index = -1, size = indexedSongs.size();
			for (int i = 0; i < size; i++) {
				Pair<Long, Song> pair = indexedSongs.get(i);
				if (pair.second.getId() == song.getId()) {
					index = i;
					break;
				}
			}
			// Songs already at index 0 or 1 stay put, and -1 means the id was not found. Example:
			// a match at index 5 is taken out and put at index 1, so the songs that were at 1 to 4
			// move to 2 to 5.
			if (index >= 2) {
				Pair<Long, Song> moved = indexedSongs.remove(index);
				indexedSongs.add(1, moved);
				refreshData();
			}
		}
	}

	@Override
	public void refreshData() {
		// Does nothing until loadSongs has built the adapter.
		if (!(adapter == null) && !(listView == null)) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		// With songs null, the drag handler skips any further reorder.
		if (songs != null) {
			songs.clear();
			songs = null;
		}
		if (indexedSongs != null) {
			indexedSongs.clear();
		}
	}

}
