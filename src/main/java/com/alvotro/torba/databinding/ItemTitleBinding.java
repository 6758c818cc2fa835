/*
 * Binds the item_title layout, a FrameLayout root with a single TextView for page info. inflate
 * loads the layout and passes the root to bind, which requires that TextView and throws, naming
 * its id, if it is absent.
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

import com.alvotro.torba.R;

public final class ItemTitleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView pageInfoText;

  private ItemTitleBinding(@NonNull FrameLayout rootView, @NonNull TextView pageInfoText) {
    this.rootView = rootView;
    this.pageInfoText = pageInfoText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only provides layout params here. Attaching, when requested, is the next step's
    // addView, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.item_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTitleBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.pageInfoText;
      TextView pageInfoText = rootView.findViewById(id);
      if (pageInfoText == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a non-FrameLayout root fails with ClassCastException
      // rather than the missing-view error.
      return new ItemTitleBinding((FrameLayout) rootView, pageInfoText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
