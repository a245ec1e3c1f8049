/*
 * Binds a reorderable list of videos to drag-and-drop RecyclerView rows, with each video stored as
 * a pair of a long id and a Video. The base class holds the list, and setItemList keeps the videos
 * field on that same object, so position lookups follow drags. Each bind fills the title,
 * duration, an age label and a thumbnail. Row and heart taps go to an optional listener; the
 * adapter keeps no favorite logic of its own.
 */
package unnamed;

import android.graphics.Typeface;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The raw DragItemAdapter supertype forces casts to Pair<Long, Video> on each read, and the
 * annotation silences those unchecked warnings.
 */
@SuppressWarnings("unchecked")
public class VideoDragAdapter extends DragItemAdapter implements MenuConfig {

    public static final String TAG = VideoDragAdapter.class.getSimpleName();

    private ArrayList<Pair<Long, Video>> videos;
    private VideoDragActionListener actionListener;
    private Typeface titleFont;
    private Typeface durationFont;
    private DisplayImageOptions options;
    private final SmartFragmentActivity activity;
    /**
     * Captured once in the constructor; every age label is measured from this moment, not from
     * when the row is bound.
     */
    private final Date date;

    /**
     * Both bind overloads land in bindViewHolder; the cast holds because onCreateViewHolder only
     * builds VideoDragViewHolder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        bindViewHolder((VideoDragViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(final DragItemAdapter.ViewHolder holder, final int position) {

        bindViewHolder((VideoDragViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createDragViewHolder(parent, viewType);
    }

    public VideoDragAdapter(SmartFragmentActivity context, ArrayList<Pair<Long, Video>> list,
            Typeface titleFont, Typeface durationFont, DisplayImageOptions options,
            boolean dragOnLongPress) {

        super(dragOnLongPress);

        this.activity = context;
        videos = list;
        this.options = options;
        this.titleFont = titleFont;
        this.durationFont = durationFont;
        date = new Date();
        // Stable ids are switched on before the adapter can be attached, and the list reaches the
        // base class through the overridden setItemList.
        setHasStableIds(true);
        setItemList(list);

    }

    /**
     * The cast requires an ArrayList of id and video pairs; sharing that object with the base
     * class keeps bindViewHolder aligned with reorders.
     */
    @Override
    public void setItemList(List list) {

        super.setItemList(list);
        videos = (ArrayList<Pair<Long, Video>>) list;
    }

    public VideoDragViewHolder createDragViewHolder(final ViewGroup parent, final int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_drag_video, parent,
                        false);

        return new VideoDragViewHolder(view);

    }

    public void bindViewHolder(final VideoDragViewHolder holder, final int position) {

        super.onBindViewHolder(holder, position);
        final Video video = videos.get(position).second;

        holder.title.setText(Html.fromHtml(video.getDisplayTitle(activity)));
        holder.duration.setText(activity.formatDuration(video.getDuration()));

        Date createdDate = video.getCreatedDate();
        if (createdDate != null) {
            holder.time.setVisibility(View.VISIBLE);
            // Gives the whole seconds between adapter creation and the video's creation date,
            // truncated by integer division, e.g. 90,500 ms gives 90.
            long timeDiff = (date.getTime() - createdDate.getTime()) / 1000;

            String timeAgo = DateUtil.getTimeAgo(activity, timeDiff);
            holder.time.setText(timeAgo)
            ;
        } else {
            holder.time.setVisibility(View.GONE);
        }

        String videoThumb = video.getPath();

        if (!StringUtils.isEmpty(videoThumb)) {
            String uri = "video://" + videoThumb;
            ImageLoader.getInstance().displayImage(uri, holder.imageAware, options);
        } else {
            // The row's pending load of another video is dropped, so it cannot replace the default.
            ImageLoader.getInstance().cancelDisplayTask(holder.imageAware);
            holder.thumbnail.setImageResource(R.drawable.ic_video_default);
        }

        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemClick(video);
                }
            }
        });

        // Heart taps are only forwarded; the adapter does not change the video or its icon here.
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onFavoriteClick(video);
                }
            }
        });

        // The icon reflects isMarked as read at bind time, and the adapter itself refreshes it
        // only when the row is bound again.
        boolean isFavorite = video.isMarked();
        holder.favoriteIcon
                .setText(Html.fromHtml(activity.getString(isFavorite ? R.string.icon_heart : R.string.icon_heart_outline)));

    }

    public void setActionListener(VideoDragActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Reads the id from the base class list; with stable ids on, RecyclerView uses it to track
     * rows as they are dragged.
     */
    @Override
    public long getItemId(int position) {
        return ((Pair<Long, Video>) mItemList.get(position)).first;
    }

    /**
     * The layout_drag_drop id given to the base holder marks the drag handle; fonts and colors are
     * applied once when the holder is built.
     */
    public class VideoDragViewHolder extends DragItemAdapter<Pair<Long, Video>, VideoDragViewHolder>.ViewHolder {

        public TextView title;
        public TextView duration;
        public TextView time;
        public ImageView thumbnail;
        public LinearLayout dragLayout;
        public RelativeLayout rootLayout;
        public MaterialDesignIconView favoriteIcon;
        public MaterialRippleLayout favoriteLayout;
        public ImageViewAware imageAware;

        public VideoDragViewHolder(final View itemView) {

            super(itemView, R.id.layout_drag_drop);

            rootLayout = (RelativeLayout) itemView.findViewById(R.id.layout_root);
            dragLayout = (LinearLayout) itemView.findViewById(R.id.layout_drag_drop);
            favoriteIcon = (MaterialDesignIconView) itemView.findViewById(R.id.img_favorite);
            favoriteLayout = (MaterialRippleLayout) itemView.findViewById(R.id.layout_favorite);
            favoriteIcon.setTextColor(activity.textHeadlineColor);
            title = (TextView) itemView.findViewById(R.id.tv_song);
            title.setTypeface(titleFont);
            duration = (TextView) itemView.findViewById(R.id.tv_duration);
            duration.setTypeface(durationFont);
            time = (TextView) itemView.findViewById(R.id.tv_time);
            time.setTypeface(durationFont);

            thumbnail = (ImageView) itemView.findViewById(R.id.img_video);
            favoriteLayout.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));

            // One reusable wrapper per holder, so every displayImage or cancelDisplayTask call
            // targets this row's thumbnail.
            imageAware = new ImageViewAware(thumbnail, false);
        }

        /**
         * Returns true so the long click is treated as handled.
         */
        @Override
        public boolean onItemLongClicked(final View view) {
            return true;
        }
    }

    /**
     * Both callbacks receive the video captured when the row was last bound.
     */
    public interface VideoDragActionListener {

        void onItemClick(Video video);

        void onFavoriteClick(Video video);
    }
}
