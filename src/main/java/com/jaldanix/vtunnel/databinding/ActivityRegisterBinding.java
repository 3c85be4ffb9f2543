/*
 * Ties the views of the activity_register layout to typed fields, so callers can reach the
 * register form's four buttons, four text inputs, code container, network note and progress bar
 * without looking them up by id. Callers get an instance from inflate, which inflates the layout
 * and passes its root to bind, or by calling bind on a root they already hold. bind looks up each
 * child by id and throws at the first one it cannot find, so a binding that is returned has every
 * field set. All fields are final and are set once in the private constructor.
 */
package com.jaldanix.vtunnel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jaldanix.vtunnel.R;

public final class ActivityRegisterBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind passes the same cast view here and to root, so root and getRoot()
   * are one object.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnGoogleSignIn;

  @NonNull
  public final MaterialButton btnLoginInstead;

  @NonNull
  public final MaterialButton btnRegisterSubmit;

  @NonNull
  public final TextInputEditText inputEmail;

  @NonNull
  public final TextInputEditText inputPassword;

  @NonNull
  public final TextInputEditText inputPasswordConfirm;

  @NonNull
  public final TextInputEditText inputVerificationCode;

  @NonNull
  public final TextInputLayout registerCodeContainer;

  @NonNull
  public final TextView registerNetworkNote;

  @NonNull
  public final ProgressBar registerProgress;

  @NonNull
  public final NestedScrollView root;

  /**
   * Private, so instances come only from bind after every lookup has passed its null check.
   * Several parameters share a type, such as the four MaterialButtons, so swapped arguments would
   * still compile but would put views into the wrong fields.
   */
  private ActivityRegisterBinding(@NonNull NestedScrollView rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnGoogleSignIn, @NonNull MaterialButton btnLoginInstead,
      @NonNull MaterialButton btnRegisterSubmit, @NonNull TextInputEditText inputEmail,
      @NonNull TextInputEditText inputPassword, @NonNull TextInputEditText inputPasswordConfirm,
      @NonNull TextInputEditText inputVerificationCode,
      @NonNull TextInputLayout registerCodeContainer, @NonNull TextView registerNetworkNote,
      @NonNull ProgressBar registerProgress, @NonNull NestedScrollView root) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnGoogleSignIn = btnGoogleSignIn;
    this.btnLoginInstead = btnLoginInstead;
    this.btnRegisterSubmit = btnRegisterSubmit;
    this.inputEmail = inputEmail;
    this.inputPassword = inputPassword;
    this.inputPasswordConfirm = inputPasswordConfirm;
    this.inputVerificationCode = inputVerificationCode;
    this.registerCodeContainer = registerCodeContainer;
    this.registerNetworkNote = registerNetworkNote;
    this.registerProgress = registerProgress;
    this.root = root;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the layout_ attributes on the layout's root are not resolved against
    // any parent and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false even when attachToParent is true, so the returned View is
    // the layout's own root rather than parent, which is what bind must receive. Passing parent
    // still lets the root's layout params be built for it.
    View root = inflater.inflate(R.layout.activity_register, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Only the return at the end of this block leaves the method normally, so reaching the code
    // after the block means a lookup failed. Lookups run in a fixed order: if both input_email and
    // register_progress are absent, the error names input_email.
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_google_sign_in;
      MaterialButton btnGoogleSignIn = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogleSignIn == null) {
        break missingId;
      }

      id = R.id.btn_login_instead;
      MaterialButton btnLoginInstead = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginInstead == null) {
        break missingId;
      }

      id = R.id.btn_register_submit;
      MaterialButton btnRegisterSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnRegisterSubmit == null) {
        break missingId;
      }

      id = R.id.input_email;
      TextInputEditText inputEmail = ViewBindings.findChildViewById(rootView, id);
      if (inputEmail == null) {
        break missingId;
      }

      id = R.id.input_password;
      TextInputEditText inputPassword = ViewBindings.findChildViewById(rootView, id);
      if (inputPassword == null) {
        break missingId;
      }

      id = R.id.input_password_confirm;
      TextInputEditText inputPasswordConfirm = ViewBindings.findChildViewById(rootView, id);
      if (inputPasswordConfirm == null) {
        break missingId;
      }

      id = R.id.input_verification_code;
      TextInputEditText inputVerificationCode = ViewBindings.findChildViewById(rootView, id);
      if (inputVerificationCode == null) {
        break missingId;
      }

      id = R.id.register_code_container;
      TextInputLayout registerCodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (registerCodeContainer == null) {
        break missingId;
      }

      id = R.id.register_network_note;
      TextView registerNetworkNote = ViewBindings.findChildViewById(rootView, id);
      if (registerNetworkNote == null) {
        break missingId;
      }

      id = R.id.register_progress;
      ProgressBar registerProgress = ViewBindings.findChildViewById(rootView, id);
      if (registerProgress == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a NestedScrollView, and that happens
      // only after all eleven child lookups have succeeded.
      NestedScrollView root = (NestedScrollView) rootView;

      return new ActivityRegisterBinding((NestedScrollView) rootView, btnBack, btnGoogleSignIn,
          btnLoginInstead, btnRegisterSubmit, inputEmail, inputPassword, inputPasswordConfirm,
          inputVerificationCode, registerCodeContainer, registerNetworkNote, registerProgress,
          root);
    }
    // Reports the full resource name, such as "com.jaldanix.vtunnel:id/btn_back", instead of the
    // bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers of bind and inflate need no try block, and a layout
    // missing a view fails as soon as it is bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
