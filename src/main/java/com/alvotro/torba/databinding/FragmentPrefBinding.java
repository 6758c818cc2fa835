/*
 * Wraps the views of the fragment_pref layout, a ScrollView holding seven HeaderLayout entries, in
 * one object with a typed field per entry. Either inflate overload loads the layout and hands the
 * root to bind. bind looks up each entry by id and fails fast if any is absent, so a built
 * instance has every field set. getRoot returns the ScrollView for use as the fragment's content
 * view.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alvotro.torba.R;
import com.alvotro.torba.ui.components.HeaderLayout;

public final class FragmentPrefBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final HeaderLayout headerAbout;

  @NonNull
  public final HeaderLayout headerAboutPremium;

  @NonNull
  public final HeaderLayout headerAccount;

  @NonNull
  public final HeaderLayout headerAppearence;

  @NonNull
  public final HeaderLayout headerConnection;

  @NonNull
  public final HeaderLayout headerOpenLink;

  @NonNull
  public final HeaderLayout headerUpdates;

  /**
   * Private, so instances only come from bind, which has already checked every view for null.
   */
  private FragmentPrefBinding(@NonNull ScrollView rootView, @NonNull HeaderLayout headerAbout,
      @NonNull HeaderLayout headerAboutPremium, @NonNull HeaderLayout headerAccount,
      @NonNull HeaderLayout headerAppearence, @NonNull HeaderLayout headerConnection,
      @NonNull HeaderLayout headerOpenLink, @NonNull HeaderLayout headerUpdates) {
    this.rootView = rootView;
    this.headerAbout = headerAbout;
    this.headerAboutPremium = headerAboutPremium;
    this.headerAccount = headerAccount;
    this.headerAppearence = headerAppearence;
    this.headerConnection = headerConnection;
    this.headerOpenLink = headerOpenLink;
    this.headerUpdates = headerUpdates;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPrefBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container until
    // something adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPrefBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets LayoutInflater build layout params from the
    // parent without attaching; the next step attaches only when asked. A true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_pref, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPrefBinding bind(@NonNull View rootView) {
    // Breaks out of the block with the id of the first missing view.
    int id;
    // Each failed lookup jumps straight to the error path, where id still holds the id being
    // looked up; for example, if headerAbout and headerAboutPremium were found but headerAccount
    // was not, the error names headerAccount.
    missingId: {
      id = R.id.headerAbout;
      HeaderLayout headerAbout = rootView.findViewById(id);
      if (headerAbout == null) {
        break missingId;
      }

      id = R.id.headerAboutPremium;
      HeaderLayout headerAboutPremium = rootView.findViewById(id);
      if (headerAboutPremium == null) {
        break missingId;
      }

      id = R.id.headerAccount;
      HeaderLayout headerAccount = rootView.findViewById(id);
      if (headerAccount == null) {
        break missingId;
      }

      id = R.id.headerAppearence;
      HeaderLayout headerAppearence = rootView.findViewById(id);
      if (headerAppearence == null) {
        break missingId;
      }

      id = R.id.headerConnection;
      HeaderLayout headerConnection = rootView.findViewById(id);
      if (headerConnection == null) {
        break missingId;
      }

      id = R.id.headerOpenLink;
      HeaderLayout headerOpenLink = rootView.findViewById(id);
      if (headerOpenLink == null) {
        break missingId;
      }

      id = R.id.headerUpdates;
      HeaderLayout headerUpdates = rootView.findViewById(id);
      if (headerUpdates == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root type throws
      // ClassCastException here.
      return new FragmentPrefBinding((ScrollView) rootView, headerAbout, headerAboutPremium,
          headerAccount, headerAppearence, headerConnection, headerOpenLink, headerUpdates);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception
    // message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
