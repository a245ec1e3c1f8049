/*
 * Binds a reorderable list of songs to drag-and-drop RecyclerView rows, where each song is held as
 * a pair of a long id and a Song. The drag base class owns the item list, and setItemList keeps
 * the songs field on that same list, so binding by position reads the order the user has dragged
 * into. Each bind fills the title, artist, heart icon and artwork, and wires the row and menu taps
 * to an optional SongActionListener. Heart taps go to FavoritesManager and then notify the
 * activity. Each holder keeps its own image wrapper and pending load, so a recycled row can cancel
 * the previous one.
 */
package unnamed;

import android.graphics.Typeface;
import android.net.Uri;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the raw DragItemAdapter type, so lists arrive as a raw List and every read casts to
 * Pair<Long, Song>; the annotation silences those unchecked casts.
 */
@SuppressWarnings("unchecked")
public class SongDragAdapter extends DragItemAdapter implements MenuConfig {

    public static final String TAG = SongDragAdapter.class.getSimpleName();

    /**
     * After setItemList this is the same list object the base class holds, so positions here match
     * the dragged order; ids come from first and songs from second.
     */
    private ArrayList<Pair<Long, Song>> songs;
    /**
     * Optional; row and menu taps do nothing while it is null.
     */
    private SongActionListener actionListener;
    private Typeface titleFont;
    private Typeface artistFont;
    private DisplayImageOptions options;
    private final SmartFragmentActivity activity;
    /**
     * The UIL singleton is fetched once in the constructor and used to cancel and start album-art
     * loads on each holder's wrapper.
     */
    private final ImageLoader imageLoader;

    /**
     * RecyclerView and the drag base class each call their own bind overload, and both land in
     * bindViewHolder; the cast holds because onCreateViewHolder only builds SongViewHolder.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((SongViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(final DragItemAdapter.ViewHolder holder, final int position) {
        bindViewHolder((SongViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    public SongDragAdapter(SmartFragmentActivity activity, ArrayList<Pair<Long, Song>> list,
            Typeface titleFont, Typeface artistFont,
            DisplayImageOptions options, boolean dragOnLongPress) {

        super(dragOnLongPress);

        this.activity = activity;
        songs = list;
        this.options = options;
        this.titleFont = titleFont;
        this.artistFont = artistFont;
        // Stable ids are switched on before the adapter can be attached, because RecyclerView
        // refuses the change once observers are registered; the list then reaches the base class
        // through the overridden setItemList.
        setHasStableIds(true);
        setItemList(list);
        imageLoader = ImageLoader.getInstance();
    }

    /**
     * Runs from the constructor and on any later list swap. The cast throws ClassCastException
     * unless the caller passes an ArrayList. Sharing the object with the base class lets
     * bindViewHolder see the reorders the base class makes in it.
     */
    @Override
    public void setItemList(List list) {
        super.setItemList(list);
        songs = (ArrayList<Pair<Long, Song>>) list;
    }

    /**
     * Inflates with attachToRoot set to false so that RecyclerView adds the row itself; viewType
     * is ignored, so every row uses the same layout.
     */
    public SongViewHolder createSongViewHolder(final ViewGroup parent, final int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_drag_drop_song, parent,
                        false);

