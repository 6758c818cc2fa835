/*
 * Binds the item_pager layout, a FrameLayout root with a MaterialButton and a TextView. inflate
 * loads the layout and gives the root to bind. bind looks up the button first, then the text, and
 * throws a NullPointerException naming the first absent id.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.alvotro.torba.R;

public final class ItemPagerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton moreButton;

  @NonNull
  public final TextView progressView;

  private ItemPagerBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton moreButton,
      @NonNull TextView progressView) {
    this.rootView = rootView;
    this.moreButton = moreButton;
    this.progressView = progressView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater create matching layout params, while attachToRoot false
    // defers attaching to addView below. A true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPagerBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // If both children are absent, the message names moreButton, since it is checked first.
    missingId: {
      id = R.id.moreButton;
      MaterialButton moreButton = rootView.findViewById(id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.progressView;
      TextView progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }

      // Assumes the root element of item_pager is a FrameLayout; otherwise the cast throws.
      return new ItemPagerBinding((FrameLayout) rootView, moreButton, progressView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
