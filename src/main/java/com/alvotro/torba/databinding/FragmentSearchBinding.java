/*
 * Binds the fragment_search layout, a FrameLayout root holding a history RecyclerView and a
 * PreloaderLayout. inflate loads the layout and passes it to bind. bind resolves both children by
 * id and throws, naming the first one not found. rootLayout and getRoot refer to the same
 * FrameLayout.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.alvotro.torba.R;
import com.alvotro.torba.ui.components.PreloaderLayout;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView historyRecycler;

  @NonNull
  public final PreloaderLayout placeholderLayout;

  /**
   * Same FrameLayout instance as rootView, set in bind from the cast root rather than by a lookup.
   */
  @NonNull
  public final FrameLayout rootLayout;

  private FragmentSearchBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView historyRecycler, @NonNull PreloaderLayout placeholderLayout,
      @NonNull FrameLayout rootLayout) {
    this.rootView = rootView;
    this.historyRecycler = historyRecycler;
    this.placeholderLayout = placeholderLayout;
    this.rootLayout = rootLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent only for layout params; attaching happens through addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.historyRecycler;
      RecyclerView historyRecycler = rootView.findViewById(id);
      if (historyRecycler == null) {
        break missingId;
      }

      id = R.id.placeholderLayout;
      PreloaderLayout placeholderLayout = rootView.findViewById(id);
      if (placeholderLayout == null) {
        break missingId;
      }

      // There is no findViewById here because the root is cast directly. This step cannot fail
      // with the missing-view error, only with ClassCastException if the root is not a
      // FrameLayout.
      FrameLayout rootLayout = (FrameLayout) rootView;

      return new FragmentSearchBinding((FrameLayout) rootView, historyRecycler, placeholderLayout,
          rootLayout);
    }
    // Reached only by break, with id naming the first of the two children for which findViewById
    // returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
