/*
 * Gives typed references to the three child views of the activity_main layout and its root. Both
 * inflate overloads build that layout and pass the root to bind. bind returns a binding only after
 * every lookup succeeds, and otherwise throws a NullPointerException naming the first missing id.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.alvotro.torba.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CoordinatorLayout coordLayout;

  @NonNull
  public final FragmentContainerView navHostContainer;

  @NonNull
  public final BottomNavigationView navView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull CoordinatorLayout coordLayout,
      @NonNull FragmentContainerView navHostContainer, @NonNull BottomNavigationView navView) {
    this.rootView = rootView;
    this.coordLayout = coordLayout;
    this.navHostContainer = navHostContainer;
    this.navView = navView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so nothing is attached and the root gets no parent-built layout
   * params.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true; parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run in the order coordLayout, nav_host_container, nav_view, which decides which id
   * appears in the message when more than one is missing.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is then reported.
    int id;
    missingId: {
      id = R.id.coordLayout;
      CoordinatorLayout coordLayout = rootView.findViewById(id);
      if (coordLayout == null) {
        break missingId;
      }

      // The layout ids here are nav_host_container and nav_view, while the fields use camel-case
      // names; renaming either side requires keeping this mapping.
      id = R.id.nav_host_container;
      FragmentContainerView navHostContainer = rootView.findViewById(id);
      if (navHostContainer == null) {
        break missingId;
      }

      id = R.id.nav_view;
      BottomNavigationView navView = rootView.findViewById(id);
      if (navView == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout, or a ClassCastException is thrown
      // here.
      return new ActivityMainBinding((FrameLayout) rootView, coordLayout, navHostContainer, navView);
    }
    // id holds the lookup that failed, and getResourceName expands it into a full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
