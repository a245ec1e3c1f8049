/*
 * Fills a grid of album cells, each showing a cover through the shared image loader and a check
 * icon when the album is selected. getView inflates a cell once and keeps its views in a holder
 * stored as the view tag. Each later bind refreshes only the cover, the check state and the click
 * handler. The listener is read when a tap happens, so setListener may be called before or after
 * cells are bound.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;

import java.util.ArrayList;

public class AlbumGridAdapter extends BaseListAdapter implements MenuConfig {

	public static final String TAG = AlbumGridAdapter.class.getSimpleName();
	private DisplayImageOptions displayOptions;
	private final ImageLoader imageLoader;

	private AlbumClickListener listener;


	public AlbumGridAdapter(Activity activity, ArrayList<AlbumItem> items, DisplayImageOptions displayOptions) {
		super(activity, items);
		this.displayOptions = displayOptions;

		// The process-wide loader instance; it must be initialized before the first cell binds.
		imageLoader = ImageLoader.getInstance();

	}

	@Override
	public View getDropDownView(int i, View view, ViewGroup viewGroup) {
		return null;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		final AlbumViewHolder holder;
		if (view == null) {
			holder = new AlbumViewHolder();
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.item_grid_bg, null);
			view.setTag(holder);

			holder.cover = (ImageView) view.findViewById(R.id.img_album);
			holder.checkIcon = (MaterialDesignIconView) view.findViewById(R.id.icon_check);
			holder.root = (RelativeLayout) view.findViewById(R.id.layout_root);

			// Tinted once at inflation; the cast requires the activity given to the constructor to
			// be a SmartFragmentActivity.
			holder.checkIcon.setTextColor(((SmartFragmentActivity) activity).themeSettings.getIconColor());

			// One wrapper per cell, reused on every rebind, so each displayImage call targets the
			// same image view and takes the place of the cell's earlier request.
			holder.imageAware = new ImageViewAware(holder.cover, false);
		} else {
			holder = (AlbumViewHolder) view.getTag();
		}
		final AlbumItem album = (AlbumItem) items.get(i);

		// Set on every bind, because a recycled cell may still show the previous album's check.
		holder.checkIcon.setVisibility(album.isSelected() ? View.VISIBLE : View.GONE);

		String cover = album.getImageUrl();
		// When StringUtils reports the URL empty, no load is started; the cell's pending load is
		// dropped and its cover cleared.
		if (!StringUtils.isEmpty(cover)) {
			imageLoader.displayImage(cover, holder.imageAware, displayOptions);
		} else {
			imageLoader.cancelDisplayTask(holder.imageAware);
			holder.cover.setImageDrawable(null);
		}

		// A new handler on each bind captures this position's album, so a recycled cell never
		// reports the album it showed before.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onAlbumClick(album);
				}
			}
		});

		return view;
	}

	public void setListener(AlbumClickListener listener) {
		this.listener = listener;
	}

	private static class AlbumViewHolder {
		public ImageView cover;
		public MaterialDesignIconView checkIcon;
		public RelativeLayout root;
		public ImageViewAware imageAware;
	}

	public interface AlbumClickListener {
		public void onAlbumClick(AlbumItem album);
	}
}
