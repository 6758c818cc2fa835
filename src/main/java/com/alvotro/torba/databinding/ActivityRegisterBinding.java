/*
 * Gives typed, final references to the thirteen views that bind requires in the activity_register
 * layout, plus its LinearLayout root. Both inflate overloads build that layout and pass the root
 * to bind. bind checks each id in turn and constructs the binding only when all are found. The
 * first missing view ends the search with a NullPointerException carrying its resource name, so no
 * binding with null fields is ever returned.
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

/**
 * Fields are final and public, so callers read views directly; they always hold the views found
 * when bind ran.
 */
public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * The root stays private and is reached through getRoot, as ViewBinding requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView agreementText;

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
  public final TextInputLayout etLoginEdit;

  @NonNull
  public final TextInputLayout etPasswordEdit;

  @NonNull
  public final TextInputEditText loginEdit;

  @NonNull
  public final TextInputEditText passwordEdit;

  @NonNull
  public final TextView progressView;

  @NonNull
  public final MaterialButton submitButton;

  /**
   * Private, so the only way to get an instance is through bind, after every view has been checked
   * for null.
   */
  private ActivityRegisterBinding(@NonNull LinearLayout rootView, @NonNull TextView agreementText,
      @NonNull LinearLayout captchaContainer, @NonNull TextInputEditText captchaEdit,
      @NonNull ImageView captchaImage, @NonNull TextInputEditText emailEdit,
      @NonNull TextInputLayout etCaptchaEdit, @NonNull TextInputLayout etEmailEdit,
      @NonNull TextInputLayout etLoginEdit, @NonNull TextInputLayout etPasswordEdit,
      @NonNull TextInputEditText loginEdit, @NonNull TextInputEditText passwordEdit,
      @NonNull TextView progressView, @NonNull MaterialButton submitButton) {
    this.rootView = rootView;
    this.agreementText = agreementText;
    this.captchaContainer = captchaContainer;
    this.captchaEdit = captchaEdit;
    this.captchaImage = captchaImage;
    this.emailEdit = emailEdit;
    this.etCaptchaEdit = etCaptchaEdit;
    this.etEmailEdit = etEmailEdit;
    this.etLoginEdit = etLoginEdit;
    this.etPasswordEdit = etPasswordEdit;
    this.loginEdit = loginEdit;
    this.passwordEdit = passwordEdit;
    this.progressView = progressView;
    this.submitButton = submitButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent leaves the root unattached and without parent-built layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false so the inflater returns the layout root rather than the parent; bind
    // needs that root.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    if (attachToParent) {
      // Only this branch dereferences parent, so a null parent works just while attachToParent is
      // false.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order below, so when several views are missing only the first one in this
   * order is reported.
   */
  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; its id is then reported.
    int id;
    missingId: {
      // findViewById searches the whole tree under the root, so a matching id on any descendant
      // passes this check.
      id = R.id.agreementText;
      TextView agreementText = rootView.findViewById(id);
      if (agreementText == null) {
        break missingId;
      }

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

      // findViewById is generic, so a view under this id of an incompatible type throws a
      // ClassCastException on the assignment rather than reaching the null check.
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

      id = R.id.loginEdit;
      TextInputEditText loginEdit = rootView.findViewById(id);
      if (loginEdit == null) {
        break missingId;
      }

      id = R.id.passwordEdit;
      TextInputEditText passwordEdit = rootView.findViewById(id);
      if (passwordEdit == null) {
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

      // The cast requires the layout root to be a LinearLayout; another root type throws a
      // ClassCastException here even though every child was found.
      return new ActivityRegisterBinding((LinearLayout) rootView, agreementText, captchaContainer,
          captchaEdit, captchaImage, emailEdit, etCaptchaEdit, etEmailEdit, etLoginEdit,
          etPasswordEdit, loginEdit, passwordEdit, progressView, submitButton);
    }
    // id still holds the lookup that failed when the block is left, and getResourceName expands it
    // into a full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
