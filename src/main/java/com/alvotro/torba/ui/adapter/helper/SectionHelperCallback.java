/*
 * Connects ItemTouchHelper gestures to a SectionAdapter by forwarding moves to onItemMove and
 * swipes to onItemDismiss, using the holders' adapter positions. Vertical drags and horizontal
 * swipes are allowed, but neither starts on its own from a long press or a swipe on the view.
 */
package com.alvotro.torba.ui.adapter.helper;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotro.torba.ui.adapter.SectionAdapter;

public class SectionHelperCallback extends ItemTouchHelper.Callback {
    private final SectionAdapter mAdapter;

    public SectionHelperCallback(SectionAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drag is allowed up and down and swipe toward start and end; the first argument is drag
        // flags, the second swipe flags.
        return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, ItemTouchHelper.END | ItemTouchHelper.START);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Returning true tells ItemTouchHelper that the move was accepted.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With automatic drag off, a drag has to be started explicitly, for example through
        // ItemTouchHelper.startDrag.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }
}
