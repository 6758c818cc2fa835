/*
 * Holds typed references to the views of the preloader layout: a shimmer placeholder with an
 * image, an empty-state group with image and text, and an error group with text. Either inflate
 * method builds the view tree from the layout and hands its root to bind. bind looks up each child
 * by id and fails with a NullPointerException naming the first one missing. Callers then read the
 * public final fields and getRoot, and no view is looked up again.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.alvotro.torba.R;

public final class LayoutPreloaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView emptyImage;

  @NonNull
  public final LinearLayout emptyLayout;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final ShimmerFrameLayout placeholderContainer;

  @NonNull
  public final ImageView placeholderImage;

  private LayoutPreloaderBinding(@NonNull FrameLayout rootView, @NonNull ImageView emptyImage,
      @NonNull LinearLayout emptyLayout, @NonNull TextView emptyText,
      @NonNull LinearLayout errorLayout, @NonNull TextView errorText,
      @NonNull ShimmerFrameLayout placeholderContainer, @NonNull ImageView placeholderImage) {
    this.rootView = rootView;
    this.emptyImage = emptyImage;
    this.emptyLayout = emptyLayout;
    this.emptyText = emptyText;
    this.errorLayout = errorLayout;
    this.errorText = errorText;
    this.placeholderContainer = placeholderContainer;
    this.placeholderImage = placeholderImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutPreloaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root gets no layout params from a parent and stays
    // detached until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutPreloaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets a non-null parent supply layout params while the
    // attach is done below, so bind always receives the layout's own root rather than the parent;
    // a true attachToParent needs a non-null parent, or addView throws.
    View root = inflater.inflate(R.layout.layout_preloader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutPreloaderBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    // Each failed lookup leaves id set to the view being sought: with emptyImage found but
    // emptyLayout absent, id holds R.id.emptyLayout when the break fires, and the message names
    // that view.
    missingId: {
      id = R.id.emptyImage;
      ImageView emptyImage = rootView.findViewById(id);
      if (emptyImage == null) {
        break missingId;
      }

      id = R.id.emptyLayout;
      LinearLayout emptyLayout = rootView.findViewById(id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = rootView.findViewById(id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.errorLayout;
      LinearLayout errorLayout = rootView.findViewById(id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.placeholderContainer;
      ShimmerFrameLayout placeholderContainer = rootView.findViewById(id);
      if (placeholderContainer == null) {
        break missingId;
      }

      id = R.id.placeholderImage;
      ImageView placeholderImage = rootView.findViewById(id);
      if (placeholderImage == null) {
        break missingId;
      }

      return new LayoutPreloaderBinding((FrameLayout) rootView, emptyImage, emptyLayout, emptyText,
          errorLayout, errorText, placeholderContainer, placeholderImage);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
