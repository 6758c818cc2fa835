/*
 * Binds the search query row, a LinearLayout root with a text view and a select image button.
 * inflate creates the row and passes it to bind. bind finds buttonSelect and then textView by id
 * and throws a NullPointerException naming the first one absent.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alvotro.torba.R;

public final class SearchQueryItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton buttonSelect;

  @NonNull
  public final TextView textView;

  private SearchQueryItemBinding(@NonNull LinearLayout rootView, @NonNull ImageButton buttonSelect,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.buttonSelect = buttonSelect;
    this.textView = textView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SearchQueryItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SearchQueryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the row, not the parent, is returned; the optional addView
    // afterward needs a non-null parent.
    View root = inflater.inflate(R.layout.search_query_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SearchQueryItemBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    // If both children are missing, id still holds R.id.buttonSelect at the break, so only
    // buttonSelect appears in the message.
    missingId: {
      id = R.id.buttonSelect;
      ImageButton buttonSelect = rootView.findViewById(id);
      if (buttonSelect == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root; another root type throws ClassCastException here,
      // after both lookups have succeeded.
      return new SearchQueryItemBinding((LinearLayout) rootView, buttonSelect, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