        return new SongViewHolder(view);
    }

    /**
     * Runs the base bind first, then reads the song at this position. isFavorite is captured here,
     * so a heart tap chooses add or remove from the state shown at bind time.
     */
    public void bindViewHolder(final SongViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        final Song song = songs.get(position).second;

        final boolean isFavorite = song.isFavorite();
        holder.favoriteIcon
                .setText(Html.fromHtml(activity.getString(isFavorite ? R.string.icon_heart : R.string.icon_heart_outline)));

        String songTitle = song.getTitle();
        if (!StringUtils.isEmpty(songTitle)) {
            holder.songTitle.setText(Html.fromHtml(songTitle));
        }
        String artist = song.getArtist();
        // An empty artist, or the literal "<unknown>" in any letter case, shows the localized
        // unknown title instead.
        if (!StringUtils.isEmpty(artist) && !artist.equalsIgnoreCase("<unknown>")) {
            holder.artist.setText(artist);
        } else {
            holder.artist.setText(R.string.title_unknown);
        }
        String artworkPath = song.getImagePath();
        // A recycled row first drops the previous song's artwork load, posted or running.
        holder.trackImage.removeCallbacks(holder.pendingLoad);
        imageLoader.cancelDisplayTask(holder.imageAware);
        if (!StringUtils.isEmpty(artworkPath)) {

            final String url = artworkPath.startsWith("http") ? artworkPath : "file://" + artworkPath;
            // The load is posted to the image view instead of running at once, and it is stored in
            // the holder so the next bind can remove it before it runs.
            holder.pendingLoad = new Runnable() {
                @Override
                public void run() {
                    ImageLoader.getInstance()
                            .displayImage(url, holder.trackImage, options);
                }
            };
            holder.trackImage.post(holder.pendingLoad);

        } else {
            Uri thumbUri = song.getAlbumArtUri();
            // Once a song's album art has failed, later binds skip straight to the default
            // drawable.
            if (thumbUri != null && !song.isArtLoadFailed()) {

                String uri = thumbUri.toString();
                imageLoader
                        .displayImage(uri, holder.imageAware, options,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                                        super.onLoadingFailed(imageUri, view, failReason);
                                        // remember the failure so the thumbnail is not requested again
                                        song.setArtLoadFailed(true);
                                    }
                                });
            } else {
                // Also reached when the album-art URI is null.
                holder.trackImage.setImageResource(R.drawable.ic_rec_music_default);
            }
        }

        // Listeners are replaced on every bind so a recycled row acts on its current song;
        // actionListener is read at tap time, so setting it after binding still takes effect.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onItemClick(song);
                }
            }
        });

        holder.menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onMenuClick(v, song);
                }
            }
        });

        // Both branches make the same toggleFavorite call and differ only on completion: an empty
        // heart sends the add action, while a filled heart sends a remove broadcast carrying the
        // song id as a string.
        holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isFavorite) {
                    FavoritesManager.getInstance().toggleFavorite(activity, song, 1,
                            new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    activity.sendPlayerAction(".action.ACTION_ADD_FAVORITE");
                                }
                            });
                } else {
                    FavoritesManager.getInstance().toggleFavorite(activity, song, 1,
                            new ActionCallback() {
                                @Override
                                public void onComplete() {
                                    activity.sendPlayerBroadcast(".action.ACTION_REMOVE_FAVORITE",
                                            String.valueOf(song.getId()));
                                }
                            });
                }
            }
        });
    }

    public void setActionListener(SongActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Reads the pair's first value from the base list. With stable ids on, each song needs a
     * distinct id that follows it through drags, e.g. the pair (42, song) keeps id 42 at any
     * position.
     */
    @Override
    public long getItemId(int position) {
        return ((Pair<Long, Song>) mItemList.get(position)).first;
    }

    /**
     * Built only by createSongViewHolder; the layout_drag_drop id passed to the base holder names
     * the drag handle inside the row.
     */
    public class SongViewHolder extends DragItemAdapter<Pair<Long, Song>, SongViewHolder>.ViewHolder {

        public TextView songTitle;
        public TextView artist;
        public MaterialDesignIconView menuIcon;
        public MaterialRippleLayout menuLayout;
        public MaterialDesignIconView upIcon;
        public MaterialDesignIconView downIcon;
        public ImageView trackImage;
        public LinearLayout dragLayout;
        public RelativeLayout rootLayout;
        public MaterialDesignIconView favoriteIcon;
        public MaterialRippleLayout favoriteLayout;
        /**
         * One wrapper per holder, reused on every bind, so cancelDisplayTask and displayImage
         * address the same target.
         */
        public ImageViewAware imageAware;
        /**
         * Set only for image-path artwork and null until the first such bind; each bind removes it
         * from the image view before starting anything new.
         */
        public Runnable pendingLoad;

        public SongViewHolder(final View itemView) {
            super(itemView, R.id.layout_drag_drop);


            songTitle = (TextView) itemView.findViewById(R.id.tv_song);
            // Fonts and theme colors are applied once when the holder is built, not on each bind.
            songTitle.setTypeface(titleFont);
            artist = (TextView) itemView.findViewById(R.id.tv_artist);
            artist.setTypeface(artistFont);
            menuIcon = (MaterialDesignIconView) itemView.findViewById(R.id.img_menu);
            upIcon = (MaterialDesignIconView) itemView.findViewById(R.id.img_up);
            downIcon = (MaterialDesignIconView) itemView.findViewById(R.id.img_down);
            menuLayout = (MaterialRippleLayout) itemView.findViewById(R.id.layout_menu);
            trackImage = (ImageView) itemView.findViewById(R.id.img_track);
            rootLayout = (RelativeLayout) itemView.findViewById(R.id.layout_root);
            dragLayout = (LinearLayout) itemView.findViewById(R.id.layout_drag_drop);
            favoriteIcon = (MaterialDesignIconView) itemView.findViewById(R.id.img_favorite);
            favoriteLayout = (MaterialRippleLayout) itemView.findViewById(R.id.layout_favorite);


            menuIcon.setTextColor(activity.textHeadlineColor);

            favoriteIcon.setTextColor(activity.textHeadlineColor);

            upIcon.setTextColor(activity.textBodyColor);
            downIcon.setTextColor(activity.textBodyColor);
            songTitle.setTextColor(activity.textHeadlineColor);
            artist.setTextColor(activity.textBodyColor);
            menuLayout.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));
            favoriteLayout.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));

            // Passing false tells the wrapper not to check the view's actual measured size when
            // the loader works out a target size.
            imageAware = new ImageViewAware(trackImage, false);
        }

        /**
         * Returns true so the long click counts as handled.
         */
        @Override
        public boolean onItemLongClicked(final View view) {
            return true;
        }

    }

    /**
     * Receives row and menu taps only; the heart is handled inside the adapter and never reaches
     * this listener.
     */
    public interface SongActionListener {

        void onMenuClick(View v, Song song);

        void onItemClick(Song song);
    }
}
