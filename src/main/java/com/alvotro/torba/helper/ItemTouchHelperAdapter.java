/*
 * Callbacks an adapter implements to react to an item removed at a position or moved between two
 * positions.
 */
package com.alvotro.torba.helper;

public interface ItemTouchHelperAdapter {

    void onItemDismiss(int position);

    void onItemMove(int fromPosition, int toPosition);
}
