/*
 * Renders song rows with a title, artist, cover art, a favourite heart and a menu icon, and
 * forwards row, menu and favourite actions to one optional listener. bindView reuses a row only
 * when its tag is this adapter's holder. Each bind cancels the row's previous cover load, then
 * loads the song's image path, falls back to its album art URI, or shows a default drawable.
 * Favourite taps ask FavoritesManager to add or remove the song and notify the listener only once
 * that call reports completion.
 */
package unnamed;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SongAdapter extends BaseListAdapter implements MenuConfig {

	public static final String TAG = SongAdapter.class.getSimpleName();
	private Typeface titleTypeface;
	private Typeface artistTypeface;
	private LayoutInflater inflater;
	private SearchTrackListener listener;
	private DisplayImageOptions displayOptions;
	private final ImageLoader imageLoader;

	public SongAdapter(SmartFragmentActivity activity, ArrayList<Song> items, Typeface titleTypeface, Typeface artistTypeface, DisplayImageOptions displayOptions) {
		super(activity, items);
		this.titleTypeface = titleTypeface;
		this.artistTypeface = artistTypeface;
		this.displayOptions = displayOptions;

		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);

		imageLoader = ImageLoader.getInstance();

	}

	@Override
	public View getDropDownView(int i, View view, ViewGroup viewGroup) {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(convertView, position);
	}

	/**
	 * Public, so callers can bind a row outside getView; it returns the given view when reusable,
	 * or a newly inflated one.
	 */
	public View bindView(View view, final int i) {

		final SongViewHolder holder;
		if (view != null && view.getTag() instanceof SongViewHolder) {
			holder = (SongViewHolder) view.getTag();
		} else {
			holder = new SongViewHolder();
			view = inflater.inflate(R.layout.item_song, null);
			view.setTag(holder);
			holder.title = (TextView) view.findViewById(R.id.tv_song);
			holder.title.setTypeface(titleTypeface);
			holder.artist = (TextView) view.findViewById(R.id.tv_artist);
			holder.artist.setTypeface(artistTypeface);
			holder.menuIcon = (MaterialDesignIconView) view.findViewById(R.id.img_menu);
			holder.menuRipple = (MaterialRippleLayout) view.findViewById(R.id.layout_menu);
			holder.favoriteIcon = (MaterialDesignIconView) view.findViewById(R.id.img_favorite);
			holder.favoriteRipple = (MaterialRippleLayout) view.findViewById(R.id.layout_favorite);
			holder.cover = (ImageView) view.findViewById(R.id.img_track);
			holder.root = (RelativeLayout) view.findViewById(R.id.layout_root);

			holder.imageAware = new ImageViewAware(holder.cover, false);

			holder.menuIcon.setTextColor(((SmartFragmentActivity) activity).textHeadlineColor);
			holder.favoriteIcon.setTextColor(((SmartFragmentActivity) activity).textHeadlineColor);
			holder.title.setTextColor(((SmartFragmentActivity) activity).textHeadlineColor);
			holder.artist.setTextColor(((SmartFragmentActivity) activity).textBodyColor);

			holder.menuRipple.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));
			holder.favoriteRipple.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));
		}

		final Song song = (Song) items.get(i);

		// The title is parsed as HTML, so entities and tags render instead of showing literally;
		// for example, "Rock &amp; Roll" displays as "Rock & Roll".
		holder.title.setText(Html.fromHtml(song.getTitle()));
		// Captured at bind time: both the heart glyph and the add-or-remove choice on tap use this
		// value until the row is bound again.
		final boolean isFavorite = song.isFavorite();
		holder.favoriteIcon.setText(Html.fromHtml(activity.getString(isFavorite ? R.string.icon_heart : R.string.icon_heart_outline)));
		String artist = song.getArtist();
		// An empty artist, or "<unknown>" in any letter case, shows the localized unknown title.
		if (StringUtils.isEmpty(artist) || artist.equalsIgnoreCase("<unknown>")) {
			holder.artist.setText(R.string.title_unknown);
		} else {
			holder.artist.setText(artist);
		}

		String path = song.getImagePath();
		// A recycled row first drops the previous song's cover load, posted or running.
		holder.cover.removeCallbacks(holder.pendingLoad);
		imageLoader.cancelDisplayTask(holder.imageAware);

		if (!StringUtils.isEmpty(path)) {
			final String url;
			if (!path.startsWith("http")) {
				url = "file://" + path;
			} else {
				url = path;
			}
			// The load is posted to the image view instead of running now, and it is kept in the
			// holder so the next bind can remove it if it has not run yet.
			holder.pendingLoad = new Runnable() {
				@Override
				public void run() {
					imageLoader.displayImage(url, holder.cover, displayOptions);
				}
			};
			holder.cover.post(holder.pendingLoad);
		} else {
			Uri uri = song.getAlbumArtUri();
			// Once an album-art load has failed, the song is flagged, and later binds go straight
			// to the default drawable instead of retrying.
			if (uri != null && !song.isArtLoadFailed()) {
				String uriString = uri.toString();
				imageLoader.displayImage(uriString, holder.imageAware, displayOptions, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						// The flag is set on the Song object itself, so it outlives this row and
						// applies wherever the same song is bound.
						song.setArtLoadFailed(true);
					}
				});
			} else {
				holder.cover.setImageResource(R.drawable.ic_rec_music_default);
			}
		}


		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onTrackClick(song);
				}
			}
		});

		holder.menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMenuClick(v, song);
				}
			}
		});

		holder.favoriteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isFavorite) {
					// The listener hears true only after the manager's callback completes; the
					// heart keeps its old glyph until the row is bound again.
					FavoritesManager.getInstance().addFavorite(activity, song, 1, new ActionCallback() {
						@Override
						public void onComplete() {
							if (listener != null) {
								listener.onFavoriteChanged(song, true);
							}
						}
					});
				} else {
					// Removal mirrors adding: the listener gets false once the manager reports
					// completion.
					FavoritesManager.getInstance().removeFavorite(activity, song, 1, new ActionCallback() {
						@Override
						public void onComplete() {
							if (listener != null) {
								listener.onFavoriteChanged(song, false);
							}
						}
					});
				}
			}
		});
		return view;
	}

	public void setListener(SearchTrackListener listener) {
		this.listener = listener;
	}

	private static class SongViewHolder {
		public ImageView cover;
		public TextView title;
		public TextView artist;
		public MaterialDesignIconView menuIcon;
		public MaterialRippleLayout menuRipple;
		public MaterialDesignIconView favoriteIcon;
		public MaterialRippleLayout favoriteRipple;
		public RelativeLayout root;
		public ImageViewAware imageAware;
		public Runnable pendingLoad;
	}
}
