/*
 * Lists the tracks of one type, read from the fragment arguments, and starts playback when a track
 * is tapped. loadTracks asks the activity's music manager for the tracks on a background executor,
 * loading them first if none are cached. showTracks then puts a copy into a new adapter on the UI
 * thread. Taps, favorite changes and menu clicks come back through the adapter's listener methods.
 */
package com.obtetec.music.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import unnamed.BaseListAdapter;
import unnamed.MenuConfig;
import unnamed.NetworkUtils;
import unnamed.PlayQueueManager;
import unnamed.SearchTrackListener;
import unnamed.SongAdapter;
import unnamed.Song;
import unnamed.TaskExecutor;

public class FragmentNewTracks extends DBFragment implements MenuConfig,SearchTrackListener {

	public static final String TAG = FragmentNewTracks.class.getSimpleName();
	private SmartMainActivity activity;
	private TextView emptyText;
	private BaseListAdapter adapter;
	private ListView listView;
	private CircularProgressBar progressBar;	
	private ArrayList<Song> tracks;
	private int trackType;
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tracks, container, false);
	}
	@Override
	public void initViews() {
		activity = (SmartMainActivity) getActivity();
		listView = (ListView) rootView
				.findViewById(R.id.list_tracks);
		listView.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
		if (activity.themeSettings != null) {
			listView.setDivider(new ColorDrawable(activity.themeSettings
					.getDividerColor()));
		}
		listView.setDividerHeight(activity.getResources()
				.getDimensionPixelOffset(R.dimen.devider));
		emptyText = (TextView) rootView.findViewById(R.id.tv_no_result);
		emptyText.setTypeface(activity.regularTypeface);
		emptyText.setTextColor(activity.textHeadlineColor);
		progressBar = (CircularProgressBar) rootView
				.findViewById(R.id.progressBar1);
		progressBar.setColor(activity.textHeadlineColor);
		// If the fragment is visible when its views are built, tracks load at once.
		if(isVisibleToUser()){
			loadTracks();
		}
	}
	
	@Override
	public void onShow() {
		super.onShow();
		if(!(activity==null)&&!isDataLoaded()){
			setDataLoaded(true);
			loadTracks();
		}
	}
	
	public void loadTracks(){
		this.progressBar.setVisibility(View.VISIBLE);
		TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
			private ArrayList<Song> result;
			@Override
			public void run() {
				// A null result means the type has not been loaded yet, so it is loaded here
				// before being read again.
				if(activity.musicManager.getTracksByType(trackType)==null){
					activity.musicManager.loadTracksByType(activity,trackType);
				}
				ArrayList<Song> tmp = activity.musicManager.getTracksByType(trackType);
				// Only a non-empty list is copied; otherwise result stays null and showTracks
				// shows the empty message.
				if(tmp!=null&&tmp.size()>0){
					result = (ArrayList<Song>) tmp.clone();
				}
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
	
	private void showTracks(ArrayList<Song> tracks){
		// The old adapter is detached before the old list is cleared, so the list view is not left
		// drawing from it. The old list is the copy made in loadTracks, so clearing it leaves the
		// manager's list alone.
		listView.setAdapter(null);
		if(this.tracks!=null){
			this.tracks.clear();
			this.tracks=null;
		}
		this.tracks=tracks;
		emptyText.setVisibility((tracks==null||tracks.size()<=0)?View.VISIBLE:View.GONE);
		listView.setVisibility((tracks!=null&&tracks.size()>0)?View.VISIBLE:View.GONE);
		if(tracks!=null&&tracks.size()>0){
			SongAdapter adapter = new SongAdapter(activity, tracks, activity.boldTypeface,
					activity.regularTypeface, activity.musicCoverOptions);
			listView.setAdapter(adapter);
			adapter.setListener(this);
			this.adapter=adapter;
		}
	}
	
	@Override
	public synchronized void refreshData() {
		if(!(activity==null)){
			// Refreshing reloads from the music manager rather than only redrawing;
			// notifyTracksChanged is the redraw-only path.
			loadTracks();
		}
	}
	public void notifyTracksChanged(){
		if(adapter!=null){
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void readArguments() {
		super.readArguments();
		Bundle args = getArguments();
		if(args!=null){
			// A missing key gives -1; with no arguments at all, trackType keeps 0.
			trackType = args.getInt("type", -1);
		}
	}
	@Override
	public void onTrackClick(Song song) {
		// Offline, a song marked online is not played and a toast is shown instead.
		if (!NetworkUtils.isOnline(activity) && song.isOnline()) {
			activity.showToastRes(R.string.info_lose_internet);
		} else {
			ArrayList<Song> listSongs = activity.musicManager
					.getTracksByType(trackType);
			if (listSongs != null && listSongs.size() > 0) {
				// The queue gets a copy of the manager's full list for this type, then playback
				// starts from the tapped song.
				PlayQueueManager.getInstance().setQueue((ArrayList<Song>) listSongs.clone());
				activity.playSong(song, true);
			}
		}
	}
	@Override
	public void onFavoriteChanged(Song song,boolean isFavorite) {
		Fragment parent = getParentFragment();
		// A parent FragmentHistory is told first, with the same action names that are broadcast
		// below.
		if(parent!=null&&parent instanceof FragmentHistory&&song!=null){
			((FragmentHistory)parent).onFavoriteAction(isFavorite?".action.ACTION_ADD_FAVORITE":".action.ACTION_REMOVE_FAVORITE", String.valueOf(song.getId()));
		}
		if (!(activity == null)) {
			if(isFavorite){
				activity.sendPlayerAction(
						".action.ACTION_ADD_FAVORITE");
			}else{
				activity.sendPlayerBroadcast(
						".action.ACTION_REMOVE_FAVORITE",
						String.valueOf(song.getId()));
			}
		}
	}
	@Override
	public void onMenuClick(View anchor, Song song) {
		// The options menu gets the list shown in this fragment.
		activity.showSongOptions(anchor,this,song,tracks);		
	}
	
}
