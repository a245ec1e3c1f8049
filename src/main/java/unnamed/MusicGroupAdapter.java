/*
 * Lists playlist-like groups as themed cards with a name, a count and a placeholder icon chosen by
 * the group type. The constructor picks that icon and takes the theme object from the activity.
 * bindView inflates a card only when no view is handed in, applying fonts, theme colours, ripple,
 * icon and an optional fixed height once. Each bind then sets the name, the count and the click
 * handler. Taps on the card's image area go to one optional listener, which is looked up at tap
 * time.
 */
package unnamed;

import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;

import java.util.ArrayList;

public class MusicGroupAdapter extends BaseListAdapter implements MenuConfig {

	public static final String TAG = MusicGroupAdapter.class.getSimpleName();
	private final LayoutInflater inflater;
	/**
	 * Fixed card height in pixels when above zero; zero or less leaves the layout's own height.
	 */
	private final int itemHeight;
	private final int groupType;
	private Typeface countTypeface;
	private Typeface titleTypeface;
	private GroupClickListener listener;
	private final ThemeItem theme;
	private int defaultIconRes;

	public MusicGroupAdapter(SmartFragmentActivity activity, int groupType, ArrayList<Playlist> items, Typeface titleTypeface, Typeface countTypeface, int itemHeight) {
		super(activity, items);
		this.groupType = groupType;
		this.titleTypeface = titleTypeface;
		this.countTypeface = countTypeface;
		this.itemHeight = itemHeight;
		// The activity's theme object is captured here, and its colours are applied only when a
		// card is inflated, not on rebinds.
		theme = activity.themeSettings;

		inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);

		// default icon depends on the group type
		if (this.groupType == 4) {
			defaultIconRes = R.string.icon_account;
		} else if (this.groupType == 3) {
			defaultIconRes = R.string.icon_album;
		} else if (this.groupType == 2) {
			defaultIconRes = R.string.icon_folder;
		}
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
		final GroupViewHolder holder;
		if (view == null) {
			holder = new GroupViewHolder();
			view = inflater.inflate(R.layout.item_music_group, null);
			view.setTag(holder);

			holder.title = (TextView) view.findViewById(R.id.tv_name);
			holder.title.setTypeface(titleTypeface);
			holder.title.setTextColor(theme.getTitleTextColor());
			// A TextView must be selected for marquee scrolling, so long names can scroll when the
			// layout sets marquee ellipsizing.
			holder.title.setSelected(true);

			holder.count = (TextView) view.findViewById(R.id.tv_number_music);
			holder.count.setTypeface(countTypeface);
			holder.count.setTextColor(theme.getSubtitleTextColor());

			holder.ripple = (MaterialRippleLayout) view.findViewById(R.id.layout_ripple_img);
			((SmartFragmentActivity) activity).applyRipple(holder.ripple, null);

			holder.root = (RelativeLayout) view.findViewById(R.id.layout_root);
			holder.root.setBackgroundColor(theme.getItemBackgroundColor());

			holder.imageLayout = (RelativeLayout) view.findViewById(R.id.layout_img);
			holder.bottom = (RelativeLayout) view.findViewById(R.id.layout_bottom);
			holder.bottom.setBackgroundColor(theme.getBottomBackgroundColor());

			holder.icon = (MaterialDesignIconView) view.findViewById(R.id.icon_default);
			holder.icon.setTextColor(theme.getIconColor());

			// defaultIconRes stays 0 for any group type other than 2, 3 or 4. The layout's own icon text
			// is then kept.
			if (defaultIconRes != 0) {
				holder.icon.setText(Html.fromHtml(activity.getString(defaultIconRes)));
			}

			// For example, an itemHeight of 240 sets the root to 240 pixels; the cast needs the
			// root's layout params to be FrameLayout params.
			if (itemHeight > 0) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) holder.root.getLayoutParams();
				lp.height = itemHeight;
				holder.root.setLayoutParams(lp);
			}
		} else {
			// Any non-null recycled view is assumed to carry a GroupViewHolder tag from this
			// adapter.
			holder = (GroupViewHolder) view.getTag();
		}
		final Playlist group = (Playlist) items.get(i);
		String title = group.getName();
		// The check ignores case, so "<UNKNOWN>" also shows the localized unknown title, just as
		// an empty name does.
		if (StringUtils.isEmpty(title) || title.equalsIgnoreCase("<unknown>")) {
			holder.title.setText(R.string.title_unknown);
		} else {
			holder.title.setText(title);
		}

		// The count wording comes from the group itself, which is given the activity for resource
		// access.
		holder.count.setText(group.getCountText(activity));

		// Only the image area is clickable; the handler is replaced on each bind so it reports
		// this position's group.
		holder.imageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onGroupClick(group);
				}
			}
		});
		return view;
	}

	public void setListener(GroupClickListener listener) {
		this.listener = listener;
	}

	public interface GroupClickListener {
		public void onGroupClick(Playlist group);
	}

	private static class GroupViewHolder {
		public TextView title;
		public TextView count;
		public MaterialDesignIconView icon;
		public MaterialRippleLayout ripple;
		public RelativeLayout root;
		public RelativeLayout bottom;
		public RelativeLayout imageLayout;
	}
}
