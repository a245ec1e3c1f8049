/*
 * Holds a theme's name, background and colour strings as Gson fills them from JSON, and converts
 * each colour to an int only when its getter is called. Every getter parses anew on each call, so
 * nothing is cached. An unparseable string makes the getter throw IllegalArgumentException, and a
 * null one throws as well, instead of falling back to a default. Color.parseColor also accepts a
 * few names such as "red" besides the hex forms. The two tile lists go through parseColors, which
 * keeps their order, so tile i gets entry i.
 */
package unnamed;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * A theme of assets/data/themes.json, read and written by Gson (AppSettings.saveTheme keeps a theme as
 * such a JSON string). Colours are "#RRGGBB" or "#AARRGGBB" strings; the getters return them as
 * colour ints.
 * color1 to color5 are the five swatches the theme grid shows.
 */
public class ThemeItem {
    private int id;
    private String name;
    /** An image URI ("assets://data/backgrounds/x.png") or "" for the plain background colour. */
    private String background;
    private String backgroundColor;
    private String primaryColor;
    private String primaryDarkColor;
    private String accentColor;
    private String textHeadlineColor;
    private String textBodyColor;
    private String homeIconColor;
    private String buttonTextColor;
    private String color1;
    private String color2;
    private String color3;
    private String color4;
    private String color5;
    private String dividerColor;
    private String iconColor;
    private String textColor;
    private String secondaryTextColor;
    private String titleTextColor;
    private String subtitleTextColor;
    private String itemBackgroundColor;
    private String bottomBackgroundColor;
    private String tabTextColor;
    private String infoTextColor;
    private String infoBackgroundColor;
    /** The six tiles of the home screen's library section. */
    private ArrayList<String> libraryColors;
    /** The four tiles of the home screen's settings section. */
    private ArrayList<String> settingsColors;
    /**
     * Transient, so Gson neither writes nor reads it: a theme restored from a saved JSON string
     * always comes back unselected.
     */
    private transient boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Unlike the colour getters, returns the stored string as is, without parsing.
     */
    public String getBackgroundUrl() {
        return background;
    }

    /**
     * Parses on each call; "#FF0000" gives 0xFFFF0000, because a six-digit colour gets full alpha,
     * while "#80FF0000" keeps alpha 0x80.
     */
    public int getBackgroundColor() {
        return Color.parseColor(backgroundColor);
    }

    public int getPrimaryColor() {
        return Color.parseColor(primaryColor);
    }

    public int getPrimaryDarkColor() {
        return Color.parseColor(primaryDarkColor);
    }

    public int getAccentColor() {
        return Color.parseColor(accentColor);
    }

    public int getTextHeadlineColor() {
        return Color.parseColor(textHeadlineColor);
    }

    public int getTextBodyColor() {
        return Color.parseColor(textBodyColor);
    }

    public int getHomeIconColor() {
        return Color.parseColor(homeIconColor);
    }

    public int getButtonTextColor() {
        return Color.parseColor(buttonTextColor);
    }

    public int getColor1() {
        return Color.parseColor(color1);
    }

    public int getColor2() {
        return Color.parseColor(color2);
    }

    public int getColor3() {
        return Color.parseColor(color3);
    }

    public int getColor4() {
        return Color.parseColor(color4);
    }

    public int getColor5() {
        return Color.parseColor(color5);
    }

    public int getDividerColor() {
        return Color.parseColor(dividerColor);
    }

    public int getIconColor() {
        return Color.parseColor(iconColor);
    }

    public int getTextColor() {
        return Color.parseColor(textColor);
    }

    public int getSecondaryTextColor() {
        return Color.parseColor(secondaryTextColor);
    }

    public int getTitleTextColor() {
        return Color.parseColor(titleTextColor);
    }

    public int getSubtitleTextColor() {
        return Color.parseColor(subtitleTextColor);
    }

    public int getItemBackgroundColor() {
        return Color.parseColor(itemBackgroundColor);
    }

    public int getBottomBackgroundColor() {
        return Color.parseColor(bottomBackgroundColor);
    }

    public int getTabTextColor() {
        return Color.parseColor(tabTextColor);
    }

    public int getInfoTextColor() {
        return Color.parseColor(infoTextColor);
    }

    public int getInfoBackgroundColor() {
        return Color.parseColor(infoBackgroundColor);
    }

    /**
     * Builds a fresh list on every call, so a caller may change it without touching the theme.
     */
    public ArrayList<Integer> getLibraryTileColors() {
        return parseColors(libraryColors);
    }

    public ArrayList<Integer> getSettingsTileColors() {
        return parseColors(settingsColors);
    }

    /**
     * An empty list gives an empty result; a null list makes the for-each throw
     * NullPointerException, and one bad entry throws for the whole list.
     */
    private static ArrayList<Integer> parseColors(ArrayList<String> colors) {
        ArrayList<Integer> result = new ArrayList<>();
        for (String color : colors) {
            result.add(Color.parseColor(color));
        }
        return result;
    }
}
