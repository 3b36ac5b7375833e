/*
 * Binds the setup screen's layout, R.layout.activity_setup, to an object that holds its
 * ConstraintLayout root and eight required child views, including a TextInputEditText, its
 * TextInputLayout, two buttons and a ProgressBar. inflate builds the tree and hands it to bind,
 * and bind can also wrap a tree that already exists. Construction either yields every view
 * non-null or throws a NullPointerException naming the first missing id, so callers never need to
 * null-check the fields.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivitySetupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton advancedSettingsButton;

  @NonNull
  public final TextInputEditText companyIdInput;

  @NonNull
  public final TextInputLayout companyIdLayout;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final MaterialCardView setupCard;

  /**
   * Only stores its arguments; bind is the single caller and has already verified each one.
   */
  private ActivitySetupBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton advancedSettingsButton, @NonNull TextInputEditText companyIdInput,
      @NonNull TextInputLayout companyIdLayout, @NonNull MaterialButton connectButton,
      @NonNull TextView errorText, @NonNull LinearLayout header, @NonNull ProgressBar loadingIndicator,
      @NonNull MaterialCardView setupCard) {
    this.rootView = rootView;
    this.advancedSettingsButton = advancedSettingsButton;
    this.companyIdInput = companyIdInput;
    this.companyIdLayout = companyIdLayout;
    this.connectButton = connectButton;
    this.errorText = errorText;
    this.header = header;
    this.loadingIndicator = loadingIndicator;
    this.setupCard = setupCard;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching, so the returned root has no layout params until a caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, because true would make LayoutInflater return parent
    // instead of the inflated root that bind needs.
    View root = inflater.inflate(R.layout.activity_setup, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetupBinding bind(@NonNull View rootView) {
    // Every child view is required; the first one missing is reported by its resource name.
    int id;
    // Lookups run in alphabetical order of id name, and that order decides which id is reported
    // when several views are missing.
    missingId: {
      id = R.id.advancedSettingsButton;
      MaterialButton advancedSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (advancedSettingsButton == null) {
        break missingId;
      }

      id = R.id.companyIdInput;
      TextInputEditText companyIdInput = ViewBindings.findChildViewById(rootView, id);
      if (companyIdInput == null) {
        break missingId;
      }

      id = R.id.companyIdLayout;
      TextInputLayout companyIdLayout = ViewBindings.findChildViewById(rootView, id);
      if (companyIdLayout == null) {
        break missingId;
      }

      id = R.id.connectButton;
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.loadingIndicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.setupCard;
      MaterialCardView setupCard = ViewBindings.findChildViewById(rootView, id);
      if (setupCard == null) {
        break missingId;
      }

      // The root is cast only after every child lookup has succeeded.
      return new ActivitySetupBinding((ConstraintLayout) rootView, advancedSettingsButton,
          companyIdInput, companyIdLayout, connectButton, errorText, header, loadingIndicator,
          setupCard);
    }
    // Example: with companyIdInput missing, id is R.id.companyIdInput at the break, and
    // connectButton and the later ids are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
