/*
 * Binds the actions panel layout: magnet, torrent, comments and full page buttons, future add and
 * remove buttons with a progress bar, and text views for date, size, downloads, seed and leech
 * stats plus a zero-comment notice. inflate builds the tree and passes its root to bind. bind
 * treats the root itself as the action container and looks up the remaining thirteen views by id.
 * It stops at the first missing view with a NullPointerException naming it.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.alvotro.torba.R;

public final class PartActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout actionContainer;

  @NonNull
  public final ImageButton futureAddButton;

  @NonNull
  public final ProgressBar futureProgress;

  @NonNull
  public final ImageButton futureRemoveButton;

  @NonNull
  public final ImageButton magnetButton;

  @NonNull
  public final MaterialButton openComments;

  @NonNull
  public final MaterialButton openFullPage;

  @NonNull
  public final TextView statDate;

  @NonNull
  public final TextView statDownloads;

  @NonNull
  public final TextView statLeech;

  @NonNull
  public final TextView statSeed;

  @NonNull
  public final TextView statSize;

  @NonNull
  public final ImageButton torrentButton;

  @NonNull
  public final TextView zeroCommentText;

  /**
   * Several parameters share a type, such as the five stat TextViews, so the argument order here
   * and in the call in bind must match or the fields point at the wrong views without any compile
   * error.
   */
  private PartActionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout actionContainer, @NonNull ImageButton futureAddButton,
      @NonNull ProgressBar futureProgress, @NonNull ImageButton futureRemoveButton,
      @NonNull ImageButton magnetButton, @NonNull MaterialButton openComments,
      @NonNull MaterialButton openFullPage, @NonNull TextView statDate,
      @NonNull TextView statDownloads, @NonNull TextView statLeech, @NonNull TextView statSeed,
      @NonNull TextView statSize, @NonNull ImageButton torrentButton,
      @NonNull TextView zeroCommentText) {
    this.rootView = rootView;
    this.actionContainer = actionContainer;
    this.futureAddButton = futureAddButton;
    this.futureProgress = futureProgress;
    this.futureRemoveButton = futureRemoveButton;
    this.magnetButton = magnetButton;
    this.openComments = openComments;
    this.openFullPage = openFullPage;
    this.statDate = statDate;
    this.statDownloads = statDownloads;
    this.statLeech = statLeech;
    this.statSeed = statSeed;
    this.statSize = statSize;
    this.torrentButton = torrentButton;
    this.zeroCommentText = zeroCommentText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the panel root rather than the parent, which
    // bind's casts rely on; attachToParent true then requires a non-null parent for addView.
    View root = inflater.inflate(R.layout.part_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartActionsBinding bind(@NonNull View rootView) {
    // On the first missing view, break out and report its resource name.
    int id;
    missingId: {
      // The container needs no lookup and cannot be missing, since it is the root; a root of
      // another type fails this cast with a ClassCastException before any id is checked.
      LinearLayout actionContainer = (LinearLayout) rootView;

      // Lookups go in alphabetical id order, futureAddButton first and zeroCommentText last; with
      // both openComments and statSize absent, the break happens at openComments and only that
      // name is reported.
      id = R.id.futureAddButton;
      ImageButton futureAddButton = rootView.findViewById(id);
      if (futureAddButton == null) {
        break missingId;
      }

      id = R.id.futureProgress;
      ProgressBar futureProgress = rootView.findViewById(id);
      if (futureProgress == null) {
        break missingId;
      }

      id = R.id.futureRemoveButton;
      ImageButton futureRemoveButton = rootView.findViewById(id);
      if (futureRemoveButton == null) {
        break missingId;
      }

      id = R.id.magnetButton;
      ImageButton magnetButton = rootView.findViewById(id);
      if (magnetButton == null) {
        break missingId;
      }

      id = R.id.openComments;
      MaterialButton openComments = rootView.findViewById(id);
      if (openComments == null) {
        break missingId;
      }

      id = R.id.openFullPage;
      MaterialButton openFullPage = rootView.findViewById(id);
      if (openFullPage == null) {
        break missingId;
      }

      id = R.id.statDate;
      TextView statDate = rootView.findViewById(id);
      if (statDate == null) {
        break missingId;
      }

      id = R.id.statDownloads;
      TextView statDownloads = rootView.findViewById(id);
      if (statDownloads == null) {
        break missingId;
      }

      id = R.id.statLeech;
      TextView statLeech = rootView.findViewById(id);
      if (statLeech == null) {
        break missingId;
      }

      id = R.id.statSeed;
      TextView statSeed = rootView.findViewById(id);
      if (statSeed == null) {
        break missingId;
      }

      id = R.id.statSize;
      TextView statSize = rootView.findViewById(id);
      if (statSize == null) {
        break missingId;
      }

      id = R.id.torrentButton;
      ImageButton torrentButton = rootView.findViewById(id);
      if (torrentButton == null) {
        break missingId;
      }

      id = R.id.zeroCommentText;
      TextView zeroCommentText = rootView.findViewById(id);
      if (zeroCommentText == null) {
        break missingId;
      }

      // rootView is cast a second time here for the root field, giving the same reference already
      // held in actionContainer.
      return new PartActionsBinding((LinearLayout) rootView, actionContainer, futureAddButton,
          futureProgress, futureRemoveButton, magnetButton, openComments, openFullPage, statDate,
          statDownloads, statLeech, statSeed, statSize, torrentButton, zeroCommentText);
    }
    // getResourceName maps the id left by the break to its readable resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
