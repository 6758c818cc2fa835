/*
 * Bottom-sheet menu that lists PopupMenuAction entries for one TopicInfo and runs the tapped
 * action on it. The actions and the topic arrive through the constructor and are copied into a
 * fragment-scoped ContextMenuViewModel in onViewCreated; the adapter then reads them back from the
 * model. Tapping a row calls the action's processTopic with the topic and dismisses the sheet.
 * onStart forces the sheet fully expanded, and on API 19 and lower onCreateDialog adjusts the
 * window by hand.
 */
package com.alvotro.torba.ui.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alvotro.torba.R;
import com.alvotro.torba.databinding.ContextItemBinding;
import com.alvotro.torba.databinding.FragmentContextMenuBinding;
import com.alvotro.torba.entity.TopicInfo;
import com.alvotro.torba.ui.fragment.misc.PopupMenuAction;
import com.alvotro.torba.ui.model.ContextMenuViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContextMenuDialog extends BottomSheetDialogFragment {
    private FragmentContextMenuBinding binding;
    private final PopupMenuAction[] menuActions;
    private final TopicInfo topicInfo;

    /**
     * The framework uses the no-argument constructor when it recreates the fragment, which leaves
     * both fields null and makes onViewCreated dismiss the sheet.
     */
    public ContextMenuDialog() {
        this.menuActions = null;
        this.topicInfo = null;
    }

    public ContextMenuDialog(PopupMenuAction[] menuActions, TopicInfo topicInfo) {
        this.menuActions = menuActions;
        this.topicInfo = topicInfo;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentContextMenuBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // Applies only up to KitKat: it pins the window to the bottom, paints a solid
            // background and turns off dimming behind the window.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setBackgroundDrawableResource(R.color.mutedDark);
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The sheet behavior is attached to the container that wraps this view, not to the view
        // itself; by onStart the view is attached, so the parent exists.
        View parent = (View) requireView().getParent();
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(parent);

        // Opening expanded keeps a long menu from being cut off at the collapsed peek height.
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // dismissAllowingStateLoss does not throw if the fragment's state has already been saved.
        if (menuActions == null || topicInfo == null) {
            dismissAllowingStateLoss();
            return;
        }

        // The array is copied into a mutable ArrayList before it is handed to the model.
        getModel().onSetMenuActions(new ArrayList<>(Arrays.asList(menuActions)));
        getModel().onSetTopicInfo(topicInfo);

        RecyclerView list = binding.list;
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(new ContextItemAdapter(getModel().getMenuActions(), getModel().getTopicInfo()));
    }

    /**
     * Each call builds a new provider, but the provider returns the same ViewModel instance for
     * this fragment, so getMenuActions sees what onSetMenuActions stored.
     */
    public ContextMenuViewModel getModel() {
        return new ViewModelProvider(this).get(ContextMenuViewModel.class);
    }

    @Override
    public int getTheme() {
        return R.style.BottomSheetDialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The binding holds view references; clearing it lets the destroyed views be collected
        // while the fragment instance lives on.
        binding = null;
    }

    private class ContextItemAdapter extends RecyclerView.Adapter<ViewHolder> {

        private final List<PopupMenuAction> actions;
        private final TopicInfo topicInfo;

        ContextItemAdapter(@NonNull List<PopupMenuAction> actions, TopicInfo topicInfo) {
            this.actions = actions;
            this.topicInfo = topicInfo;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(ContextItemBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // A position past the end of the list leaves the holder unchanged.
            if (position > actions.size() - 1) {
                return;
            }
            PopupMenuAction action = actions.get(position);

            holder.text.setText(action.getTitle());
            holder.icon.setImageResource(action.getIconRes());
            // The listener captures this position's action, so rebinding a recycled holder
            // replaces it with the new row's action.
            holder.itemView.setOnClickListener(v -> {
                action.getAction().processTopic(topicInfo);
                dismissAllowingStateLoss();
            });
        }

        @Override
        public int getItemCount() {
            return actions.size();
        }
    }

    /**
     * Static, so it keeps no reference to the dialog; it caches the text and icon views of each
     * row.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView text;
        final ImageView icon;

        ViewHolder(ContextItemBinding binding) {
            super(binding.getRoot());

            text = binding.text;
            icon = binding.icon;
        }
    }
}
