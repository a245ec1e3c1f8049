/*
 * Builds one navigation drawer row from the item_drawer layout and keeps references to its views
 * so the row can be retinted later. The constructor takes colors and a typeface from the
 * SmartFragmentActivity and shows either a drawable icon or a font glyph icon. Callers add
 * getRootView() to their container and attach a click listener. Selection switches the title and
 * icon between the accent color and the headline color.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtetec.music.R;
import com.obtetec.music.SmartFragmentActivity;
import com.obtetec.music.theme.view.MaterialDesignIconView;
import com.obtetec.music.theme.view.MaterialRippleLayout;

public class DrawerItem {
    private View clickTarget, divider;
    private int iconRes, id;
    /**
     * enabled starts true; dividerVisible starts false, so the constructor always hides the
     * divider until setDividerVisible(true) is called.
     */
    private boolean selected, enabled = true, dividerVisible;
    private MaterialRippleLayout rippleLayout;
    private String title;
    private ImageView iconImage;
    private TextView titleView;
    private MaterialDesignIconView fontIcon;
    private Drawable iconDrawable;
    private SmartFragmentActivity activity;

    @SuppressWarnings("deprecation")
    public DrawerItem(SmartFragmentActivity activity, int id, String title, int iconRes, int fontIconRes) {
        this.id = id;
        this.title = title;
        this.iconRes = iconRes;
        this.activity = activity;
        rippleLayout = (MaterialRippleLayout) LayoutInflater.from(activity).inflate(R.layout.item_drawer, null);
        clickTarget = rippleLayout.findViewById(R.id.layout_root);
        rippleLayout.setRippleColor(activity.getResources().getColor(R.color.db_ripple_material_dark));
        iconImage = (ImageView) rippleLayout.findViewById(R.id.img_options);
        fontIcon = (MaterialDesignIconView) rippleLayout.findViewById(R.id.icon_options);
        titleView = (TextView) rippleLayout.findViewById(R.id.tv_name_setting);
        divider = rippleLayout.findViewById(R.id.divider);
        divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);
        divider.setBackgroundColor(activity.textHeadlineColor);
        divider.setAlpha(.5f);
        titleView.setText(title);
        titleView.setTypeface(activity.regularTypeface);
        titleView.setTextColor(activity.textHeadlineColor);


        // A non-zero iconRes selects the drawable, and only then is iconDrawable set, which later
        // tells setSelected which view to tint. Otherwise fontIconRes names a string that is
        // parsed as HTML into the glyph text.
        if (iconRes != 0) {
            fontIcon.setVisibility(View.GONE);
            iconImage.setVisibility(View.VISIBLE);
            iconDrawable = activity.getResources().getDrawable(iconRes);
            iconImage.setImageDrawable(iconDrawable);
            // SRC_ATOP keeps the drawable's shape and replaces its color with the headline color.
            iconDrawable.setColorFilter(activity.textHeadlineColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            fontIcon.setVisibility(View.VISIBLE);
            iconImage.setVisibility(View.GONE);
            fontIcon.setText(Html.fromHtml(activity.getString(fontIconRes)));
            fontIcon.setTextColor(activity.textHeadlineColor);

        }
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
        divider.setVisibility(dividerVisible ? View.VISIBLE : View.GONE);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        if (this.clickTarget != null) {
            this.clickTarget.setOnClickListener(listener);
        }
    }

    public void setSelected(boolean selected) {
        // While the item is disabled, calls are ignored, and the stored selection and colors stay
        // as they were.
        if (enabled) {
            this.selected = selected;
            int color = (selected) ? activity.accentColor : activity.textHeadlineColor;
            titleView.setTextColor(color);
            if (iconDrawable != null) {
                iconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            } else {
                fontIcon.setTextColor(color);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the ripple wrapper, which is the view to add to a container, not the inner click
     * target.
     */
    public View getRootView() {
        return rippleLayout;
    }
}
