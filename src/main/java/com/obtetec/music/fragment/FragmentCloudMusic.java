/*
 * Fetches a track list from the cloud music service on the data executor and shows it with the
 * same list, empty-text and tap handling as the library pages. initViews loads the hot list right
 * away, and search replaces it with the results for a query. Both go through loadTracks, which
 * runs the blocking fetchTracks off the UI thread and passes its list, or null after any failure,
 * to showTracks on the UI thread. A tap makes a copy of the shown list the play queue, unless the
 * device is offline. refreshData only redraws the rows; it never fetches again.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.MenuConfig;
import unnamed.NetworkUtils;
import unnamed.PlayQueueManager;
import unnamed.SearchTrackListener;
import unnamed.Song;
import unnamed.SongAdapter;
import unnamed.StringUtils;
import unnamed.TaskExecutor;

/**
 * Hot music from the online music service whose base URL is AppSettings.getCloudMusicUrl.
 * GET base/tracks answers a JSON array of tracks {id, title, artist, duration, stream_url,
 * image_url}, and GET base/tracks?q=query the tracks matching a search. Each track becomes an
 * online song that plays from its stream, with the shown list as the queue.
 */
public class FragmentCloudMusic extends DBFragment implements MenuConfig, SearchTrackListener {

    public static final String TAG = FragmentCloudMusic.class.getSimpleName();

    /**
     * Connect and read timeout of the service, in ms.
     */
    private static final int TIMEOUT = 5000;

    private SmartMainActivity activity;
    private TextView emptyText;
    private SongAdapter adapter;
    private ListView listView;
    private CircularProgressBar progressBar;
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
        if (activity.themeSettings != null) {
            listView.setDivider(new ColorDrawable(activity.themeSettings.getDividerColor()));
        }
        listView.setDividerHeight(activity.getResources().getDimensionPixelOffset(R.dimen.devider));
        emptyText = (TextView) rootView.findViewById(R.id.tv_no_result);
        emptyText.setTypeface(activity.regularTypeface);
        emptyText.setTextColor(activity.textHeadlineColor);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.progressBar1);
        progressBar.setColor(activity.textHeadlineColor);
        // The hot list, with no query.
        loadTracks(null);
    }

    /**
     * Lists the service's tracks matching the query. An empty query changes nothing.
     */
    public void search(String query) {
        // Calls before initViews are dropped, because activity is still null.
        if (activity != null && !StringUtils.isEmpty(query)) {
            loadTracks(query);
        }
    }

    private void loadTracks(final String query) {
        progressBar.setVisibility(View.VISIBLE);
        // Runs on the data executor, not the general executor that the library page uses.
        TaskExecutor.getInstance().getDataExecutor().execute(new Runnable() {
            private ArrayList<Song> result;

            @Override
            public void run() {
                try {
                    result = fetchTracks(query);
                } catch (Exception e) {
                    // No answer, an error status or no track list: result stays null and the
                    // no-result text shows.
                    e.printStackTrace();
                }
                // Posted whether or not the fetch worked, so the progress bar always hides and a
                // failure shows the no-result text.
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

    /**
     * Blocking: asks the service for its tracks (all of them when query is null) and makes each an
     * online song.
     */
    private ArrayList<Song> fetchTracks(String query) throws IOException, JSONException {
        // Example: the query "a b" gives base/tracks?q=a+b, because URLEncoder turns spaces into
        // plus signs.
        String url = AppSettings.getCloudMusicUrl(activity) + "/tracks";
        if (query != null) {
            url += "?q=" + URLEncoder.encode(query, "UTF-8");
        }
        StringBuilder body = new StringBuilder();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        try {
            // getResponseCode sends the request; any status other than 200, even another 2xx code,
            // becomes an IOException.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            // The body is decoded as UTF-8 whatever the response headers say.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line ends, so a newline is added back; JSON ignores it
                    // either way.
                    body.append(line).append('\n');
                }
            } finally {
                // The reader is closed before the connection is disconnected, and both run even
                // when reading fails.
                reader.close();
            }
        } finally {
            connection.disconnect();
        }

        // The top level must be an array; an object or an empty body throws JSONException, and the
        // whole load fails.
        JSONArray items = new JSONArray(body.toString());
        ArrayList<Song> songs = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // id, title, artist, duration and stream_url are required, and one missing field fails
            // the whole list. image_url is optional: optString gives an empty string when it is
            // missing.
            JSONObject item = items.getJSONObject(i);
            // The path of an online song is its stream URL; the duration is in ms.
            Song song = new Song(item.getLong("id"), item.getString("title"), item.getString("artist"), "",
                    item.getLong("duration"), item.getString("stream_url"));
            song.setImagePath(item.optString("image_url"));
            // onTrackClick checks this flag to block playback while offline.
            song.setOnline(true);
            songs.add(song);
        }
        return songs;
    }

    private void showTracks(ArrayList<Song> tracks) {
        // The adapter is detached before the previous list is cleared.
        listView.setAdapter(null);
        // The old list came from fetchTracks and belongs to this page alone, so clearing it
        // touches nothing else.
        if (this.tracks != null) {
            this.tracks.clear();
        }
        this.tracks = tracks;
        emptyText.setVisibility((tracks == null || tracks.size() <= 0) ? View.VISIBLE : View.GONE);
        listView.setVisibility((tracks != null && tracks.size() > 0) ? View.VISIBLE : View.GONE);
        if (tracks != null && tracks.size() > 0) {
            adapter = new SongAdapter(activity, tracks, activity.boldTypeface, activity.regularTypeface,
                    activity.musicCoverOptions);
            listView.setAdapter(adapter);
            adapter.setListener(this);
        } else {
            adapter = null;
        }
    }

    @Override
    public void refreshData() {
        // Only redraws the rows, for example after a favourite change; new data needs a search or
        // a new fragment.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackClick(Song song) {
        // A stream cannot play offline, so show a notice instead.
        if (!NetworkUtils.isOnline(activity) && song.isOnline()) {
            activity.showToastRes(R.string.info_lose_internet);
        } else if (tracks != null && tracks.size() > 0) {
            // The queue gets a copy, because the next load clears this page's list.
            PlayQueueManager.getInstance().setQueue((ArrayList<Song>) tracks.clone());
            activity.playSong(song, true);
        }
    }

    @Override
    public void onMenuClick(View view, Song song) {
        activity.showSongOptions(view, this, song, tracks);
    }

    @Override
    public void onFavoriteChanged(Song song, boolean isFavorite) {
        // The row's heart is redrawn before the other screens are told.
        refreshData();
        if (isFavorite) {
            activity.sendPlayerAction(".action.ACTION_ADD_FAVORITE");
        } else {
            activity.sendPlayerBroadcast(".action.ACTION_REMOVE_FAVORITE", String.valueOf(song.getId()));
        }
    }
}
