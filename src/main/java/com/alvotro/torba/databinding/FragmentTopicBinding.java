/*
 * Binds the fragment_topic layout: a CoordinatorLayout root with author and date text, a bottom
 * sheet, a nested scroll view, a preloader, a RutrackerWebView and an included toolbar. inflate
 * loads the layout and hands the root to bind, which looks up each view by id in field order and
 * throws, naming the first not found. The included toolbar is not stored as a plain view. It is
 * stored as its own PartToolbarBinding, built by passing the found view to that class's bind.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.alvotro.torba.R;
import com.alvotro.torba.network.RutrackerWebView;
import com.alvotro.torba.ui.components.PreloaderLayout;

public final class FragmentTopicBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView authorText;

  @NonNull
  public final CoordinatorLayout bottomSheetContainer;

  @NonNull
  public final LinearLayout bottomSheetView;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final NestedScrollView nestedScroll;

  @NonNull
  public final PartToolbarBinding outerToolbar;

  @NonNull
  public final PreloaderLayout preloader;

  @NonNull
  public final RutrackerWebView webView;

  private FragmentTopicBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView authorText,
      @NonNull CoordinatorLayout bottomSheetContainer, @NonNull LinearLayout bottomSheetView,
      @NonNull TextView dateText, @NonNull NestedScrollView nestedScroll,
      @NonNull PartToolbarBinding outerToolbar, @NonNull PreloaderLayout preloader,
      @NonNull RutrackerWebView webView) {
    this.rootView = rootView;
    this.authorText = authorText;
    this.bottomSheetContainer = bottomSheetContainer;
    this.bottomSheetView = bottomSheetView;
    this.dateText = dateText;
    this.nestedScroll = nestedScroll;
    this.outerToolbar = outerToolbar;
    this.preloader = preloader;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTopicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTopicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false, so parent only supplies layout params; a true
    // attachToParent then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_topic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTopicBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.authorText;
      TextView authorText = rootView.findViewById(id);
      if (authorText == null) {
        break missingId;
      }

      // bottomSheetContainer is the root itself, cast rather than looked up, so it and rootView
      // are the same CoordinatorLayout.
      CoordinatorLayout bottomSheetContainer = (CoordinatorLayout) rootView;

      id = R.id.bottomSheetView;
      LinearLayout bottomSheetView = rootView.findViewById(id);
      if (bottomSheetView == null) {
        break missingId;
      }

      id = R.id.dateText;
      TextView dateText = rootView.findViewById(id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.nestedScroll;
      NestedScrollView nestedScroll = rootView.findViewById(id);
      if (nestedScroll == null) {
        break missingId;
      }

      // The layout id here is outer_toolbar while the field is outerToolbar; the lookup must use
      // the layout id.
      id = R.id.outer_toolbar;
      View outerToolbar = rootView.findViewById(id);
      if (outerToolbar == null) {
        break missingId;
      }
      // Any exception thrown inside PartToolbarBinding.bind propagates from here before preloader
      // and webView are checked.
      PartToolbarBinding binding_outerToolbar = PartToolbarBinding.bind(outerToolbar);

      id = R.id.preloader;
      PreloaderLayout preloader = rootView.findViewById(id);
      if (preloader == null) {
        break missingId;
      }

      id = R.id.webView;
      RutrackerWebView webView = rootView.findViewById(id);
      if (webView == null) {
        break missingId;
      }

      // binding_outerToolbar, not the raw view, goes into the outerToolbar field, so callers reach
      // toolbar children through that nested binding.
      return new FragmentTopicBinding((CoordinatorLayout) rootView, authorText,
          bottomSheetContainer, bottomSheetView, dateText, nestedScroll, binding_outerToolbar,
          preloader, webView);
    }
    // id holds whichever lookup failed; for example, if webView is absent after all the others
    // were found, the message names webView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
