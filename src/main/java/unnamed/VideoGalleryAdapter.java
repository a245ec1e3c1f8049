/*
 * Binds Video objects to gallery cells that show a thumbnail and a check icon, and turns taps into
 * selection requests sent to an OnSelectListener. The adapter only displays each video's selected
 * flag. Apart from clearing the other videos in single-choice mode, changing a flag is left to the
 * listener, which receives the video and its toggled state. setSelectMode and setSingleChoice
 * change how taps are handled and rebind the visible cells through notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

public class VideoGalleryAdapter extends BaseListAdapter {
    public static final String TAG = VideoGalleryAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    /**
     * selectMode lets every tap toggle a video; it has no effect while singleChoice is set.
     */
    private boolean selectMode;
    private boolean singleChoice;
    public VideoGalleryAdapter.OnSelectListener listener;
    private DisplayImageOptions options;

    public VideoGalleryAdapter(SmartFragmentActivity activity, ArrayList<? extends Object> items, DisplayImageOptions options) {
        super(activity, items);
        this.options = options;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GalleryHolder holder;
        View rowView = convertView;
        // The check icon color is set only when a cell is inflated; recycled cells keep it.
        if (rowView == null) {
            holder = new GalleryHolder();
            rowView = inflater.inflate(R.layout.item_photo_gallery, null);
            rowView.setTag(holder);
            holder.thumbnail = (ImageView) rowView.findViewById(R.id.img_view);
            holder.checkedIcon = (MaterialDesignIconView) rowView.findViewById(R.id.icon_checked);
            holder.checkedIcon.setTextColor(((SmartFragmentActivity) activity).themeSettings.getIconColor());
        } else {
            holder = (GalleryHolder) rowView.getTag();
        }

        final Video video = (Video) items.get(position);
        // Visibility is reset on every bind because a recycled cell may come from a selected
        // video.
        holder.checkedIcon.setVisibility(video.isSelected() ? View.VISIBLE : View.GONE);
        // The listeners are rebuilt on each bind so that they capture this position's video rather
        // than the one a recycled cell showed before.
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Multiple choice: in select mode any tap reports the toggled state; outside
                // select mode only a selected video reports, as false, and taps on unselected
                // videos do nothing.
                if (!singleChoice) {
                    if (selectMode) {
                        if (listener != null) {
                            listener.onSelect(video, !video.isSelected());
                        }
                    } else if (video.isSelected()) {
                        if (listener != null) {
                            listener.onSelect(video, !video.isSelected());
                        }
                    }
                } else {
                    // Single choice: every other video's flag is cleared before the tapped video
                    // is toggled; indexOf compares with equals, which is identity for Video, and
                    // makes this loop quadratic in the list size.
                    for (Object obj : items) {
                        if (items.indexOf(obj) != position) {
                            Video v = (Video) obj;
                            v.setSelected(false);
                        }
                    }
                    if (listener != null) {
                        listener.onSelect(video, !video.isSelected());
                    }
                }
            }
        });

        // Follows the same rules as the thumbnail tap, so either view can be tapped.
        holder.checkedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!singleChoice) {
                    if (selectMode) {
                        if (listener != null) {
                            listener.onSelect(video, !video.isSelected());
                        }
                    } else if (video.isSelected()) {
                        if (listener != null) {
                            listener.onSelect(video, !video.isSelected());
                        }
                    }
                } else {
                    for (Object obj : items) {
                        if (items.indexOf(obj) != position) {
                            Video v = (Video) obj;
                            v.setSelected(false);
                        }
                    }
                    if (listener != null) {
                        listener.onSelect(video, !video.isSelected());
                    }
                }
            }
        });

        String url = video.getPath();

        if (!StringUtils.isEmpty(url)) {
            ImageLoader.getInstance().displayImage("file://" + url,
                    holder.thumbnail,
                    options);
        }
        return rowView;
    }

    /**
     * Clears the flags only and doesn't call notifyDataSetChanged, so visible check icons stay
     * until the caller refreshes; items must hold only Video objects.
     */
    public void clearSelection(){
        if(items != null){
            for (Video video : (ArrayList<Video>) items){
                video.setSelected(false);
            }
        }
    }

    public void setSelectMode(boolean selectMode) {
        if (!singleChoice) {
            this.selectMode = selectMode;
            notifyDataSetChanged();
        }
    }

    public void setOnSelectListener(VideoGalleryAdapter.OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Doesn't reset selectMode, so a selectMode set earlier takes effect again once single choice
     * is turned off.
     */
    public void setSingleChoice(boolean singleChoice){
        this.singleChoice = singleChoice;
        notifyDataSetChanged();
    }

    public static interface OnSelectListener {
        void onSelect(Video video, boolean selected);
    }

    private static class GalleryHolder {
        public ImageView thumbnail;
        public MaterialDesignIconView checkedIcon;
    }
}
