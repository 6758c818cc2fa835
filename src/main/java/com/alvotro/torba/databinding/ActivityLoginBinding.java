/*
 * Gives typed, final references to the nineteen views that bind requires in the activity_login
 * layout, plus its root. Both inflate overloads build that layout and hand the root to bind. bind
 * searches for each child id in a fixed order and returns a new binding only when all are found. A
 * missing view stops the search, and its resource name is thrown in a NullPointerException, so a
 * partly filled binding never exists.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.alvotro.torba.R;

/**
 * All public fields are final and set once in the constructor, so the binding always refers to the
 * views found at bind time.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * The root stays private and is reached through getRoot, which the ViewBinding interface
   * requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout captchaContainer;

  @NonNull
  public final TextInputEditText captchaEdit;

  @NonNull
  public final ImageView captchaImage;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextInputLayout etCaptchaEdit;

  @NonNull
  public final TextInputLayout etLoginEdit;

  @NonNull
  public final TextInputLayout etPasswordEdit;

  @NonNull
  public final TextView forgetPassText;

  @NonNull
  public final MaterialButton guestButton;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final TextInputEditText loginEdit;

  @NonNull
  public final ImageButton openLink;

  @NonNull
  public final ImageButton openSettings;

  @NonNull
  public final TextInputEditText passwordEdit;

  @NonNull
  public final TextView privacyText;

  @NonNull
  public final TextView progressView;

  @NonNull
  public final MaterialButton registerButton;

  @NonNull
  public final TextView removeSavedAuth;

  @NonNull
  public final MaterialButton submitButton;

  /**
   * Private, so instances only come from bind, after every argument has been checked for null.
   */
  private ActivityLoginBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout captchaContainer, @NonNull TextInputEditText captchaEdit,
      @NonNull ImageView captchaImage, @NonNull TextView errorText,
      @NonNull TextInputLayout etCaptchaEdit, @NonNull TextInputLayout etLoginEdit,
      @NonNull TextInputLayout etPasswordEdit, @NonNull TextView forgetPassText,
      @NonNull MaterialButton guestButton, @NonNull ImageView imageView,
      @NonNull TextInputEditText loginEdit, @NonNull ImageButton openLink,
      @NonNull ImageButton openSettings, @NonNull TextInputEditText passwordEdit,
      @NonNull TextView privacyText, @NonNull TextView progressView,
      @NonNull MaterialButton registerButton, @NonNull TextView removeSavedAuth,
      @NonNull MaterialButton submitButton) {
    this.rootView = rootView;
    this.captchaContainer = captchaContainer;
    this.captchaEdit = captchaEdit;
    this.captchaImage = captchaImage;
    this.errorText = errorText;
    this.etCaptchaEdit = etCaptchaEdit;
    this.etLoginEdit = etLoginEdit;
    this.etPasswordEdit = etPasswordEdit;
    this.forgetPassText = forgetPassText;
    this.guestButton = guestButton;
    this.imageView = imageView;
    this.loginEdit = loginEdit;
    this.openLink = openLink;
    this.openSettings = openSettings;
    this.passwordEdit = passwordEdit;
    this.privacyText = privacyText;
    this.progressView = progressView;
    this.registerButton = registerButton;
    this.removeSavedAuth = removeSavedAuth;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflated root is left unattached, and its layout attributes are not
    // turned into parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, even when attachToParent is true, so the inflater returns the
    // layout root itself rather than the parent; bind needs that root.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      // parent is only dereferenced on this branch, so a null parent is accepted only while
      // attachToParent is false.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The order of checks decides which id is reported: if several views are missing, only the first
   * in this sequence appears in the message.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is then reported.
    int id;
    missingId: {
      // findViewById searches the root and all its descendants, so a matching id anywhere below
      // the root satisfies the check.
      id = R.id.captchaContainer;
      LinearLayout captchaContainer = rootView.findViewById(id);
      if (captchaContainer == null) {
        break missingId;
      }

      id = R.id.captchaEdit;
      TextInputEditText captchaEdit = rootView.findViewById(id);
      if (captchaEdit == null) {
        break missingId;
      }

      id = R.id.captchaImage;
      ImageView captchaImage = rootView.findViewById(id);
      if (captchaImage == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.etCaptchaEdit;
      TextInputLayout etCaptchaEdit = rootView.findViewById(id);
      if (etCaptchaEdit == null) {
        break missingId;
      }

      id = R.id.etLoginEdit;
      TextInputLayout etLoginEdit = rootView.findViewById(id);
      if (etLoginEdit == null) {
        break missingId;
      }

      id = R.id.etPasswordEdit;
      TextInputLayout etPasswordEdit = rootView.findViewById(id);
      if (etPasswordEdit == null) {
        break missingId;
      }

      id = R.id.forgetPassText;
      TextView forgetPassText = rootView.findViewById(id);
      if (forgetPassText == null) {
        break missingId;
      }

      id = R.id.guestButton;
      MaterialButton guestButton = rootView.findViewById(id);
      if (guestButton == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.loginEdit;
      TextInputEditText loginEdit = rootView.findViewById(id);
      if (loginEdit == null) {
        break missingId;
      }

      // findViewById is generic, so a view under this id that is not an ImageButton raises a
      // ClassCastException on this assignment instead of reaching the null check.
      id = R.id.openLink;
      ImageButton openLink = rootView.findViewById(id);
      if (openLink == null) {
        break missingId;
      }

      id = R.id.openSettings;
      ImageButton openSettings = rootView.findViewById(id);
      if (openSettings == null) {
        break missingId;
      }

      id = R.id.passwordEdit;
      TextInputEditText passwordEdit = rootView.findViewById(id);
      if (passwordEdit == null) {
        break missingId;
      }

      id = R.id.privacyText;
      TextView privacyText = rootView.findViewById(id);
      if (privacyText == null) {
        break missingId;
      }

      id = R.id.progressView;
      TextView progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.registerButton;
      MaterialButton registerButton = rootView.findViewById(id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.removeSavedAuth;
      TextView removeSavedAuth = rootView.findViewById(id);
      if (removeSavedAuth == null) {
        break missingId;
      }

      id = R.id.submitButton;
      MaterialButton submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws a
      // ClassCastException here after all lookups succeed.
      return new ActivityLoginBinding((LinearLayout) rootView, captchaContainer, captchaEdit,
          captchaImage, errorText, etCaptchaEdit, etLoginEdit, etPasswordEdit, forgetPassText,
          guestButton, imageView, loginEdit, openLink, openSettings, passwordEdit, privacyText,
          progressView, registerButton, removeSavedAuth, submitButton);
    }
    // id still holds the failed lookup's id when the block is left, and getResourceName turns it
    // into its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
