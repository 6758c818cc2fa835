/*
 * Footer row that either offers a "more" button or shows progress in the same place. The caller
 * sets progressStateEnabled before binding, and onBindViewHolder then shows exactly one of the two
 * views. A button click goes to the shared listener's onMoreButtonClicked.
 */
package com.alvotro.torba.ui.adapter.item;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.alvotro.torba.R;
import com.alvotro.torba.ui.adapter.TopicAdapter;

import java.util.Objects;

public class PagerListItem extends ListItem {
    private boolean progressStateEnabled;

    public PagerListItem() {
    }

    /**
     * viewType is not read; this method always inflates item_pager.
     */
    public static RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pager, parent, false);
        return new PagerViewHolder(view);
    }

    @Override
    public int getItemViewType() {
        return TopicAdapter.ViewTypes.VIEW_PAGER.ordinal();
    }

    @Override
    public boolean areItemTheSame(ListItem newItem) {
        // Any PagerListItem matches any other as the same row, while equals below also compares
        // the progress flag, so flipping the flag gives the same row with changed contents.
        return newItem instanceof PagerListItem;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A holder of another row type is left untouched.
        if (!(holder instanceof PagerViewHolder)) return;

        PagerViewHolder pholder = (PagerViewHolder) holder;
        // getListener() is evaluated when the button is clicked, not at bind time.
        pholder.moreButton.setOnClickListener(view -> getListener().onMoreButtonClicked());

        // INVISIBLE rather than GONE keeps each view's layout space, so the row does not shift
        // when the state flips.
        pholder.moreButton.setVisibility(progressStateEnabled ? View.INVISIBLE : View.VISIBLE);
        pholder.progressView.setVisibility(progressStateEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    public void setProgressStateEnabled(boolean progressStateEnabled) {
        this.progressStateEnabled = progressStateEnabled;
    }

    public static class PagerViewHolder extends RecyclerView.ViewHolder {
        MaterialButton moreButton;
        TextView progressView;

        public PagerViewHolder(@NonNull View itemView) {
            super(itemView);

            moreButton = itemView.findViewById(R.id.moreButton);
            progressView = itemView.findViewById(R.id.progressView);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PagerListItem that = (PagerListItem) o;
        return progressStateEnabled == that.progressStateEnabled;
    }

    @Override
    public int hashCode() {
        // The hash uses the same single field that equals compares.
        return Objects.hash(progressStateEnabled);
    }
}
