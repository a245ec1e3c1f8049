/*
 * Shows an array of preset names in a spinner-style control. getView draws the closed selection,
 * and getDropDownView draws each entry of the open list. Both inflate a row once and keep its
 * views in a holder tag; drop-down rows also get the dark primary colour and a ripple. Tapping a
 * drop-down label sends a Back press to its window, then tells an optional listener the chosen
 * position.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialRippleLayout;

public class PresetAdapter extends ArrayAdapter<String> {

	private final LayoutInflater inflater;
	private SmartFragmentActivity activity;
	/**
	 * The same array given to the base adapter; both view methods read labels from it by position.
	 */
	private String[] items;
	private Typeface typeface;

	private PresetListener listener;

	public PresetAdapter(SmartFragmentActivity activity, int textViewResourceId, String[] objects, Typeface typeface) {
		super(activity, textViewResourceId, objects);
		this.activity = activity;
		this.items = objects;
		this.typeface = typeface;

		inflater = (LayoutInflater) this.activity.getSystemService(this.activity.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final PresetViewHolder holder;
		if (convertView == null) {
			holder = new PresetViewHolder();
			convertView = inflater.inflate(R.layout.item_preset_name, null);
			convertView.setTag(holder);
			holder.label = (TextView) convertView.findViewById(R.id.tv_name);
			holder.label.setTypeface(typeface);
			holder.label.setTextColor(activity.textHeadlineColor);
		} else {
			holder = (PresetViewHolder) convertView.getTag();
		}
		holder.label.setText(items[position]);
		return convertView;
	}

	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		final DropDownViewHolder holder;
		if (convertView == null) {
			holder = new DropDownViewHolder();
			convertView = inflater.inflate(R.layout.item_drop_down, null);
			convertView.setTag(holder);
			holder.label = (TextView) convertView.findViewById(R.id.tv_name);
			holder.label.setTypeface(typeface);
			holder.label.setTextColor(activity.textHeadlineColor);

			holder.root = (MaterialRippleLayout) convertView.findViewById(R.id.layout_root);
			holder.root.setBackgroundColor(activity.primaryDarkColor);
			// Применение Material Ripple
			activity.applyRipple(holder.root, null);

		} else {
			holder = (DropDownViewHolder) convertView.getTag();
		}
		holder.label.setText(items[position]);
		// The label, not the whole row, takes the click, and a new handler is set on each bind so
		// it reports this row's position.
		holder.label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A Back key down and then up is dispatched to the root view of the window holding
				// the row, which handles it like a real Back press, before the listener runs.
				View view = v.getRootView();
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				view.dispatchKeyEvent(event);

				event = new KeyEvent(KeyEvent.ACTION_UP,
						KeyEvent.KEYCODE_BACK);
				view.dispatchKeyEvent(event);
				// The listener is read at tap time, so it may be set after the drop-down rows are
				// built.
				if (listener != null) {
					listener.onItemSelected(position);
				}
			}
		});

		return convertView;
	}

	public void setListener(PresetListener listener) {
		this.listener = listener;
	}

	public interface PresetListener {
		public void onItemSelected(int position);
	}

	private static class DropDownViewHolder {
		public TextView label;
		public MaterialRippleLayout root;
	}

	private static class PresetViewHolder {
		public TextView label;
	}

}
