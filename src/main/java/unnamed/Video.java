/*
 * A video record that Gson serializes under the id, title, path, duration and created_at keys.
 * Gson skips the transient fields (tag, size, the selection flags and createdDate), so they exist
 * only in memory.
 */
package unnamed;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obtetec.music.R;

import java.util.Date;

public class Video {

    private transient String tag;
    @SerializedName("id")
    private long videoId;
    @SerializedName("title")
    private String title;
    @SerializedName("path")
    private String path;
    private transient long size;
    @SerializedName("duration")
    private long duration;
    private transient boolean selected, marked;
    private transient Date createdDate;
    @SerializedName("created_at")
    private String createdAt;
    public Video(){
    }

    public Video(long videoId, String title,long size,  String path, long duration, Date createdDate) {
        this.videoId = videoId;
        this.title = title;
        this.size = size;
        this.path = path;
        this.duration = duration;
        this.createdDate = createdDate;
        // createdAt is derived only here; a later setCreatedDate call doesn't update it.
        if (createdDate != null) {
            createdAt = DateUtil.formatDate(createdDate, "yyyy/MM/dd HH:mm:ss");
        }
    }


    /**
     * Leaves title, size, duration and both date fields at their defaults.
     */
    public Video(long videoId, String path) {
        this.videoId = videoId;
        this.path = path;
    }

    public long getVideoId() {
        return videoId;
    }

    public String getPath() {
        return path;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * An empty title is shown as the title_untitle string resource instead.
     */
    public String getDisplayTitle(Context context){
        if(StringUtils.isEmpty(title))
            return  context.getString(R.string.title_untitle);
        else{
            return title;
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    /**
     * Copies marked but not selected or tag; the full constructor rebuilds createdAt from
     * createdDate.
     */
    public Video copy() {
        Video video = new Video(videoId, title, size, path, duration, createdDate);
        video.setMarked(marked);
        return video;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
