/*
 * Binds a flat list of Video objects to list rows in an adapter view, and reuses rows through a
 * holder kept in the view tag. Each bind fills the title, duration, heart icon and an age label
 * measured from when the adapter was created. It then loads a video thumbnail or sets the default
 * image. Row and heart taps are forwarded to an optional VideoActionListener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;

import java.util.ArrayList;
import java.util.Date;

public class VideoListAdapter extends BaseListAdapter implements MenuConfig {

    public static final String TAG = VideoListAdapter.class.getSimpleName();
    private VideoActionListener actionListener;
    private Typeface titleFont;
    private Typeface durationFont;
    private DisplayImageOptions options;
    private LayoutInflater inflater;
    /**
     * Set once in the constructor; every age label counts seconds from this instant, so labels
     * stay fixed for as long as the adapter lives.
     */
    private final Date date;

    public VideoListAdapter(SmartFragmentActivity activity, ArrayList<Video> list, Typeface titleFont, Typeface durationFont, DisplayImageOptions options) {
        super(activity, list);
        this.titleFont = titleFont;
        this.durationFont = durationFont;
        this.options = options;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        date = new Date();
    }

    @Override
    public View getDropDownView(final int index, View view, ViewGroup parent) {
        return null;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        return bindView(view, index);
    }

    public View bindView(View view, final int index) {

        VideoViewHolder viewHolder;
        // A view whose tag is not a VideoViewHolder, such as a row from another layout, is not
        // reused, and a fresh row is inflated in its place.
        if (view == null || !(view.getTag() instanceof VideoViewHolder)) {

            viewHolder = new VideoViewHolder();
            // Inflated without a parent, so the row root's XML layout params are not applied.
            view = inflater.inflate(R.layout.item_video, null);
            view.setTag(viewHolder);

            viewHolder.title = (TextView) view.findViewById(R.id.tv_song);
            viewHolder.title.setTypeface(titleFont);
            viewHolder.duration = (TextView) view.findViewById(R.id.tv_duration);
            viewHolder.duration.setTypeface(durationFont);
            viewHolder.time = (TextView) view.findViewById(R.id.tv_time);
            viewHolder.time.setTypeface(durationFont);

            viewHolder.favoriteIcon = (MaterialDesignIconView) view.findViewById(R.id.img_favorite);
            viewHolder.favoriteLayout = (MaterialRippleLayout) view.findViewById(R.id.layout_favorite);
            viewHolder.thumbnail = (ImageView) view.findViewById(R.id.img_video);
            viewHolder.rootLayout = (RelativeLayout) view.findViewById(R.id.layout_root);

            viewHolder.favoriteIcon.setTextColor(((SmartFragmentActivity)
                    activity).textHeadlineColor);
            viewHolder.title.setTextColor(((SmartFragmentActivity) activity).textHeadlineColor);
            viewHolder.favoriteLayout.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));

            // The ripple selector background is set in code on each new row.
            viewHolder.rootLayout.setBackgroundResource(R.drawable.bg_ripple_dark_selector);

            // The wrapper is reused across binds, so later loads and cancels address this row's
            // thumbnail.
            viewHolder.imageAware = new ImageViewAware(viewHolder.thumbnail, false);
        } else {

            viewHolder = (VideoViewHolder) view.getTag();
        }

        final Video video = ((Video) items.get(index));

        viewHolder.title.setText(Html.fromHtml(video.getDisplayTitle(activity)));
        viewHolder.duration.setText(((SmartFragmentActivity) activity).formatDuration(video.getDuration()));

        // The heart shows isMarked as read at bind time, and the adapter changes it only when the
        // row is bound again.
        final boolean isFavorite = video.isMarked();
        viewHolder.favoriteIcon
                .setText(Html.fromHtml(activity.getString(isFavorite ? R.string.icon_heart : R.string.icon_heart_outline)));

        Date createdDate = video.getCreatedDate();
        if (createdDate != null) {
            viewHolder.time.setVisibility(View.VISIBLE);
            // E.g. a video created two hours before the adapter gives 7,200,000 ms / 1000 = 7200
            // seconds for getTimeAgo.
            long timeDiff = (date.getTime() - createdDate.getTime()) / 1000;

            String timeAgo = DateUtil.getTimeAgo(activity, timeDiff);
            viewHolder.time.setText(timeAgo);
        } else {
            viewHolder.time.setVisibility(View.GONE);
        }

        String videoThumb = video.getPath();
        if (!StringUtils.isEmpty(videoThumb)) {
            String uri = "video://" + videoThumb;
            ImageLoader.getInstance().displayImage(uri, viewHolder.imageAware, options);
        } else {
            // The row's pending load of another video is dropped, so it cannot replace the default.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.imageAware);
            viewHolder.thumbnail.setImageResource(R.drawable.ic_video_default);
        }

        // Listeners are reset on each bind so a reused row reports its current video;
        // actionListener is checked at tap time.
        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemClick(video);
                }
            }
        });

        viewHolder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onFavoriteClick(video);
                }
            }
        });

        return view;
    }

    public void setActionListener(VideoActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Stored in the row's tag, and recognized by the instanceof check in bindView.
     */
    private static class VideoViewHolder {
        public TextView title;
        public TextView duration;
        public TextView time;
        public ImageView thumbnail;
        public MaterialDesignIconView favoriteIcon;
        public MaterialRippleLayout favoriteLayout;
        public RelativeLayout rootLayout;
        public ImageViewAware imageAware;
    }

    /**
     * Both callbacks receive the video from the row's most recent bind.
     */
    public interface VideoActionListener {

        void onItemClick(Video video);

        void onFavoriteClick(Video video);
    }
}
