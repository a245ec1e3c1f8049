/*
 * Shared adapter plumbing: it counts and returns the items of a list the subclass supplies and
 * uses the position as the row id.
 */
package unnamed;

import android.app.Activity;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Base of the list and grid adapters: holds the activity and the items; subclasses build the rows
 * in getView.
 */
public abstract class BaseListAdapter extends BaseAdapter {
    protected Activity activity;
    protected ArrayList<?> items;

    public BaseListAdapter(Activity activity, ArrayList<?> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty adapter rather than failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when the list is reordered.
        return position;
    }

    public ArrayList getItems() {
        return items;
    }
}
