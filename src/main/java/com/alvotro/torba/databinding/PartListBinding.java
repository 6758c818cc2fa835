/*
 * Binds the list screen layout, whose root is a SwipeRefreshLayout wrapping a RecyclerView of
 * topics and a PreloaderLayout. inflate creates the tree and passes it to bind. bind looks up the
 * preloader and the list by id and reuses the root as swipeContainer. It throws a
 * NullPointerException naming whichever lookup fails first.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.alvotro.torba.R;
import com.alvotro.torba.ui.components.PreloaderLayout;

public final class PartListBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final PreloaderLayout preloader;

  /**
   * Always the same view as getRoot; it is taken from the root by cast, not found by id.
   */
  @NonNull
  public final SwipeRefreshLayout swipeContainer;

  @NonNull
  public final RecyclerView topicList;

  private PartListBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull PreloaderLayout preloader, @NonNull SwipeRefreshLayout swipeContainer,
      @NonNull RecyclerView topicList) {
    this.rootView = rootView;
    this.preloader = preloader;
    this.swipeContainer = swipeContainer;
    this.topicList = topicList;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the result the SwipeRefreshLayout itself; attachToParent true then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.part_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartListBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      id = R.id.preloader;
      PreloaderLayout preloader = rootView.findViewById(id);
      if (preloader == null) {
        break missingId;
      }

      // Placed between the two lookups, this cast never breaks out: the root is the container, and
      // a root of another class throws ClassCastException instead of the missing-view error.
      SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) rootView;

      id = R.id.topicList;
      RecyclerView topicList = rootView.findViewById(id);
      if (topicList == null) {
        break missingId;
      }

      return new PartListBinding((SwipeRefreshLayout) rootView, preloader, swipeContainer,
          topicList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
