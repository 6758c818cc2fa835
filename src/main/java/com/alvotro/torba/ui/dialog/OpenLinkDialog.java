/*
 * Dialog that asks for a link, prefilled from the constructor argument or, if the clipboard holds
 * a link accepted by isRutrackerUrl, from the clipboard, and opens it in WebContentActivity. After
 * the dialog is shown, the positive button is rewired so the input is checked for being non-empty,
 * well formed and on the tracker host before the activity starts.
 */
package com.alvotro.torba.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alvotro.torba.App;
import com.alvotro.torba.R;
import com.alvotro.torba.databinding.DialogOpenLinkBinding;
import com.alvotro.torba.helper.LinkValidator;
import com.alvotro.torba.network.Utils;
import com.alvotro.torba.ui.MainActivity;
import com.alvotro.torba.ui.WebContentActivity;

public class OpenLinkDialog extends DialogFragment {

    private final String initialUrl;
    private DialogOpenLinkBinding binding;

    /**
     * An empty initialUrl means no prefill; the framework uses this constructor when it recreates
     * the dialog.
     */
    public OpenLinkDialog() {
        initialUrl = "";
    }

    public OpenLinkDialog(String initialUrl) {
        this.initialUrl = initialUrl;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        binding = DialogOpenLinkBinding.inflate(getActivity().getLayoutInflater(), null, false);

        if (!initialUrl.isEmpty()) {
            binding.linkEdit.setText(initialUrl);
            binding.linkEdit.setSelection(binding.linkEdit.getText().length());
        }

        LinkValidator linkValidator = new LinkValidator(MainActivity.baseHost());
        // Runs after the initialUrl prefill, so a qualifying clipboard link replaces it. With
        // initialUrl set and a tracker link copied, the field shows the copied link and
        // clipboardInfo becomes visible.
        autofillWithClipboard(linkValidator, binding.linkEdit, binding.clipboardInfo);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setView(binding.getRoot())
                .setMessage("Открытие ссылки")
                .setPositiveButton("Открыть URL", (dialog1, which) -> openLinkInBrowser())
                .create();

        // Replacing the button's listener after show stops AlertDialog from dismissing
        // automatically, so a failed check leaves the dialog open with the error on the field.
        // Once this listener is set, the builder's listener no longer runs.
        dialog.setOnShowListener(di -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (binding.linkEdit.getText().toString().isEmpty()) {
                binding.linkEdit.setError("Поле не должно быть пустым");
                return;
            }
            // The checks run in order and stop at the first failure, so only one error message is
            // shown at a time.
            if (!LinkValidator.isUrlValid(binding.linkEdit.getText().toString())) {
                binding.linkEdit.setError("Ссылка некорректна");
                return;
            }
            if (!linkValidator.isRutrackerUrl(binding.linkEdit.getText().toString())) {
                binding.linkEdit.setError("Ссылка не ведёт на Rutracker");
                return;
            }
            openLinkInBrowser();
            dialog.dismiss();
        }));

        return dialog;
    }

    private void autofillWithClipboard(LinkValidator linkValidator, EditText linkEdit, TextView clipboardInfo) {
        String clipboardContent = Utils.getClipboardContent(App.get());

        if (linkValidator.isRutrackerUrl(clipboardContent)) {
            linkEdit.setText(clipboardContent);
            linkEdit.setSelection(linkEdit.getText().length());
            clipboardInfo.setVisibility(View.VISIBLE);
        }
    }

    private void openLinkInBrowser() {
        Intent intent = new Intent(getActivity(), WebContentActivity.class);
        // The text is read at click time, so any edits made after the autofill are what gets
        // opened.
        intent.putExtra("web_url", binding.linkEdit.getText().toString());
        intent.putExtra("web_title", getString(R.string.app_name));
        startActivity(intent);
    }
}
