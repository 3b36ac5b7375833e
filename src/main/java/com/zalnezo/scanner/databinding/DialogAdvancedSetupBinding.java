/*
 * Binds the advanced-setup dialog layout, exposing its URL text input and its mode switch as typed
 * fields. Inflate creates the tree and bind checks both children before constructing. A missing
 * child produces a NullPointerException naming it.
 */
package com.zalnezo.scanner.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalnezo.scanner.R;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

public final class DialogAdvancedSetupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText apiUrlInput;

  @NonNull
  public final SwitchMaterial devModeSwitch;

  /**
   * Called only from bind once both lookups have returned non-null views.
   */
  private DialogAdvancedSetupBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText apiUrlInput, @NonNull SwitchMaterial devModeSwitch) {
    this.rootView = rootView;
    this.apiUrlInput = apiUrlInput;
    this.devModeSwitch = devModeSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAdvancedSetupBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached tree whose root got no parent-based layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAdvancedSetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent throws at addView below.
    View root = inflater.inflate(R.layout.dialog_advanced_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAdvancedSetupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On a miss, the break skips the constructor and id keeps the missing view's ID. If
    // apiUrlInput is found but devModeSwitch is not, the message names devModeSwitch.
    missingId: {
      id = R.id.apiUrlInput;
      TextInputEditText apiUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (apiUrlInput == null) {
        break missingId;
      }

      id = R.id.devModeSwitch;
      SwitchMaterial devModeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (devModeSwitch == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new DialogAdvancedSetupBinding((LinearLayout) rootView, apiUrlInput, devModeSwitch);
    }
    // Converting the ID to its resource name makes the error readable without looking up numeric
    // IDs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
