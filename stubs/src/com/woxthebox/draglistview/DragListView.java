// Stand-in for the woxthebox DragListView library's DragListView (1.2 API), written from this
// app's callers: FragmentFavorite, FragmentMusicListSongsMusi and FragmentPlaylist.
package com.woxthebox.draglistview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A RecyclerView whose rows can be dragged to new places. A drag moves the adapter's items as it
 * goes; when the row is dropped the listener hears where it started and where it ended.
 */
public class DragListView extends FrameLayout {

    private final RecyclerView recyclerView;
    private DragItemAdapter<?, ?> adapter;
    private DragListListener dragListListener;
    private boolean canDragHorizontally = true;
    /** Adapter position the dragged row started from, or NO_POSITION when no drag is going on. */
    private int dragStartPosition = RecyclerView.NO_POSITION;
    private final ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        @Override
        public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder holder) {
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            if (canDragHorizontally) {
                dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            }
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return adapter != null && adapter.dragOnLongPress;
        }

        @Override
        public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder holder,
                RecyclerView.ViewHolder target) {
            adapter.moveItem(holder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            // Never called: getMovementFlags gives no swipe directions.
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
            super.onSelectedChanged(holder, actionState);
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && holder != null) {
                dragStartPosition = holder.getAdapterPosition();
                if (dragListListener != null) {
                    dragListListener.onItemDragStarted(dragStartPosition);
                }
            }
        }

        @Override
        public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
            super.clearView(rv, holder);
            if (dragStartPosition != RecyclerView.NO_POSITION) {
                int from = dragStartPosition;
                dragStartPosition = RecyclerView.NO_POSITION;
                if (dragListListener != null) {
                    dragListListener.onItemDragEnded(from, holder.getAdapterPosition());
                }
            }
        }
    });

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchHelper.attachToRecyclerView(recyclerView);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setDragListListener(DragListListener listener) {
        dragListListener = listener;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setCanDragHorizontally(boolean canDragHorizontally) {
        this.canDragHorizontally = canDragHorizontally;
    }

    public void setAdapter(DragItemAdapter<?, ?> adapter, boolean hasFixedItemSize) {
        this.adapter = adapter;
        adapter.touchHelper = touchHelper;
        recyclerView.setHasFixedSize(hasFixedItemSize);
        recyclerView.setAdapter(adapter);
    }

    /** Hears where a dragged row started and, once dropped, where it ended. */
    public interface DragListListener {

        /**
         * The real interface also declares onItemDragging, which reports the row's position and
         * touch coordinates during a drag; this stub has no such callback.
         */
        void onItemDragStarted(int position);

        /** toPosition is the row's place in the list after the move. */
        void onItemDragEnded(int fromPosition, int toPosition);
    }

    /** The listener type the callers extend; they override both methods. */
    public abstract static class DragListListenerAdapter implements DragListListener {
    }
}
