/*
 * Lists saved search queries, read from the listener on every call, followed by one extra footer
 * row for clearing history. The listener owns the data and receives every click. The footer exists
 * only while there is at least one query. Its visibility is switched through setFooterVisibility,
 * which rebinds all rows.
 */
package com.alvotro.torba.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotro.torba.R;
import com.alvotro.torba.database.SearchQueryItem;

import java.util.List;

public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Differs from the default type 0 that super.getItemViewType returns for query rows.
     */
    private static final int FOOTER_VIEW = 0x01;

    private HistoryAdapterListener listener;
    private boolean isFooterVisible = true;


    public SearchHistoryAdapter(HistoryAdapterListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == FOOTER_VIEW) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.clear_search_history_item, parent, false);

            return new FooterViewHolder(v);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_query_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FooterViewHolder) {
            FooterViewHolder viewHolder = (FooterViewHolder) holder;

            // A hidden footer stays in the list and only its view is set to GONE, so row positions
            // do not change.
            viewHolder.itemView.setOnClickListener(e -> listener.onClearHistoryClick());
            viewHolder.itemView.setVisibility(isFooterVisible ? View.VISIBLE : View.GONE);

            return;
        }

        ViewHolder viewHolder = (ViewHolder) holder;
        // Position is below the query count here, since the last position belongs to the footer.
        SearchQueryItem item = listener.getItems().get(position);

        viewHolder.textView.setText(item.query);
        viewHolder.itemView.setOnClickListener(e -> listener.onClick(item));
        viewHolder.buttonSelect.setOnClickListener(e -> listener.onSelect(item));
    }

    @Override
    public int getItemCount() {
        // An empty or null list shows nothing, not even the footer; otherwise one row is added,
        // e.g. 3 queries give 4 rows.
        if (listener.getItems() == null || listener.getItems().size() == 0) {
            return 0;
        }

        return listener.getItems().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer's position equals the query count, e.g. position 3 for 3 queries.
        if (listener.getItems() != null && position == listener.getItems().size()) {
            return FOOTER_VIEW;
        }

        return super.getItemViewType(position);
    }

    public void setFooterVisibility(boolean visibility) {
        this.isFooterVisible = visibility;

        // With no queries the footer is not in the list, so there is nothing to rebind, but the
        // flag is still kept for later binds.
        if (listener.getItems() != null && listener.getItems().size() != 0) {
            notifyDataSetChanged();
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);

        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageButton buttonSelect;

        public ViewHolder(View view) {
            super(view);

            textView = view.findViewById(R.id.textView);
            buttonSelect = view.findViewById(R.id.buttonSelect);
        }
    }

    public interface HistoryAdapterListener {
        void onClick(SearchQueryItem item);
        void onSelect(SearchQueryItem item);
        void onClearHistoryClick();
        List<SearchQueryItem> getItems();
    }
}
