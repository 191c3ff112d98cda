/*
 * Connects RecyclerView's ItemTouchHelper to a ProgressListener: each step of a long-press drag
 * goes to onItemMove, and a finished swipe goes to onItemDismiss. When a drag or swipe starts, the
 * view holder's onSwipeRight is called; when the interaction ends, clearView calls onSwipeLeft.
 * Every view holder in the list must implement SwipeActions, or these casts throw.
 */
package com.cyvetix.pdfmerge.model;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Receives moves and dismissals as adapter positions.
     */
    private final ProgressListener adapter;

    public ItemTouchCallback(ProgressListener adapter) {
        this.adapter = adapter;
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        ((SwipeActions) viewHolder).onSwipeLeft();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
        // START and END, unlike LEFT and RIGHT, mirror correctly in right-to-left layouts.
        final int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        // Called for each step of a drag with both current positions. Returning true tells the
        // helper the move happened, so it keeps tracking from the new position.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // The listener receives the swiped holder's current adapter position; the swipe direction
        // is ignored.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // After an interaction ends, the idle state arrives with a null holder, so only drag or
        // swipe states cast the holder and call onSwipeRight.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ((SwipeActions) viewHolder).onSwipeRight();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

}
