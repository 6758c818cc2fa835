/*
 * Lets DiffUtil compare two topic lists by position. areItemsTheSame decides through the old
 * item's areItemTheSame called with the new item, and areContentsTheSame through equals. Only rows
 * that match by identity but differ by equals are rebound.
 */
package com.alvotro.torba.ui.adapter.helper;

import androidx.recyclerview.widget.DiffUtil;

import com.alvotro.torba.ui.adapter.item.ListItem;

import java.util.List;

/**
 * Diff between two TopicAdapter lists: rows match through ListItem.areItemTheSame, contents
 * through equals.
 */
public class TopicDiffCallback extends DiffUtil.Callback {
    private final List<ListItem> newList;
    private final List<ListItem> oldList;

    /**
     * The new list comes first and the old list second, the reverse of DiffUtil's own old/new
     * order.
     */
    public TopicDiffCallback(List<ListItem> newList, List<ListItem> oldList) {
        this.newList = newList;
        this.oldList = oldList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).areItemTheSame(newList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }
}
