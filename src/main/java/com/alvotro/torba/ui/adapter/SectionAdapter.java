/*
 * Shows the editable list of sections with a drag handle, an options button and a one-time
 * highlight fade. Data comes in through setData. Every user action, including drag reordering
 * forwarded through ItemTouchHelperAdapter, goes to the ActionListener, which must be set before
 * rows are bound or touched. The adapter never changes the list itself;
 * notifyItemChangedAndAnimate can flash one row after the data changes.
 */
package com.alvotro.torba.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.orhanobut.logger.Logger;
import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.entity.Section;
import com.alvotro.torba.helper.ItemTouchHelperAdapter;

import java.util.List;

public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.ViewHolder> implements ItemTouchHelperAdapter {
    private List<Section> sections;
    private ActionListener listener;
    /**
     * Index of the row whose next bind plays the highlight; null means none.
     */
    private Integer indexAnimated = null;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_section_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        Section section = sections.get(position);
        holder.titleText.setText(section.getName());

        // getHidden may be null, which counts as visible.
        if (section.getHidden() != null && section.getHidden()) {
            holder.titleText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_visibility_off_24,
                    0, 0, 0);
        } else {
            // Holders are reused, so the icon left by a hidden section must be cleared when the
            // same view shows a visible one.
            holder.titleText.setCompoundDrawables(null, null, null, null);
        }

        holder.pathText.setText(section.getPath());
        // The position is read on each click, so these callbacks see the row's current index even
        // after rows above it were removed.
        holder.moreButton.setOnClickListener((btn) -> listener.onOptionClick(holder.getAdapterPosition(), section));
        holder.dragButton.setOnTouchListener((v, e) -> {
            listener.onDrag(holder, e);
            // Returning false leaves the touch unconsumed, so the listener only observes it while
            // normal touch handling continues.
            return false;
        });

        holder.itemView.setOnClickListener((parentView) -> listener.onEdit(holder.getAdapterPosition()));

        if (indexAnimated != null && indexAnimated == position) {
            // Cleared before animating so that later binds of the same position, for instance on
            // scroll, do not replay the fade.
            indexAnimated = null;
            int colorFrom = App.get().getResources().getColor(R.color.selectedBg);
            int colorTo = App.get().getResources().getColor(R.color.contentBg);
            // Fades the background from the selected colour to the content colour over 500 ms,
            // then puts the ripple drawable back because setBackgroundColor replaced it.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);

            colorAnimation.setDuration(500);
            colorAnimation.addUpdateListener(animator ->
                    holder.itemView.setBackgroundColor((Integer) animator.getAnimatedValue()));
            colorAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    holder.itemView.setBackgroundResource(R.drawable.bg_ripple_colored);
                }
            });

            colorAnimation.start();
        }
    }

    @Override
    public int getItemCount() {
        // A null list before setData counts as empty.
        return sections != null ? sections.size() : 0;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Only the two positions are reported; the adapter does not move the section itself.
        listener.onReorder(fromPosition, toPosition);
    }

    @Override
    public void onItemDismiss(int position) {
    }

    /**
     * Marks the index's next bind to play the highlight fade, then requests that bind.
     */
    public void notifyItemChangedAndAnimate(Integer index) {
        indexAnimated = index;
        notifyItemChanged(index);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView pathText;
        private ImageButton moreButton;
        private ImageButton dragButton;

        public ViewHolder(View view) {
            super(view);

            titleText = view.findViewById(R.id.titleText);
            pathText = view.findViewById(R.id.pathText);
            moreButton = view.findViewById(R.id.moreButton);
            dragButton = view.findViewById(R.id.dragButton);
        }
    }

    public void setData(List<Section> sections) {
        this.sections = sections;
        // logArr walks the list, so setData expects a non-null list.
        logArr("SetData - initial sections:");

        notifyDataSetChanged();
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Writes one debug line per section with its index and name, under the given heading.
     */
    public void logArr(String message) {
        StringBuilder str = new StringBuilder();
        str.append(message).append("\n");
        for (int i = 0; i < sections.size(); i++) {
            str.append("sections[").append(i).append("] = ").append(sections.get(i).getName()).append("\n");
        }
        Logger.d(str.toString());
    }

    public interface ActionListener {
        void onOptionClick(int position, Section section);
        void onRemove(Section section);
        void onReorder(int fromPosition, int toPosition);
        void onEdit(int index);

        void onDrag(@NonNull RecyclerView.ViewHolder viewHolder, MotionEvent event);
    }
}
