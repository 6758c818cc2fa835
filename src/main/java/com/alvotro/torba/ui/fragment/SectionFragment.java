/*
 * Lists the user's feed sections and lets them reorder by drag, hide or show, remove, or open the
 * editor for each one. Sections live in the activity-scoped SectionModel, and edits go through its
 * methods. Every change it reports through getWasChanged is saved with SaveFeedConfigTask, resets
 * HomeModel, and updates the adapter as narrowly as the change type allows. When the model reports
 * NotReady, the sections are loaded with GetFeedConfigTask.
 */
package com.alvotro.torba.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orhanobut.logger.Logger;
import com.alvotro.torba.R;
import com.alvotro.torba.entity.Section;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.helper.RemoveType;
import com.alvotro.torba.helper.ReorderType;
import com.alvotro.torba.tasks.GetFeedConfigTask;
import com.alvotro.torba.tasks.SaveFeedConfigTask;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.adapter.SectionAdapter;
import com.alvotro.torba.ui.adapter.helper.SectionHelperCallback;
import com.alvotro.torba.ui.model.HomeModel;
import com.alvotro.torba.ui.model.ReadyStatus;
import com.alvotro.torba.ui.model.SectionModel;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionFragment extends Fragment implements SectionAdapter.ActionListener {
    private RecyclerView recyclerView;
    private SectionAdapter adapter;
    /**
     * Kept so onDrag can start a drag from a handle touch, not only through the callback's own
     * gestures.
     */
    private ItemTouchHelper touchHelper;

    private SectionModel model;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_section, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Analyst.getInstance().logEvent("Open SectionFragment");
        model = ViewModelProviders.of(requireActivity()).get(SectionModel.class);

        FloatingActionButton addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(v -> {
            NavHostFragment.findNavController(this).navigate(R.id.action_section_to_edit);
        });

        recyclerView = view.findViewById(R.id.recyclerView);
        adapter = new SectionAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        SectionHelperCallback callback = new SectionHelperCallback(adapter);
        touchHelper = new ItemTouchHelper(callback);
        // Handles drag and swipe through SectionHelperCallback, which reports back through the
        // adapter and this listener.
        touchHelper.attachToRecyclerView(recyclerView);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).setToolbarScrollEnabled(false);
            ((MainActivity) requireActivity()).setToolbarElevation(true);
        }

        // Observers are cleared before being re-added because this method runs on every resume
        // while the lifecycle owner is still this fragment. Without it each return would add
        // another observer and save the config several times.
        model.getWasChanged().removeObservers(this);
        model.getWasChanged().observe(this, (updateType) -> {
            // Every change saves the full section list and resets the home feed model so the home
            // screen rebuilds from the new configuration.
            new SaveFeedConfigTask(model.getSections()).execute();
            getHomeModel().reset();

            if (updateType instanceof RemoveType) {
                adapter.notifyItemRemoved(((RemoveType) updateType).getIndex());
            } else  if (updateType instanceof ReorderType) {
                ReorderType reorder = ((ReorderType) updateType);
                adapter.notifyItemMoved(reorder.getFrom(), reorder.getTo());
                // After the move, both positions are rebound so content that depends on position
                // is refreshed.
                adapter.notifyItemChanged(reorder.getFrom());
                adapter.notifyItemChanged(reorder.getTo());
            } else if (updateType != null) {
                adapter.setData(model.getSections());
            }
        });

        model.getReadyStatus().removeObservers(this);
        model.getReadyStatus().observe(this, (status) -> {
            if (status == ReadyStatus.Ready) {
                adapter.setData(model.getSections());
            } else if (status == ReadyStatus.NotReady) {
                loadSections();
            }
        });

        // Set by onEdit before going to the editor. On return the list scrolls to and highlights
        // that row, and the index is cleared so the highlight happens only once.
        if (model.getCurrentSelectedIndex() != null) {
            recyclerView.scrollToPosition(model.getCurrentSelectedIndex());
            adapter.notifyItemChangedAndAnimate(model.getCurrentSelectedIndex());
            model.setCurrentSelectedIndex(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * On failure the error is only logged and the model is left as it was.
     */
    private void loadSections() {
        new GetFeedConfigTask().execute((result) -> {
            if (result.isError()) {
                Logger.e(result.getException(), "");
                return;
            }

            model.setSections(result.getSections());
        });
    }

    HomeModel getHomeModel() {
        return ViewModelProviders.of(requireActivity()).get(HomeModel.class);
    }

    @Override
    public void onRemove(Section section) {
        Analyst.getInstance().logEvent("Section remove", new JsonBuilder()
                .put("name", section.getName())
                .build()
        );
        model.remove(section);
    }

    @Override
    public void onReorder(int from, int to) {
        model.reorder(from, to);
    }

    @Override
    public void onDrag(@NonNull RecyclerView.ViewHolder holder, MotionEvent event) {
        // Starts the drag only on the first touch-down, so later move events in the same gesture
        // do not restart it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchHelper.startDrag(holder);
        }
    }

    @Override
    public void onEdit(int index) {
        model.setCurrentSelectedIndex(index);
        NavHostFragment.findNavController(this).navigate(R.id.action_section_to_edit);
    }

    @Override
    public void onOptionClick(int index, Section section) {
        // LinkedHashMap keeps insertion order, so the dialog lists edit, toggle, remove in that
        // order. Each label is also the key used to find its action when tapped.
        Map<String, Runnable> actions = new LinkedHashMap<>();
        actions.put("Редактировать", () -> onEdit(index));
        // The label reflects the current hidden flag, and the action flips that flag in place
        // before passing the section to the model.
        actions.put(section.getHidden() ? "Показывать" : "Скрывать", () -> {
            section.setHidden(!section.getHidden());
            model.update(index, section);
        });
        actions.put("Удалить", () -> removeWithConfirmation(section));

        CharSequence[] items = new CharSequence[actions.size()];
        for (int i = 0; i < actions.size(); i++) {
            items[i] = actions.keySet().toArray(new String[]{})[i];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Раздел \"" + section.getName() + "\"");
        builder.setItems(items, (dialogInterface, i) -> {
            Runnable runnable = actions.get(items[i].toString());
            if (runnable != null) {
                runnable.run();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only the positive button removes the section, through onRemove, which also logs the event.
     * Cancel just closes the dialog.
     */
    private void removeWithConfirmation(Section section) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.MyDialogTheme));
        builder.setTitle("Подтвердите удаление");
        builder.setMessage("Удалить раздел \"" + section.getName() + "\" насовсем?");
        builder.setPositiveButton("Да", (dialog, id) -> onRemove(section));
        builder.setNegativeButton("Отмена", (dialog, id) -> dialog.dismiss());
        builder.create();
        builder.show();
    }
}
