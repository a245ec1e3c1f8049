/*
 * Groups videos under an id and a name, and builds a count label on first request.
 */
package unnamed;

import android.content.Context;

import com.obtetec.music.R;

import java.util.ArrayList;

public class VideoFolder {
    private long id;
    private String name, countText;
    private ArrayList<Video> videos;

    public VideoFolder(long id, String name) {
        videos = new ArrayList<>();
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    /**
     * Null videos are ignored.
     */
    public void addVideo(Video video) {
        if (videos != null && video != null) {
            videos.add(video);
        }
    }

    public long getId() {
        return id;
    }

    public String getCountText(Context context) {
        // The label is cached after the first call, so videos added later don't change it; 0 or 1
        // uses format_number_video, and 2 uses format_number_videos.
        if (StringUtils.isEmpty(countText)) {
            int number  = (videos != null) ? videos.size() : 0;
            if(number <= 1){
                countText = String.format(context.getString(R.string.format_number_video), String.valueOf(number));
            } else {
                countText = String.format(context.getString(R.string.format_number_videos), String.valueOf(number));
            }
        }
        return countText;
    }
}
