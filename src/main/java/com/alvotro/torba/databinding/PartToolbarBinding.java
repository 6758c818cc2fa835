/*
 * Binds the toolbar part, an AppBarLayout root holding a Toolbar. inflate builds the tree, and
 * bind wraps it, reusing the root as appbarLayout and finding only the toolbar by id.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.alvotro.torba.R;

public final class PartToolbarBinding implements ViewBinding {
  @NonNull
  private final AppBarLayout rootView;

  @NonNull
  public final AppBarLayout appbarLayout;

  @NonNull
  public final Toolbar toolbar;

  private PartToolbarBinding(@NonNull AppBarLayout rootView, @NonNull AppBarLayout appbarLayout,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.appbarLayout = appbarLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public AppBarLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.part_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartToolbarBinding bind(@NonNull View rootView) {
    // No lookup is needed because the root is the app bar, so appbarLayout and getRoot return the
    // same view; a root of another class fails here with ClassCastException.
    AppBarLayout appbarLayout = (AppBarLayout) rootView;

    int id = R.id.toolbar;
    Toolbar toolbar = rootView.findViewById(id);
    // With just one required child, a plain null check replaces the labeled block used where
    // several views are checked, and it throws before any binding object exists.
    if (toolbar == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new PartToolbarBinding((AppBarLayout) rootView, appbarLayout, toolbar);
  }
}
