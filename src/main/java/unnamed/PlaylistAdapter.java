/*
 * Shows user playlists as rows with a name, a cover drawable, a song count and an overflow menu
 * icon. bindView reuses a row only when its tag is this adapter's holder. Otherwise it inflates a
 * new row and styles it with the activity's headline and body colours. Each bind then sets the
 * name, cover and count text and two click handlers. Row taps and menu taps go to the same
 * optional listener, read at tap time; a menu tap also passes the tapped view.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseListAdapter implements MenuConfig {

	public static final String TAG = PlaylistAdapter.class.getSimpleName();
	private final LayoutInflater inflater;
	private Typeface countTypeface;
	private Typeface titleTypeface;

	private PlaylistListener listener;

	public PlaylistAdapter(SmartFragmentActivity activity, ArrayList<Playlist2> items, Typeface titleTypeface, Typeface countTypeface) {
		super(activity, items);
		this.titleTypeface = titleTypeface;
		this.countTypeface = countTypeface;

		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getDropDownView(int i, View view, ViewGroup viewGroup) {
		return null;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		return bindView(view, i);
	}

	private View bindView(View view, final int i) {
		final PlaylistViewHolder holder;
		// The tag check lets a convert view without this holder be replaced by a fresh row instead
		// of failing on the cast.
		if (view != null && view.getTag() instanceof PlaylistViewHolder) {
			holder = (PlaylistViewHolder) view.getTag();
		} else {
			holder = new PlaylistViewHolder();
			view = inflater.inflate(R.layout.item_playlist, null);
			view.setTag(holder);

			holder.name = (TextView) view.findViewById(R.id.tv_playlist_name);
			holder.name.setTypeface(titleTypeface);
			holder.name.setTextColor(((SmartFragmentActivity) activity).textHeadlineColor);

			holder.count = (TextView) view.findViewById(R.id.tv_number_music);
			holder.count.setTypeface(countTypeface);
			holder.count.setTextColor(((SmartFragmentActivity) activity).textBodyColor);

			holder.cover = (ImageView) view.findViewById(R.id.img_playlist);

			holder.menuIcon = (MaterialDesignIconView) view.findViewById(R.id.img_menu);
			holder.menuIcon.setTextColor(((SmartFragmentActivity) activity).textHeadlineColor);

			holder.root = (RelativeLayout) view.findViewById(R.id.layout_root);
			holder.root.setBackgroundResource(R.drawable.bg_ripple_dark_selector);

			holder.menuRipple = (MaterialRippleLayout) view.findViewById(R.id.layout_menu);
			holder.menuRipple.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));
		}
		final Playlist2 playlist = (Playlist2) items.get(i);

		holder.name.setText(playlist.getName());
		// The cover drawable is set as the view's background, so the image view's own source stays
		// as the layout defines it.
		holder.cover.setBackgroundDrawable(playlist.getCover());
		// A null song list counts as zero songs.
		int count = playlist.getSongs() != null ? playlist.getSongs().size() : 0;
		String countText;
		// Only counts above one take the plural format: 3 gives format_number_musics filled with
		// "3", while 1 and 0 both use format_number_music.
		if (count > 1) {
			countText = String.format(activity.getString(R.string.format_number_musics), String.valueOf(count));

		} else {
			countText = String.format(activity.getString(R.string.format_number_music), String.valueOf(count));
		}
		holder.count.setText(countText);

		// Both handlers are recreated on each bind so they capture this position's playlist rather
		// than one a recycled row showed before.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onPlaylistClick(playlist);
				}
			}
		});

		holder.menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onMenuClick(v, playlist);
				}
			}
		});
		return view;
	}

	public void setListener(PlaylistListener listener) {
		this.listener = listener;
	}

	/**
	 * Callbacks for a row: a tap on the row body, and a tap on its menu icon that also carries the
	 * icon's view.
	 */
	public interface PlaylistListener {
		public void onPlaylistClick(Playlist2 playlist);

		public void onMenuClick(View view, Playlist2 playlist);
	}

	private static class PlaylistViewHolder {
		public TextView name;
		public TextView count;
		public ImageView cover;
		public MaterialDesignIconView menuIcon;
		public MaterialRippleLayout menuRipple;
		public RelativeLayout root;
	}

}
