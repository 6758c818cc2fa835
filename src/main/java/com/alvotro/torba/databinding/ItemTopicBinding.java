/*
 * Binds the item_topic layout: a LinearLayout root with text for title, subtitle, author, size,
 * seed count and leech count, plus a poster image and info and menu buttons. inflate loads the
 * layout and hands the root to bind. bind looks up all nine children by id and throws a
 * NullPointerException naming the first one not found. Only a fully resolved set produces an
 * instance, so every public field is non-null.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alvotro.torba.R;

public final class ItemTopicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView author;

  @NonNull
  public final ImageButton infoButton;

  @NonNull
  public final TextView leechCount;

  @NonNull
  public final ImageButton menuButton;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView seedCount;

  @NonNull
  public final TextView size;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Private; bind is the only caller, after each of the nine views has passed its null check.
   */
  private ItemTopicBinding(@NonNull LinearLayout rootView, @NonNull TextView author,
      @NonNull ImageButton infoButton, @NonNull TextView leechCount, @NonNull ImageButton menuButton,
      @NonNull ImageView poster, @NonNull TextView seedCount, @NonNull TextView size,
      @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.author = author;
    this.infoButton = infoButton;
    this.leechCount = leechCount;
    this.menuButton = menuButton;
    this.poster = poster;
    this.seedCount = seedCount;
    this.size = size;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTopicBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTopicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater takes layout params from parent without attaching. The
    // next step attaches when asked and then needs a non-null parent.
    View root = inflater.inflate(R.layout.item_topic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTopicBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Lookups run in alphabetical field order, author through title, so the error names the
    // earliest absent view; for example, with poster and size both absent it names poster.
    missingId: {
      id = R.id.author;
      TextView author = rootView.findViewById(id);
      if (author == null) {
        break missingId;
      }

      id = R.id.infoButton;
      ImageButton infoButton = rootView.findViewById(id);
      if (infoButton == null) {
        break missingId;
      }

      id = R.id.leechCount;
      TextView leechCount = rootView.findViewById(id);
      if (leechCount == null) {
        break missingId;
      }

      id = R.id.menuButton;
      ImageButton menuButton = rootView.findViewById(id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = rootView.findViewById(id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.seedCount;
      TextView seedCount = rootView.findViewById(id);
      if (seedCount == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = rootView.findViewById(id);
      if (size == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; the nine found views are passed in constructor
      // parameter order.
      return new ItemTopicBinding((LinearLayout) rootView, author, infoButton, leechCount,
          menuButton, poster, seedCount, size, subtitle, title);
    }
    // Reached only by break, so id is the one whose lookup just returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
