/*
 * Builds the topic list from pages of topics. setData flattens a page-to-topics map into list
 * items, with an optional title row per page and a trailing load-more row, then applies only the
 * differences to the RecyclerView. Each item knows its view type and binds itself, so the adapter
 * just dispatches by position. The listener supplies the RecyclerView and receives clicks, and it
 * must not be null.
 */
package com.alvotro.torba.ui.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotro.torba.entity.PageInfo;
import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.ui.adapter.helper.TopicDiffCallback;
import com.alvotro.torba.ui.adapter.item.ListItem;
import com.alvotro.torba.ui.adapter.item.PagerListItem;
import com.alvotro.torba.ui.adapter.item.TitleListItem;
import com.alvotro.torba.ui.adapter.item.TopicListItem;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Current rows, replaced in place by setData so that the diff can compare against the old
     * contents.
     */
    ArrayList<ListItem> items;
    TopicListListener listener;

    public enum ViewTypes {
        VIEW_TOPIC, VIEW_PAGER, VIEW_TITLE
    }

    public TopicAdapter(TopicListListener listener) {
        if (listener == null) {
            throw new InvalidParameterException("Listener should not be null");
        }

        this.listener = listener;
        items = new ArrayList<>();
    }

    public void setData(final Map<Integer, List<TopicInfo>> topicsMap, final PageInfo pageInfo) {
        ArrayList<ListItem> listItems = new ArrayList<>();

        // Pages follow the map's iteration order, and a page mapped to null is skipped.
        for (int page : topicsMap.keySet()) {
            List<TopicInfo> topics = topicsMap.get(page);

            if (topics == null) {
                continue;
            }

            if (pageInfo != null) {
                // A title carries the page number together with the overall page count, e.g. page
                // 2 of 5.
                TitleListItem titleItem = new TitleListItem(new PageInfo(page, pageInfo.pageCount));
                listItems.add(titleItem);
            }

            // Subclasses can override this to change how one page becomes rows.
            addTopicsPerPage(topics, listItems);
        }

        // The load-more row appears only when pages remain, e.g. current page 2 of 5 adds it and
        // page 5 of 5 does not.
        if (pageInfo != null  && pageInfo.currentPage < pageInfo.pageCount) {
            PagerListItem pagerItem = new PagerListItem();
            pagerItem.setListener(listener);
            listItems.add(pagerItem);
        }

        // The diff must be computed before items is cleared, since the callback reads the old rows
        // from it.
        DiffUtil.DiffResult diffs = DiffUtil.calculateDiff(
                new TopicDiffCallback(listItems, items));

        clearList();
        items.addAll(listItems);

        // The layout manager's state is saved before the updates are dispatched and restored after
        // them, to keep the scroll position.
        Parcelable recyclerViewState = listener.getRecyclerView().getLayoutManager().onSaveInstanceState();
        diffs.dispatchUpdatesTo(this);
        listener.getRecyclerView().getLayoutManager().onRestoreInstanceState(recyclerViewState);
    }

    public void clearList() {
        if (items.size() == 0) return;

        items.clear();
    }

    void addTopicsPerPage(List<TopicInfo> topics, ArrayList<ListItem> listItems) {
        for (int i = 0; i < topics.size(); i++) {
            TopicListItem item = new TopicListItem(topics.get(i));
            item.setListener(listener);
            listItems.add(item);
        }
    }

    public void setMoreButtonStateLoading(boolean isLoading) {
        if (items == null || items.size() == 0)
            return;

        // Only a trailing pager row is updated; any other last row makes the call do nothing.
        final ListItem lastItem = items.get(items.size() - 1);

        if (lastItem.getItemViewType() != ViewTypes.VIEW_PAGER.ordinal())
            return;

        PagerListItem pagerItem = (PagerListItem) lastItem;
        pagerItem.setProgressStateEnabled(isLoading);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ViewTypes.VIEW_TITLE.ordinal()) {
            return TitleListItem.createViewHolder(parent, viewType);
        } else if (viewType == ViewTypes.VIEW_PAGER.ordinal()) {
            return PagerListItem.createViewHolder(parent, viewType);
        }

        return TopicListItem.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        items.get(position).onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getItemViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they identify slots rather than topics.
        return position;
    }

    public interface TopicListListener {
        RecyclerView getRecyclerView();
        void onItemClick(TopicInfo item);
        void onOptionButtonClicked(TopicInfo info);
        void onInfoButtonClicked(TopicInfo info);
        void onMoreButtonClicked();
        Context getContext();
        String getTopicPath();
    }
}
