/*
 * Header row showing page information as text. The PageInfo is fixed at construction, and binding
 * writes its toString into the holder's one TextView. areItemTheSame matches rows only by current
 * page number, while equals compares the whole PageInfo.
 */
package com.alvotro.torba.ui.adapter.item;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvotro.torba.R;
import com.alvotro.torba.entity.PageInfo;
import com.alvotro.torba.ui.adapter.TopicAdapter;

import java.util.Objects;

public class TitleListItem extends ListItem {
    private final PageInfo pageInfo;

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public TitleListItem(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    /**
     * viewType is ignored; item_title is always inflated.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_title, parent, false);
        return new TitleViewHolder(view);
    }

    @Override
    public int getItemViewType() {
        return TopicAdapter.ViewTypes.VIEW_TITLE.ordinal();
    }

    @Override
    public boolean areItemTheSame(ListItem newItem) {
        // Rows of any other kind never match a title row.
        if (!(newItem instanceof TitleListItem)) return false;

        // Two items for page 3 whose other PageInfo fields differ count as the same row here but
        // are not equal under equals.
        return pageInfo.currentPage == ((TitleListItem) newItem).getPageInfo().currentPage;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders of another type are skipped without binding.
        if (!(holder instanceof TitleViewHolder)) return;

        TitleViewHolder tholder = (TitleViewHolder) holder;
        tholder.pageInfoText.setText(pageInfo.toString());
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        TextView pageInfoText;

        public TitleViewHolder(@NonNull View itemView) {
            super(itemView);

            pageInfoText = itemView.findViewById(R.id.pageInfoText);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TitleListItem item = (TitleListItem) o;
        // Full PageInfo comparison, unlike the page-number check in areItemTheSame.
        return pageInfo.equals(item.pageInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(pageInfo);
    }
}
