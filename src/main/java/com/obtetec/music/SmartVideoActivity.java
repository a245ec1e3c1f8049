/*
 * Plays a list of videos with a VideoView that has a MediaController, shown above a drag list of
 * the same videos, and starts the video at the start index. The views are built in
 * onSettingsLoaded. Every play goes through playVideo, which records currentVideo. On completion,
 * playNext finds that object in videoPairs and plays the entry after it. Favourite taps go to the
 * music manager; its callback runs setVideoFavorite, which updates the video, saves the mark and
 * redraws the list. Playback stops in onDestroy.
 */
package com.obtetec.music;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Html;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

import unnamed.ActionCallback;
import unnamed.Video;
import unnamed.VideoDragAdapter;

/**
 * Plays the videos handed over through musicManager.setPlayingVideos, starting with the one at
 * the int extra "index". The list shows below the player: a tap plays that video, the heart marks
 * or unmarks it as a favourite, and at a video's end the next one of the list plays. The caller
 * stops the music before opening this screen.
 */
public class SmartVideoActivity extends SmartFragmentActivity {

    public static final String TAG = SmartVideoActivity.class.getSimpleName();

    private VideoView videoView;
    private DragListView listView;
    private VideoDragAdapter adapter;
    private DisplayImageOptions videoCoverOptions;

    /**
     * The handed-over videos, each keyed by its position in that list.
     */
    private ArrayList<Pair<Long, Video>> videoPairs;
    private Video currentVideo;
    private int startIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Defaults to 0 when the extra is missing; a negative or too-large index plays nothing,
        // because of the bounds check in onSettingsLoaded.
        startIndex = getIntent().getIntExtra("index", 0);
        currentScreen = "VideoScreen";
        // The views are set up in onSettingsLoaded, because the list reads the theme colours.
        loadSettings();
    }

    @Override
    public void onSettingsLoaded() {
        super.onSettingsLoaded();

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        initBackground();

        // Cover thumbnails show a placeholder while loading and are cached both in memory and on
        // disk.
        videoCoverOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_video_default)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        videoView = (VideoView) findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        // Anchored to the video view, so the controller's play bar shows over the video.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Chains the list: with three videos, the end of index 0 plays 1 and the end of 1
                // plays 2, but the end of 2 plays nothing.
                playNext();
            }
        });

        listView = (DragListView) findViewById(R.id.list_videos);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // Rows can only be dragged up and down.
        listView.setCanDragHorizontally(false);

        videoPairs = new ArrayList<>();
        // When this is null, videoPairs stays empty, so the bounds check fails and no video plays.
        ArrayList<Video> videos = musicManager.getPlayingVideos();
        if (videos != null) {
            int size = videos.size();
            for (int i = 0; i < size; i++) {
                // Using the position as the key gives every row a distinct key, even when the same
                // Video appears twice.
                videoPairs.add(new Pair<Long, Video>((long) i, videos.get(i)));
            }
        }
        adapter = new VideoDragAdapter(this, videoPairs, boldTypeface, regularTypeface, videoCoverOptions, false);
        listView.setAdapter(adapter, true);
        adapter.setActionListener(new VideoDragAdapter.VideoDragActionListener() {
            @Override
            public void onItemClick(Video video) {
                playVideo(video);
            }

            @Override
            public void onFavoriteClick(final Video video) {
                // The mark only changes once the manager reports completion.
                if (video.isMarked()) {
                    // Removal goes by video id, while adding below hands over the whole Video.
                    musicManager.removeFavoriteVideo(SmartVideoActivity.this, video.getVideoId(), new ActionCallback() {
                        @Override
                        public void onComplete() {
                            setVideoFavorite(video, false);
                        }
                    });
                } else {
                    musicManager.addFavoriteVideo(SmartVideoActivity.this, video, new ActionCallback() {
                        @Override
                        public void onComplete() {
                            setVideoFavorite(video, true);
                        }
                    });
                }
            }
        });

        // The list is scrolled before playback so that the row being played is on screen; with
        // size 0 neither step runs.
        if (startIndex >= 0 && startIndex < videoPairs.size()) {
            listView.getRecyclerView().scrollToPosition(startIndex);
            playVideo(videoPairs.get(startIndex).second);
        }
    }

    private void playVideo(Video video) {
        currentVideo = video;
        // The display title may hold HTML markup, so it is rendered through Html.fromHtml.
        getSupportActionBar().setTitle(Html.fromHtml(video.getDisplayTitle(this)));
        // The new path replaces whatever was loaded; start makes the VideoView play as soon as the
        // new source is prepared.
        videoView.setVideoPath(video.getPath());
        videoView.start();
    }

    /**
     * Plays the video after the current one in the list's order. The last one plays nothing more.
     */
    private void playNext() {
        int size = videoPairs.size();
        // The loop stops at size - 2, so when currentVideo is last, or not in the list at all,
        // nothing more plays.
        for (int i = 0; i < size - 1; i++) {
            // Compares by reference: a separate Video object that equals currentVideo would not
            // match.
            if (videoPairs.get(i).second == currentVideo) {
                playVideo(videoPairs.get(i + 1).second);
                break;
            }
        }
    }

    private void setVideoFavorite(Video video, boolean favorite) {
        video.setMarked(favorite);
        // The in-memory mark and the saved mark are changed together, so the row and the stored
        // favourites agree.
        musicManager.saveVideoFavorite(video, favorite);
        // The whole list is redrawn because the row's position is never looked up.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // super still runs after finish, and its result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the activity is destroyed before settings loaded, since videoView is only set
        // in onSettingsLoaded.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }
}
