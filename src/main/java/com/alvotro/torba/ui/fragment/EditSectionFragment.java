/*
 * Lets the user create a feed section or edit the one selected in the activity-scoped
 * SectionModel, using name, path and visibility fields. onViewCreated fills the fields from the
 * selected section when getCurrentSelectedIndex() is non-null; otherwise it fills in defaults for
 * a new one. The done menu item validates the input, then inserts a new Section or updates the
 * selected one through the model. onResume observes the model's wasChanged LiveData; each emission
 * saves the sections with SaveFeedConfigTask, resets HomeModel and navigates back.
 */
package com.alvotro.torba.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.alvotro.torba.R;
import com.alvotro.torba.entity.Section;
import com.alvotro.torba.helper.Analyst;
import com.alvotro.torba.helper.CommonHelper;
import com.alvotro.torba.helper.JsonBuilder;
import com.alvotro.torba.helper.TextViewHelper;
import com.alvotro.torba.tasks.SaveFeedConfigTask;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.model.HomeModel;
import com.alvotro.torba.ui.model.SectionModel;

public class EditSectionFragment extends Fragment {

    private EditText nameEdit;
    private EditText pathEdit;
    private Switch showSwitch;

    private SectionModel model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag the fragment's onCreateOptionsMenu is never called, so the done action
        // would not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_section, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Analyst.getInstance().logEvent("Open EditSectionFragment");

        // The model is scoped to the activity, so every fragment in that activity asking for
        // SectionModel gets this same instance, with its section list and selected index.
        model = ViewModelProviders.of(requireActivity()).get(SectionModel.class);

        nameEdit = view.findViewById(R.id.nameEdit);
        pathEdit = view.findViewById(R.id.pathEdit);
        showSwitch = view.findViewById(R.id.showSwitch);

        // A null selected index means a new section is being created; any other value indexes into
        // getSections().
        if (model.getCurrentSelectedIndex() != null) {
            Section section = model.getSections().get(model.getCurrentSelectedIndex());
            nameEdit.setText(section.getName());
            pathEdit.setText(section.getPath());
            // The switch means "show", so it holds the inverse of the section's hidden flag.
            showSwitch.setChecked(!section.getHidden());
        } else {
            // A new section starts with this path prefix, which the user completes with the value
            // after "f=".
            pathEdit.setText("/forum/tracker.php?f=");
            showSwitch.setChecked(true);
        }

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders the help text as HTML; the callback passed with "#help" opens the bundled how-to
        // page in the in-app browser.
        TextViewHelper.setTextViewHTML(requireActivity().findViewById(R.id.helpText),getResources().getString(R.string.help_urls_text), "#help", () -> {
            Analyst.getInstance().logEvent("Help link pressed: how to fill section fields?");
            String url = "file:///android_asset/doc/section_howto.html";
            String caption = "Как заполнять поля раздела";

            CommonHelper.openLinkInAppBrowser(getActivity(), url, caption, true);
        });

        // The "new section" title is set only when no section is selected; when editing, the title
        // is left unchanged.
        if (model.getCurrentSelectedIndex() == null && requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).getSupportActionBar().setTitle("Новая ветка");
        }

        if (requireActivity() instanceof MainActivity) {
            ((MainActivity) requireActivity()).setToolbarElevation(true);
            ((MainActivity) requireActivity()).setToolbarScrollEnabled(false);
        }


        // onResume runs each time the fragment returns to the foreground. Clearing first keeps a
        // single observer; otherwise one change would save, reset and go back once per resume.
        model.getWasChanged().removeObservers(this);
        model.getWasChanged().observe(this, changes -> {
            new SaveFeedConfigTask(model.getSections()).execute();
            getHomeModel().reset();
            requireActivity().onBackPressed();
        });
    }

    HomeModel getHomeModel() {
        return ViewModelProviders.of(requireActivity()).get(HomeModel.class);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.section_frag, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_done:

                // Both values are trimmed, so input made only of spaces counts as empty.
                String name = nameEdit.getText().toString().trim();
                String path = pathEdit.getText().toString().trim();
                boolean isHidden = !showSwitch.isChecked();

                // Breaking out of the switch skips saving; the error shows on the field and the
                // screen stays open.
                if (name.length() == 0) {
                    nameEdit.setError("Поле не должно быть пустым");
                    break;
                }

                if (path.length() == 0) {
                    pathEdit.setError("Поле не должно быть пустым");
                    break;
                }

                if (model.getCurrentSelectedIndex() == null) {
                    Section newSection = new Section(name, path, isHidden);
                    model.insert(newSection);
                    Analyst.getInstance().logEvent("EditSection: created new", new JsonBuilder()
                            .put("name", name)
                            .put("path", path)
                            .put("isHidden", String.valueOf(isHidden)).build());
                } else {
                    // The selected Section object is changed in place, then handed back to
                    // update() at the same index.
                    Section currentSection = model.getSections().get(model.getCurrentSelectedIndex());
                    currentSection.setName(name);
                    currentSection.setPath(path);
                    currentSection.setHidden(isHidden);
                    model.update(model.getCurrentSelectedIndex(), currentSection);
                    Analyst.getInstance().logEvent("EditSection: updated existing", new JsonBuilder()
                            .put("name", name)
                            .put("path", path)
                            .put("isHidden", String.valueOf(isHidden)).build());
                }
                break;
        }

        // Every path ends here, including the validation failures above, and returns whatever the
        // superclass returns.
        return super.onOptionsItemSelected(item);
    }
}
