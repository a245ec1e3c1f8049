/*
 * Shows video folders as cells in an adapter view, and reuses each cell's holder through the view
 * tag. A new cell gets its fonts, theme colors, ripple, default icon and an optional fixed height
 * once. Every bind then sets the folder name and count text, and shows either a thumbnail of the
 * folder's last video or the default icon. Taps on the image area go to an optional
 * GroupActionListener along with the folder.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;

import java.util.ArrayList;

public class VideoGroupAdapter extends BaseListAdapter implements MenuConfig {

    public static final String TAG = VideoGroupAdapter.class.getSimpleName();
    private GroupActionListener actionListener;
    private Typeface titleFont;
    private Typeface countFont;
    /**
     * Taken from the activity at construction; its colors are applied only when a cell is first
     * inflated.
     */
    private final ThemeItem themeColors;
    private final LayoutInflater inflater;
    private final DisplayImageOptions options;
    /**
     * Font-icon string shown when a folder has no usable thumbnail; a value of 0 leaves the icon's
     * text from the layout in place.
     */
    private int defaultIconRes;
    /**
     * Fixed cell height in pixels when above zero; 0 or less keeps the height from the layout.
     */
    private final int thumbHeight;

    public VideoGroupAdapter(SmartFragmentActivity activity, ArrayList<VideoFolder> list, Typeface titleFont, Typeface countFont,
            DisplayImageOptions options, int thumbHeight) {

        super(activity, list);
        this.titleFont = titleFont;
        this.countFont = countFont;
        this.thumbHeight = thumbHeight;
        this.options = options;
        themeColors = activity.themeSettings;
        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        defaultIconRes = R.string.icon_album;
    }

    @Override
    public View getDropDownView(final int index, View view, ViewGroup parent) {
        return null;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        return bindView(view, index);
    }

    /**
     * Only a null view triggers inflation; any non-null view is taken to carry a GroupViewHolder
     * tag, so this adapter needs views that it built itself.
     */
    private View bindView(View view, final int index) {

        GroupViewHolder holder;

        if (view == null) {

            holder = new GroupViewHolder();
            // Inflated with no parent, so the row root's XML layout attributes are not turned into
            // parent layout params.
            view = inflater.inflate(R.layout.item_video_group, null);
            view.setTag(holder);

            holder.title = (TextView) view.findViewById(R.id.tv_name);
            holder.title.setTypeface(titleFont);
            holder.title.setTextColor(themeColors.getTitleTextColor());
            holder.title.setSelected(true);
            holder.count = (TextView) view.findViewById(R.id.tv_number_music);
            holder.count.setTypeface(countFont);
            holder.count.setTextColor(themeColors.getSubtitleTextColor());
            holder.thumbnail = (ImageView) view.findViewById(R.id.img_view);

            holder.ripple = (MaterialRippleLayout) view.findViewById(R.id.layout_ripple_img);
            ((SmartFragmentActivity) activity).applyRipple(holder.ripple, null);
            holder.rootLayout = (RelativeLayout) view.findViewById(R.id.layout_root);
            holder.rootLayout.setBackgroundColor(themeColors.getItemBackgroundColor());
            holder.imageLayout = (RelativeLayout) view.findViewById(R.id.layout_img);
            holder.bottomLayout = (RelativeLayout) view.findViewById(R.id.layout_bottom);
            holder.bottomLayout.setBackgroundColor(themeColors.getBottomBackgroundColor());
            holder.defaultIcon = (MaterialDesignIconView) view.findViewById(R.id.icon_default);
            holder.defaultIcon.setTextColor(themeColors.getIconColor());

            if (defaultIconRes != 0) {
                holder.defaultIcon.setText(Html.fromHtml(activity.getString(defaultIconRes)));
            }

            holder.imageAware = new ImageViewAware(holder.thumbnail, false);

            if (thumbHeight > 0) {
                // The cast requires layout_root to sit inside a FrameLayout in item_video_group;
                // any other parent type would throw ClassCastException.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.rootLayout.getLayoutParams();
                params.height = thumbHeight;
                holder.rootLayout.setLayoutParams(params);
            }
        } else {

            holder = (GroupViewHolder) view.getTag();
        }

        final VideoFolder folder = ((VideoFolder) items.get(index));
        holder.title.setText(folder.getName());

        final ArrayList<Video> videos = folder.getVideos();
        // A null video list counts as zero and leads to the default icon; the count label comes
        // from the folder itself, not from this number.
        int numVideos = videos != null ? videos.size() : 0;
        holder.count.setText(folder.getCountText(activity));
        holder.imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (actionListener != null) {
                    actionListener.onGroupClick(folder);
                }
            }
        });

        if (numVideos > 0) {

            // the folder thumbnail comes from its last video
            Video video = videos.get(numVideos - 1);

            String videoPath = video.getPath();
            if (!StringUtils.isEmpty(videoPath)) {

                String uri = "video://" + videoPath;

                // The thumbnail is shown and the icon hidden before the load starts; the failure
                // listener below swaps them back.
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.defaultIcon.setVisibility(View.GONE);

                ImageLoader.getInstance().displayImage(uri, holder.imageAware, options,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {

                                super.onLoadingFailed(imageUri, view, failReason);
                                holder.thumbnail.setVisibility(View.GONE);
                                holder.defaultIcon.setVisibility(View.VISIBLE);
                            }
                        });

            } else {
                // A last video with no path, like an empty folder below, shows only the default
                // icon, and no load is started.
                holder.thumbnail.setVisibility(View.GONE);
                holder.defaultIcon.setVisibility(View.VISIBLE);
            }
        } else {
            holder.thumbnail.setVisibility(View.GONE);
            holder.defaultIcon.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void setActionListener(GroupActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Kept in the view tag so each cell's views and image wrapper are looked up once per
     * inflation.
     */
    private static class GroupViewHolder {
        public TextView title;
        public TextView count;
        public MaterialRippleLayout ripple;
        public ImageView thumbnail;
        public MaterialDesignIconView defaultIcon;
        public RelativeLayout rootLayout;
        public RelativeLayout bottomLayout;
        public RelativeLayout imageLayout;
        public ImageViewAware imageAware;
    }

    /**
     * Receives taps on a cell's image area, together with the folder bound at that time.
     */
    public interface GroupActionListener {
        void onGroupClick(VideoFolder folder);
    }
}
