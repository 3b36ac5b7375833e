/*
 * Binds the settings dialog layout to typed fields for its account and server texts, version text,
 * printer address input, and test and logout buttons. Unlike the other bindings here, the root is
 * a ScrollView, and getRoot returns it under that type. Inflate produces the tree and bind
 * resolves all seven children in a fixed order before constructing. A missing child raises a
 * NullPointerException naming its ID, so a changed layout is caught at bind time, not on first use
 * of a field.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;

public final class DialogSettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView appVersionText;

  @NonNull
  public final TextView companyNameText;

  @NonNull
  public final Button logoutButton;

  @NonNull
  public final EditText printerAddressInput;

  @NonNull
  public final TextView serverUrlText;

  @NonNull
  public final Button testPrinterButton;

  @NonNull
  public final TextView userNameText;

  /**
   * The root parameter is a ScrollView here, while the child parameters arrive already checked as
   * non-null by bind.
   */
  private DialogSettingsBinding(@NonNull ScrollView rootView, @NonNull TextView appVersionText,
      @NonNull TextView companyNameText, @NonNull Button logoutButton,
      @NonNull EditText printerAddressInput, @NonNull TextView serverUrlText,
      @NonNull Button testPrinterButton, @NonNull TextView userNameText) {
    this.rootView = rootView;
    this.appVersionText = appVersionText;
    this.companyNameText = companyNameText;
    this.logoutButton = logoutButton;
    this.printerAddressInput = printerAddressInput;
    this.serverUrlText = serverUrlText;
    this.testPrinterButton = testPrinterButton;
    this.userNameText = userNameText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView itself, so callers adding it to a dialog get the scrolling container,
    // not its content.
    return rootView;
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Yields a detached tree with no parent-derived layout parameters on the ScrollView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent without attaching gives the root layout parameters suited to it. If
    // attachToParent is true, parent must be non-null, or addView throws.
    View root = inflater.inflate(R.layout.dialog_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null result from any lookup jumps past the constructor to the exception, with id naming
    // the view that was not found.
    missingId: {
      // IDs are checked in this order: appVersionText, companyNameText, logoutButton,
      // printerAddressInput, serverUrlText, testPrinterButton, userNameText. With both
      // logoutButton and userNameText absent, only logoutButton is reported.
      id = R.id.appVersionText;
      TextView appVersionText = ViewBindings.findChildViewById(rootView, id);
      if (appVersionText == null) {
        break missingId;
      }

      id = R.id.companyNameText;
      TextView companyNameText = ViewBindings.findChildViewById(rootView, id);
      if (companyNameText == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      Button logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.printerAddressInput;
      EditText printerAddressInput = ViewBindings.findChildViewById(rootView, id);
      if (printerAddressInput == null) {
        break missingId;
      }

      id = R.id.serverUrlText;
      TextView serverUrlText = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlText == null) {
        break missingId;
      }

      id = R.id.testPrinterButton;
      Button testPrinterButton = ViewBindings.findChildViewById(rootView, id);
      if (testPrinterButton == null) {
        break missingId;
      }

      id = R.id.userNameText;
      TextView userNameText = ViewBindings.findChildViewById(rootView, id);
      if (userNameText == null) {
        break missingId;
      }

      // The cast requires a ScrollView root. Any other root class throws ClassCastException here
      // after all seven lookups succeeded.
      return new DialogSettingsBinding((ScrollView) rootView, appVersionText, companyNameText,
          logoutButton, printerAddressInput, serverUrlText, testPrinterButton, userNameText);
    }
    // The resource name replaces the bare integer ID, so the message identifies the missing view
    // by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
