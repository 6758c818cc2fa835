/*
 * Gives typed, final references to the views of the activity_forget_pass layout so callers reach
 * them without repeated lookups. Both inflate overloads build that layout and pass its root to
 * bind. bind looks up eight child views by id, requires every one to be present, and only then
 * constructs the binding. A missing view ends in a NullPointerException whose message carries that
 * view's resource name.
 */
package com.alvotro.torba.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ActivityForgetPassBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout captchaContainer;

  @NonNull
  public final TextInputEditText captchaEdit;

  @NonNull
  public final ImageView captchaImage;

  @NonNull
  public final TextInputEditText emailEdit;

  @NonNull
  public final TextInputLayout etCaptchaEdit;

  @NonNull
  public final TextInputLayout etEmailEdit;

  @NonNull
  public final TextView progressView;

  @NonNull
  public final MaterialButton submitButton;

  /**
   * Private, so an instance only comes out of bind after every view was found non-null.
   */
  private ActivityForgetPassBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout captchaContainer, @NonNull TextInputEditText captchaEdit,
      @NonNull ImageView captchaImage, @NonNull TextInputEditText emailEdit,
      @NonNull TextInputLayout etCaptchaEdit, @NonNull TextInputLayout etEmailEdit,
      @NonNull TextView progressView, @NonNull MaterialButton submitButton) {
    this.rootView = rootView;
    this.captchaContainer = captchaContainer;
    this.captchaEdit = captchaEdit;
    this.captchaImage = captchaImage;
    this.emailEdit = emailEdit;
    this.etCaptchaEdit = etCaptchaEdit;
    this.etEmailEdit = etEmailEdit;
    this.progressView = progressView;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityForgetPassBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither attached nor given layout params built by a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityForgetPassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so the inflater can still build the root's
    // layout params from it. Attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_forget_pass, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must not be null, or this addView call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order and stop at the first missing view, so only that one id is reported
   * and later ids are not checked.
   */
  @NonNull
  public static ActivityForgetPassBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is then reported.
    int id;
    missingId: {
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

      id = R.id.emailEdit;
      TextInputEditText emailEdit = rootView.findViewById(id);
      if (emailEdit == null) {
        break missingId;
      }

      id = R.id.etCaptchaEdit;
      TextInputLayout etCaptchaEdit = rootView.findViewById(id);
      if (etCaptchaEdit == null) {
        break missingId;
      }

      id = R.id.etEmailEdit;
      TextInputLayout etEmailEdit = rootView.findViewById(id);
      if (etEmailEdit == null) {
        break missingId;
      }

      id = R.id.progressView;
      TextView progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.submitButton;
      MaterialButton submitButton = rootView.findViewById(id);
      if (submitButton == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout whose root is another view type fails here
      // with a ClassCastException.
      return new ActivityForgetPassBinding((LinearLayout) rootView, captchaContainer, captchaEdit,
          captchaImage, emailEdit, etCaptchaEdit, etEmailEdit, progressView, submitButton);
    }
    // getResourceName turns the numeric id left in id by the loop exit into its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
