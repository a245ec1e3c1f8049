/*
 * Binds a list of Album objects to rows of an album list, reusing row views through a holder kept
 * in each view's tag. When a row is first inflated, getView styles it with colors from the hosting
 * SmartFragmentActivity and with the typeface given to the constructor. Later binds only fill in
 * the thumbnail, name and song count. Thumbnails are loaded asynchronously by the shared
 * ImageLoader, using the display options passed in.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

public class AlbumAdapter extends BaseListAdapter {

    public static final String TAG = AlbumAdapter.class.getSimpleName();
    private Typeface typeface;
    private DisplayImageOptions options;

    /**
     * The activity must be a SmartFragmentActivity, because getView casts it to read theme colors,
     * and items must hold only Album objects.
     */
    public AlbumAdapter(Activity activity, ArrayList<? extends Object> items, Typeface typeface, DisplayImageOptions options){
        super(activity, items);
        this.options = options;
        this.typeface = typeface;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlbumHolder holder;
        View rowView = convertView;
        // Colors and typeface are applied only when a row is inflated; a recycled row keeps them,
        // so the rest of the method sets only per-album content.
        if(rowView == null){
            holder = new AlbumHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.item_photo_album, null);
            rowView.setTag(holder);
            holder.nameView = (TextView) rowView.findViewById(R.id.tv_name_album);
            holder.nameView.setTextColor(((SmartFragmentActivity) activity).textHeadlineColor);
            holder.iconView = (MaterialDesignIconView) rowView.findViewById(R.id.indicator);
            holder.iconView.setTextColor(((SmartFragmentActivity) activity).textBodyColor);
            holder.thumbnail = (ImageView) rowView.findViewById(R.id.img_thumb);
            holder.countView = (TextView) rowView.findViewById(R.id.tv_count);
            holder.countView.setTextColor(((SmartFragmentActivity) activity).textBodyColor);
            holder.nameView.setTypeface(typeface);
            holder.countView.setTypeface(typeface);
        } else {
            holder = (AlbumHolder) rowView.getTag();
        }

        Album album = (Album) items.get(position);
        // If the thumb path is empty, no load is started for this row; its pending load is
        // dropped and its thumbnail cleared.
        if(!StringUtils.isEmpty(album.getThumbPath())){
            ImageLoader.getInstance().displayImage(
                    "file://" + album.getThumbPath(),
                    holder.thumbnail,
                    options
            );
        } else {
            // Cancelling matters for recycled rows: a load started for the album this view showed
            // before could finish later and put that album's image on this row.
            ImageLoader.getInstance().cancelDisplayTask(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }

        holder.nameView.setText(album.getName());
        // The count is the size of the album's song list in parentheses, so three songs give (3);
        // getSongs() must not return null here.
        String countText =  "(" + album.getSongs().size() + ")";
        holder.countView.setText(countText);
        return rowView;
    }

    /**
     * Holds the row's child views so that recycled rows skip the findViewById lookups.
     */
    private static class AlbumHolder {
        public TextView nameView;
        public MaterialDesignIconView iconView;
        public ImageView thumbnail;
        public TextView countView;
    }
}
