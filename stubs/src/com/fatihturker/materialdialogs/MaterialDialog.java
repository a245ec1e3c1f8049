// Stand-in for the fatihturker MaterialDialogs library's MaterialDialog, written from this app's
// callers (FragmentTrackInGroup, FragmentPlaylist, SmartSleepModeActivity, SmartSettingActivity).
// The one-letter names (a, b, c and the builder's methods) are the ones those callers use.
package com.fatihturker.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A dialog with a title, then a list of items (plain or single choice) or a custom view, and a
 * positive button at the bottom. Built by {@link a}; colours left at 0 keep the theme's own.
 */
public class MaterialDialog extends Dialog {

    private MaterialDialog(final a builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = builder.context;
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(8));

        if (builder.title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(builder.title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setTypeface(builder.mediumFont);
            if (builder.titleColor != 0) {
                titleView.setTextColor(builder.titleColor);
            }
            titleView.setPadding(0, 0, 0, dp(16));
            root.addView(titleView);
        }
        if (builder.items != null) {
            root.addView(createList(builder), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        if (builder.customView != null) {
            View content = builder.customView;
            if (builder.wrapInScrollView) {
                ScrollView scrollView = new ScrollView(context);
                scrollView.addView(content);
                content = scrollView;
            }
            root.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        if (builder.positiveText != 0) {
            Button positive = new Button(context, null, android.R.attr.borderlessButtonStyle);
            positive.setText(builder.positiveText);
            positive.setTypeface(builder.mediumFont);
            if (builder.positiveColor != 0) {
                positive.setTextColor(builder.positiveColor);
            }
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.buttonCallback != null) {
                        builder.buttonCallback.a(MaterialDialog.this);
                    }
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.END;
            root.addView(positive, params);
        }
        setContentView(root);
        setCancelable(builder.cancelable);
        if (builder.backgroundColor != 0) {
            getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        }
    }

    /**
     * The item list. A tap reports the item to the list callback; a plain list then closes, a
     * single-choice list marks the row and stays open for the callback to close.
     */
    private ListView createList(final a builder) {
        final ListView list = new ListView(getContext());
        list.setAdapter(new ArrayAdapter<CharSequence>(getContext(), 0, builder.items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView row = (CheckedTextView) convertView;
                if (row == null) {
                    row = new CheckedTextView(getContext());
                    row.setPadding(0, dp(12), 0, dp(12));
                    row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    row.setTypeface(builder.regularFont);
                    int color = builder.itemColor != 0 ? builder.itemColor : builder.contentColor;
                    if (color != 0) {
                        row.setTextColor(color);
                    }
                    if (builder.singleChoice) {
                        row.setCheckMarkDrawable(radioMark(builder.widgetColor));
                    }
                }
                row.setText(getItem(position));
                return row;
            }
        });
        if (builder.singleChoice) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (builder.selectedIndex >= 0) {
                list.setItemChecked(builder.selectedIndex, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (builder.listCallback != null) {
                    builder.listCallback.a(MaterialDialog.this, view, position, builder.items[position]);
                }
                if (!builder.singleChoice) {
                    dismiss();
                }
            }
        });
        return list;
    }

    /** The theme's radio mark, tinted with the widget colour when one is set. */
    private Drawable radioMark(int widgetColor) {
        TypedArray attrs = getContext().obtainStyledAttributes(
                new int[]{android.R.attr.listChoiceIndicatorSingle});
        Drawable mark = attrs.getDrawable(0);
        attrs.recycle();
        if (mark != null && widgetColor != 0) {
            mark = DrawableCompat.wrap(mark.mutate());
            DrawableCompat.setTint(mark, widgetColor);
        }
        return mark;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    /** Builder of the dialog. Every setter returns the builder; {@link #a()} builds. */
    public static class a {
        private final Context context;
        private CharSequence title;
        private CharSequence[] items;
        private View customView;
        private boolean wrapInScrollView;
        private int positiveText;
        private boolean cancelable = true;
        private int backgroundColor;
        private int titleColor;
        private int itemColor;
        private int contentColor;
        private int positiveColor;
        private int widgetColor;
        private Typeface mediumFont;
        private Typeface regularFont;
        private b buttonCallback;
        private c listCallback;
        private boolean singleChoice;
        private int selectedIndex = -1;

        public a(Context context) {
            this.context = context;
        }

        /** Background colour. */
        public a k(int color) {
            backgroundColor = color;
            return this;
        }

        /** Title, from a string resource. */
        public a a(int titleRes) {
            title = context.getString(titleRes);
            return this;
        }

        /** Title colour. */
        public a b(int color) {
            titleColor = color;
            return this;
        }

        /** Items, from a string-array resource. */
        public a f(int arrayRes) {
            items = context.getResources().getTextArray(arrayRes);
            return this;
        }

        /** Items. */
        public a a(String[] items) {
            this.items = items;
            return this;
        }

        /** Item text colour. */
        public a l(int color) {
            itemColor = color;
            return this;
        }

        /** Content text colour; items use it when no item colour is set. */
        public a e(int color) {
            contentColor = color;
            return this;
        }

        /** Custom content view, optionally inside a ScrollView. */
        public a a(View view, boolean wrapInScrollView) {
            customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** Positive button text colour. */
        public a i(int color) {
            positiveColor = color;
            return this;
        }

        /** Colour of the single-choice radio marks. */
        public a c(int color) {
            widgetColor = color;
            return this;
        }

        /** Positive button text, from a string resource. */
        public a g(int textRes) {
            positiveText = textRes;
            return this;
        }

        /** Whether back and a tap outside close the dialog. */
        public a a(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Typefaces: medium for the title and button, regular for the items. */
        public a a(Typeface medium, Typeface regular) {
            mediumFont = medium;
            regularFont = regular;
            return this;
        }

        /** Called when the positive button is tapped, before the dialog closes. */
        public a a(b callback) {
            buttonCallback = callback;
            return this;
        }

        /** Called when an item is tapped; the dialog then closes. */
        public a a(c callback) {
            listCallback = callback;
            return this;
        }

        /**
         * Shows the items as a single-choice list with the given row marked (-1: none). A tap
         * marks the row and calls the callback; the dialog stays open.
         */
        public a a(int selectedIndex, c callback) {
            singleChoice = true;
            this.selectedIndex = selectedIndex;
            listCallback = callback;
            return this;
        }

        /** Builds the dialog. */
        public MaterialDialog a() {
            return new MaterialDialog(this);
        }
    }

    /** Button callback. */
    public abstract static class b {

        /** The positive button was tapped. Does nothing here; subclasses add the action. */
        public void a(MaterialDialog dialog) {
        }
    }

    /** List callback. */
    public interface c {

        /** The item at {@code position}, whose row view and text are given, was tapped. */
        void a(MaterialDialog dialog, View view, int position, CharSequence text);
    }
}
