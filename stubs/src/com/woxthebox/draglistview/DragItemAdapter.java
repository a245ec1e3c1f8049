// Stand-in for the woxthebox DragListView library's DragItemAdapter (1.2 API), written from
// this app's callers: SongDragAdapter and VideoDragAdapter.
package com.woxthebox.draglistview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

/**
 * A RecyclerView adapter over a list whose rows can be dragged to new places. DragListView moves
 * the rows through its ItemTouchHelper; the adapter moves the items of its list to match.
 */
public abstract class DragItemAdapter<T, VH extends DragItemAdapter.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected List<T> mItemList;
    /** When true a long press anywhere on a row starts a drag; a touch on the handle always does. */
    final boolean dragOnLongPress;
    /** Set by DragListView.setAdapter; the handles start their drags through it. */
    ItemTouchHelper touchHelper;

    public DragItemAdapter(boolean dragOnLongPress) {
        this.dragOnLongPress = dragOnLongPress;
    }

    /** Shows the given list. The adapter keeps and reorders this same list object. */
    public void setItemList(List<T> itemList) {
        mItemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    /**
     * Subclasses call this first from their own bind. Rows keep no drag state of their own: the
     * ItemTouchHelper moves the row's view itself and sets it back when the drag ends.
     */
    @Override
    public void onBindViewHolder(VH holder, int position) {
    }

    /** Moves the item at {@code from} to {@code to} (removed, then inserted) and shows the move. */
    void moveItem(int from, int to) {
        mItemList.add(to, mItemList.remove(from));
        notifyItemMoved(from, to);
    }

    /** A row holder whose drag handle (the view with id handleResId) starts a drag when touched. */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView, int handleResId) {
            super(itemView);
            View handle = itemView.findViewById(handleResId);
            if (handle != null) {
                handle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && touchHelper != null) {
                            touchHelper.startDrag(ViewHolder.this);
                            return true;
                        }
                        return false;
                    }
                });
            }
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClicked(v);
                }
            });
        }

        /** Called on a long click of the row; return true when the click is handled. */
        public boolean onItemLongClicked(View view) {
            return false;
        }
    }
}
