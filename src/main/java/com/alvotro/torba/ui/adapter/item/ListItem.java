/*
 * Base for every row kind in the topic list. Each subclass supplies its view type, a same-row test
 * and its own binding, and reads the shared TopicListListener from here in its click handlers.
 */
package com.alvotro.torba.ui.adapter.item;

import androidx.recyclerview.widget.RecyclerView;

import com.alvotro.torba.ui.adapter.TopicAdapter;

public abstract class ListItem {
    private TopicAdapter.TopicListListener listener;

    public void setListener(TopicAdapter.TopicListListener listener) {
        this.listener = listener;
    }

    public TopicAdapter.TopicListListener getListener() {
        return listener;
    }

    /**
     * Ordinal of a TopicAdapter.ViewTypes constant.
     */
    public abstract int getItemViewType();

    public abstract boolean areItemTheSame(ListItem item);

    public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);
}
