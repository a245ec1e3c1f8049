/*
 * Lists selectable themes, with each cell showing the theme name, a check icon for the selected
 * theme, a background preview and five colour swatches. getView inflates a cell once and caches
 * its views in a holder tag. Each bind then sets the name and the check visibility. It also sets
 * either a background image loaded from the theme's URL or a solid background colour, and then the
 * swatch colours. Taps on the image area pass to one optional listener, read at tap time.
 */
package unnamed;

import android.graphics.Typeface;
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

import java.util.ArrayList;

public class ThemeAdapter extends BaseListAdapter implements MenuConfig {

	public static final String TAG = ThemeAdapter.class.getSimpleName();
	private DisplayImageOptions displayOptions;
	private final ImageLoader imageLoader;

	private ThemeListener listener;
	private Typeface typeface;


	public ThemeAdapter(SmartFragmentActivity activity, ArrayList<ThemeItem> items, Typeface typeface, DisplayImageOptions displayOptions) {
		super(activity, items);
		this.typeface = typeface;
		this.displayOptions = displayOptions;

		imageLoader = ImageLoader.getInstance();

	}

	@Override
	public View getDropDownView(int i, View view, ViewGroup viewGroup) {
		return null;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		final ThemeViewHolder holder;
		if (view == null) {
			holder = new ThemeViewHolder();
			LayoutInflater vi = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.item_theme, null);
			view.setTag(holder);

			holder.name = (TextView) view.findViewById(R.id.tv_theme_name);
			holder.name.setTypeface(typeface);
			holder.name.setTextColor(((SmartFragmentActivity) activity).textHeadlineColor);
			// A TextView must be selected for marquee scrolling, so long theme names can scroll
			// when the layout enables it.
			holder.name.setSelected(true);

			holder.icon = (MaterialDesignIconView) view.findViewById(R.id.icon_selected);
			// Tinted once at inflation; the cast requires the adapter's activity to be a
			// SmartFragmentActivity.
			holder.icon.setTextColor(((SmartFragmentActivity) activity).textHeadlineColor);

			holder.bgImage = (ImageView) view.findViewById(R.id.img_bg);
			holder.ripple = (MaterialRippleLayout) view.findViewById(R.id.layout_ripple_theme);
			((SmartFragmentActivity) activity).applyRipple(holder.ripple, null);

			holder.root = (LinearLayout) view.findViewById(R.id.layout_root);
			holder.imgLayout = (RelativeLayout) view.findViewById(R.id.layout_img);

			holder.color1 = view.findViewById(R.id.img_color1);
			holder.color2 = view.findViewById(R.id.img_color2);
			holder.color3 = view.findViewById(R.id.img_color3);
			holder.color4 = view.findViewById(R.id.img_color4);
			holder.color5 = view.findViewById(R.id.img_color5);

			// One wrapper per cell for the loader, reused on every bind so a new background
			// request takes the place of the cell's earlier one.
			holder.imageAware = new ImageViewAware(holder.bgImage, false);
		} else {
			holder = (ThemeViewHolder) view.getTag();
		}
		final ThemeItem theme = (ThemeItem) items.get(i);

		holder.name.setText(theme.getName());

		// INVISIBLE rather than GONE keeps the icon's space, so the cell's layout takes the same
		// room whether or not the theme is selected.
		holder.icon.setVisibility(theme.isSelected() ? View.VISIBLE : View.INVISIBLE);

		String themeUrl = theme.getBackgroundUrl();
		// With a URL, the image comes from the loader. Without one, a transparent drawable sits
		// over the theme's solid background colour, so a theme with no URL and a dark colour shows
		// a flat dark preview.
		if (!StringUtils.isEmpty(themeUrl)) {
			imageLoader.displayImage(themeUrl, holder.imageAware, displayOptions);
		} else {
			holder.bgImage.setImageResource(R.drawable.background_transparent);
			holder.bgImage.setBackgroundColor(theme.getBackgroundColor());
		}

		// Every swatch is set on each bind, so a recycled cell never keeps another theme's
		// colours; the order of these calls does not matter because each targets its own view.
		holder.color1.setBackgroundColor(theme.getColor1());
		holder.color2.setBackgroundColor(theme.getColor2());
		holder.color3.setBackgroundColor(theme.getColor3());
		holder.color5.setBackgroundColor(theme.getColor5());
		holder.color4.setBackgroundColor(theme.getColor4());

		// Replaced on every bind so the handler captures this position's theme.
		holder.imgLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onThemeClick(theme);
				}
			}
		});


		return view;
	}

	public void setListener(ThemeListener listener) {
		this.listener = listener;
	}

	private static class ThemeViewHolder {
		public TextView name;
		public MaterialDesignIconView icon;
		public ImageView bgImage;
		public MaterialRippleLayout ripple;
		public LinearLayout root;
		public RelativeLayout imgLayout;
		public View color1;
		public View color3;
		public View color2;
		public View color4;
		public View color5;
		public ImageViewAware imageAware;
	}

	public interface ThemeListener {
		public void onThemeClick(ThemeItem theme);
	}
}
