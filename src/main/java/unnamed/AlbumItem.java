/*
 * Holds one background choice for the picker. The URL is fixed when the item is built, while the
 * selected flag changes as the user picks.
 */
package unnamed;

/**
 * A cell of the background picker: an image URL (for example "assets://data/backgrounds/blue.png")
 * and whether it is the background in use.
 */
public class AlbumItem {
    private final String imageUrl;
    private boolean selected;

    public AlbumItem(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
