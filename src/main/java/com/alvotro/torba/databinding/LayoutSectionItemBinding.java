/*
 * Binds the section item row layout, a LinearLayout root holding drag and more image buttons plus
 * title and path text views. inflate creates the tree and defers to bind, which finds each child
 * by id in a fixed order. It throws a NullPointerException naming the first absent child, and
 * callers then read the fields directly.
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

public final class LayoutSectionItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton dragButton;

  @NonNull
  public final ImageButton moreButton;

  @NonNull
  public final TextView pathText;

  @NonNull
  public final TextView titleText;

  private LayoutSectionItemBinding(@NonNull LinearLayout rootView, @NonNull ImageButton dragButton,
      @NonNull ImageButton moreButton, @NonNull TextView pathText, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.dragButton = dragButton;
    this.moreButton = moreButton;
    this.pathText = pathText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSectionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the row itself; with attachToParent true
    // the row is added to parent, which then must not be null.
    View root = inflater.inflate(R.layout.layout_section_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSectionItemBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    // The checks run dragButton, moreButton, pathText, titleText in that order; if both text views
    // are missing, the break fires at pathText and only pathText is reported.
    missingId: {
      id = R.id.dragButton;
      ImageButton dragButton = rootView.findViewById(id);
      if (dragButton == null) {
        break missingId;
      }

      id = R.id.moreButton;
      ImageButton moreButton = rootView.findViewById(id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.pathText;
      TextView pathText = rootView.findViewById(id);
      if (pathText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = rootView.findViewById(id);
      if (titleText == null) {
        break missingId;
      }

      return new LayoutSectionItemBinding((LinearLayout) rootView, dragButton, moreButton,
          pathText, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
