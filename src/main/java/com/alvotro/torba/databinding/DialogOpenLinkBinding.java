/*
 * View binding for dialog_open_link: inflate or bind finds the clipboardInfo text and the linkEdit
 * field once and keeps them in final fields for the dialog code.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alvotro.torba.R;

/**
 * Holds typed references to the views of dialog_open_link: the link field and the note shown when
 * the link was taken from the clipboard.
 */
public final class DialogOpenLinkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView clipboardInfo;

  @NonNull
  public final EditText linkEdit;

  /**
   * Only bind calls this, once both views are found.
   */
  private DialogOpenLinkBinding(@NonNull LinearLayout rootView, @NonNull TextView clipboardInfo,
      @NonNull EditText linkEdit) {
    this.rootView = rootView;
    this.clipboardInfo = clipboardInfo;
    this.linkEdit = linkEdit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOpenLinkBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and the root's layout params are not resolved against a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOpenLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the layout params here. Attaching happens below and throws
    // NullPointerException if attachToParent is true with a null parent.
    View root = inflater.inflate(R.layout.dialog_open_link, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOpenLinkBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      // Views are looked up in order, so when both are missing the message names clipboardInfo.
      id = R.id.clipboardInfo;
      TextView clipboardInfo = rootView.findViewById(id);
      if (clipboardInfo == null) {
        break missingId;
      }

      id = R.id.linkEdit;
      EditText linkEdit = rootView.findViewById(id);
      if (linkEdit == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new DialogOpenLinkBinding((LinearLayout) rootView, clipboardInfo, linkEdit);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
